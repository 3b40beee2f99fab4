/*
 * Runnable with three unrelated jobs, chosen by kind from the constructor used and sharing the
 * untyped target, payload and extra fields. Kind 0 passes a web request's reply back into the
 * account page by calling window.adminReply in its WebView. Kind 1 tells the server to cancel a
 * pending connection request and only logs on failure. Kind 2 handles a login result: it either
 * goes straight to onLoginSuccess or builds the email device-verification page and starts a
 * PairingTask poll, with the login and resend buttons wired to the same server and challenge.
 */
package app.remote;

import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;
import com.daldalia.remotelink.R;

import org.json.JSONObject;

public final class DeviceAuthTask implements Runnable {
    public final int kind;
    /**
     * A WebRequestBridge for kind 0 and a MainActivity for kinds 1 and 2; run() casts it to match.
     */
    public final Object target;
    /**
     * Reused per kind: the bridge token for kind 0, the API token for kind 1 and the server URL
     * for kind 2.
     */
    public final String requestId;
    /**
     * The callback id for kind 0, the connection request id for kind 1 and the password EditText
     * for kind 2.
     */
    public final Object payload;
    /**
     * The reply string for kind 0, the device JSON for kind 1 and the login result JSON for kind
     * 2.
     */
    public final Object extra;

    public DeviceAuthTask(WebRequestBridge bridge, String requestToken, String callbackId, String reply) {
        this.kind = 0;
        this.target = bridge;
        this.requestId = requestToken;
        this.payload = callbackId;
        this.extra = reply;
    }

    public DeviceAuthTask(MainActivity activity, String token, JSONObject device, String requestId) {
        this.kind = 1;
        this.target = activity;
        this.requestId = token;
        this.extra = device;
        this.payload = requestId;
    }

    public DeviceAuthTask(MainActivity activity, EditText passwordInput, JSONObject result, String server) {
        this.kind = 2;
        this.target = activity;
        this.payload = passwordInput;
        this.extra = result;
        this.requestId = server;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: // 将请求结果回传给网页
                WebRequestBridge bridge = (WebRequestBridge) this.target;
                String requestToken = this.requestId;
                String callbackId = (String) this.payload;
                String reply = (String) this.extra;
                // The reply is delivered only if the activity is alive and its token still equals
                // the one captured when the request began, so a reply that arrives after a token
                // change is dropped.
                if (!bridge.activity.destroyed && requestToken.equals(bridge.activity.token)) {
                    // callbackId is inserted bare because WebRequestBridge accepts only 1 to 8
                    // digits, making it a numeric literal, while JSONObject.quote turns the reply
                    // into an escaped JS string literal.
                    bridge.activity.webView.evaluateJavascript("window.adminReply(" + callbackId + "," + JSONObject.quote(reply) + ");", null);
                }
                return;
            case 1: // 取消连接请求
                String token = this.requestId;
                JSONObject device = (JSONObject) this.extra;
                String request = (String) this.payload;
                MainActivity activity = (MainActivity) this.target;
                try {
                    // Starts from the registration payload and adds the device id, the request id
                    // and cancel=true.
                    NetworkUtils.postJson(activity.session.getServerUrl(), "/api/devices/connect", token,
                            activity.session.buildRegistrationPayload().put("device", device.optString("id")).put("request", request).put("cancel", true), "");
                } catch (Exception ignored) {
                    // A failed cancel is not retried; the log text says the pending prompts will
                    // expire by themselves.
                    Logger.log("本次连接等待已结束，未完成的提示将自动到期");
                }
                return;
            default: // 处理登录结果
                MainActivity activity2 = (MainActivity) this.target;
                // Cleared before the finishing check, so the pendingLaunch guard in
                // LoginClickListener is released even for a closing activity; the password field
                // is wiped in every case.
                activity2.pendingLaunch = false;
                ((EditText) this.payload).setText("");
                if (activity2.isFinishing()) return;
                JSONObject result = (JSONObject) this.extra;
                // authorizationRequired selects the email-confirmation page; otherwise the result
                // goes straight to onLoginSuccess.
                boolean needsEmail = result.optBoolean("authorizationRequired");
                String server = this.requestId;
                if (needsEmail) {
                    activity2.setupHeader("验证此设备", new MainActivityClickListener(activity2, 15));
                    activity2.loginScreen = true;
                    LinearLayout page = activity2.newContentLayout();
                    UiHelper.addTitledCard(activity2, page, "首次连接 · 设备确认", "确认一下，就能连接。", "验证邮件已发送到绑定邮箱。");
                    ViewGroup card = UiHelper.addCard(activity2, page, 20);
                    TextView emailLabel = UiHelper.createTextView(activity2, result.optString("email"), 18, UiHelper.resolveThemeColor(activity2, R.attr.familyPrimary));
                    emailLabel.setTypeface(null, android.graphics.Typeface.BOLD);
                    card.addView(emailLabel);
                    TextView instructions = UiHelper.createTextView(activity2, "请在 10 分钟内打开邮件并确认设备，再回到这里点击「登录」。授权后，此设备可保持登录。", 14, -9207658);
                    instructions.setPadding(0, UiHelper.dpToPx(activity2, 18), 0, UiHelper.dpToPx(activity2, 18));
                    instructions.setLineSpacing(UiHelper.dpToPx(activity2, 4), 1f);
                    card.addView(instructions);
                    TextView status = UiHelper.createTextView(activity2, "等待你在邮箱中确认授权。", 15, -9207658);
                    card.addView(status);
                    // Publishing this view as statusText lets later kind-1 updaters reach it,
                    // while updates bound to an earlier view are ignored.
                    activity2.statusText = status;
                    Button login = UiHelper.createButton(activity2, "登录", true);
                    login.setId(R.id.email_login_button);
                    card.addView(login);
                    Button resend = UiHelper.createButton(activity2, "重新发送邮件", false);
                    resend.setId(R.id.email_resend_button);
                    card.addView(resend);
                    String challenge = result.optString("challenge");
                    try {
                        PairingTask worker = new PairingTask(server, challenge, activity2.session.buildActivationPayload(false), new ActivityTextHolder(activity2, status));
                        // Stored on the activity before any start, whether or not polling begins
                        // here.
                        activity2.pollWorker = worker;
                        // Polling starts only if the activity is resumed and the worker is neither
                        // discarded nor approved; remove-then-post keeps a single queued loop.
                        if (activity2.resumed && !worker.discarded && !worker.approved) {
                            worker.active = true;
                            Handler handler = worker.handler;
                            PollRunnable loop = worker.pollTask;
                            handler.removeCallbacks(loop);
                            handler.post(loop);
                        }
                    } catch (Exception e) {
                        // If building the payload or the worker fails, the page and both buttons
                        // still work, but no automatic poll runs.
                        Logger.log("订阅邮箱授权失败：" + e.getMessage());
                    }
                    // Both listeners share the same server and challenge, so manual login and
                    // resend refer to the same email authorization.
                    login.setOnClickListener(new DeviceAuthClickListener(login, resend, status, activity2, server, challenge));
                    resend.setOnClickListener(new ResendClickListener(activity2, resend, status, server, challenge));
                } else {
                    activity2.onLoginSuccess(server, result);
                }
        }
    }
}
