/*
 * A single Runnable type carries several request and result jobs, selected by kind, with its five
 * object slots reused differently per kind. Kind 0 runs an allowed account-management request for
 * a web bridge and returns a JSON result on the UI thread through DeviceAuthTask. Kind 1 shows an
 * access-code fetch error. Kind 2 sends a redeem cancel, and kind 3 resends a login challenge and
 * posts the reply or the error. Any other kind re-enables two buttons and shows an error. The
 * network kinds post their outcomes to the UI thread rather than touching views themselves.
 */
package app.remote;

import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object view;
    public final Object text;
    public final Object view2;
    public final Object error;

    /**
     * Kind 1 shortcut used by AccessCodeRequestTask. It stores the code view in view and the
     * request token in text, which is where the kind 1 branch of run reads them.
     */
    public ResultTask(MainActivity activity, TextView codeView, String requestToken, TextView refreshView, Exception e) {
        this.kind = 1;
        this.owner = activity;
        this.view = codeView;
        this.text = requestToken;
        this.view2 = refreshView;
        this.error = e;
    }

    /**
     * Each kind's branch in run casts the slots to its own types, so callers must fill them the
     * way that branch reads them. For example, kind 2 expects server, token, code and request id
     * in text, view, view2 and error.
     */
    public ResultTask(Object owner, Object text, Object view, Object view2, Object error, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.view = view;
        this.view2 = view2;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WebRequestBridge webRequestBridge = (WebRequestBridge) owner;
                String requestToken = (String) text;
                String path = (String) view;
                String bodyText = (String) view2;
                String callbackId = (String) error;
                // Work is dropped when the activity is destroyed or its token no longer equals the
                // one captured with the request, so a stale request never gets a reply.
                if (!webRequestBridge.activity.destroyed && requestToken.equals(webRequestBridge.activity.token)) {
                    JSONObject result = new JSONObject();
                    try {
                        // Only three requests pass: the device list with the literal body "null",
                        // and revoke or rename with a real JSON body. Anything else, such as the
                        // list path with a body, throws before any network call.
                        boolean listPath = path.equals("account/management/devices") && bodyText.equals("null");
                        boolean mutationPath = (path.equals("account/management/devices/revoke") || path.equals("account/management/devices/rename")) && !bodyText.equals("null");
                        if (!listPath && !mutationPath) throw new IOException("不允许的管理请求");
                        JSONObject requestBody = listPath ? null : new JSONObject(bodyText);
                        JSONObject data = NetworkUtils.postJson(webRequestBridge.activity.identity.getServerUrl(), "/api/" + path, webRequestBridge.activity.loginToken, requestBody, requestToken);
                        result.put("ok", true).put("data", data);
                    } catch (Exception bridgeError) {
                        try {
                            result.put("ok", false).put("error", NetworkUtils.describeError(webRequestBridge.activity, bridgeError));
                        } catch (JSONException ignored) {
                        }
                        // A RequestException posts AuthStepTask kind 3. An error whose message
                        // contains the marker text checked here posts DeferredAction kind 0 to
                        // send a verification email. In every failure case the error JSON is still
                        // returned.
                        if (bridgeError instanceof RequestException)
                            webRequestBridge.activity.handler.post(new AuthStepTask(webRequestBridge.activity, 3));
                        else if (bridgeError.getMessage() != null && bridgeError.getMessage().contains("管理授权"))
                            webRequestBridge.activity.handler.post(new DeferredAction(webRequestBridge, 0));
                    }
                    String bridgeResult = result.toString();
                    // The result is serialised once and handed to the UI thread together with the
                    // callback id, so the reply can be matched to its call.
                    webRequestBridge.activity.runOnUiThread(new DeviceAuthTask(webRequestBridge, requestToken, callbackId, bridgeResult));
                }
                return;
            case 1:
                MainActivity owner = (MainActivity) this.owner;
                // The error is shown only if the activity still holds the same code view and the
                // session token is unchanged, so a late failure from an older request cannot
                // overwrite newer state. MainActivityTask kind 2 is then scheduled 5000 ms later.
                if (owner.accessCodeValue == (TextView) view && ((String) text).equals(owner.session.getToken())) {
                    String message = NetworkUtils.describeError(owner, (Exception) error);
                    owner.setStatusText((TextView) view2, message, true);
                    owner.mainHandler.postDelayed(new MainActivityTask(owner, 2), 5000L);
                }
                return;
            case 2:
                String server = (String) text;
                String token = (String) view;
                String code = (String) view2;
                String requestId = (String) error;
                MainActivity owner2 = (MainActivity) this.owner;
                try {
                    // The redeem call is sent with cancel set to true for the given code and
                    // request id. Failures are only logged and are not retried.
                    JSONObject body = owner2.session.buildRegistrationPayload().put("code", code).put("request", requestId).put("cancel", true);
                    NetworkUtils.postJson(server, "/api/access-codes/redeem", token, body, "");
                } catch (Exception ignored) {
                    Logger.log("授权码连接申请已结束，未完成的提示将自动到期");
                }
                return;
            case 3:
                String serverUrl = (String) text;
                String challengeToken = (String) view;
                TextView statusViewLoad = (TextView) view2;
                Button submitButtonLoad = (Button) error;
                MainActivity owner3 = (MainActivity) this.owner;
                Handler uiHandler = owner3.mainHandler;
                try {
                    // The resend carries an empty token. The challenge is added to the activation
                    // payload built with false.
                    JSONObject reply = NetworkUtils.postJson(serverUrl, "/api/login/resend", "", owner3.session.buildActivationPayload(false).put("challenge", challengeToken), "");
                    uiHandler.post(new ActivationStatusUpdater(owner3, statusViewLoad, submitButtonLoad, reply));
                } catch (Exception loadError) {
                    uiHandler.post(new ConnectErrorUpdater(owner3, statusViewLoad, submitButtonLoad, loadError));
                }
                return;
            default:
                MainActivity owner4 = (MainActivity) this.owner;
                // Buttons are re-enabled and the error is shown only while text is still the
                // activity's current status view, which skips updates for a screen that has since
                // been rebuilt.
                if (owner4.statusText == (TextView) text) {
                    Button verifyButtonStatus = (Button) view;
                    Button submitButtonStatus = (Button) view2;
                    verifyButtonStatus.setEnabled(true);
                    submitButtonStatus.setEnabled(true);
                    owner4.setStatusText((TextView) text, NetworkUtils.describeError(owner4, (Exception) error), true);
                }
        }
    }
}
