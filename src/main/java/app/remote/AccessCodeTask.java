/*
 * Redeems an access code with the server, using one class with two branches. Branch 0 makes the
 * blocking redeem request and posts either a branch 1 instance or an EventTask to
 * activity.mainHandler. Branch 1 drops the reply unless the activity still shows the same
 * access-code attempt. For a current attempt, a pending reply schedules a retry through LoginTask,
 * and a final reply saves the code to history and opens ControllerActivity. A stale reply that is
 * still pending goes to ResultTask on the executor.
 */
package app.remote;

import android.content.Intent;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import com.daldalia.airmirror.ControllerActivity;
import com.daldalia.airmirror.MainActivity;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccessCodeTask implements Runnable {
    /**
     * 0 for the request step, 1 for applying the reply; fixed by the constructor used.
     */
    public final int branch;
    public final MainActivity activity;
    /**
     * Compared with activity.pendingSeq in branch 1; a mismatch marks the reply as belonging to an
     * older attempt.
     */
    public final int generation;
    public final TextView statusView;
    public final String server;
    /**
     * Holds the request string in branch 0 and the server's JSON reply in branch 1, so run casts
     * it by branch.
     */
    public final Object response;
    public final String token;
    public final String code;
    public final Button button;

    /**
     * Request-step constructor; the request argument is kept in the response field.
     */
    public AccessCodeTask(MainActivity activity, String server, String token, String code, String request, int generation, TextView statusView, Button button) {
        this.branch = 0;
        this.activity = activity;
        this.server = server;
        this.token = token;
        this.code = code;
        this.response = request;
        this.generation = generation;
        this.statusView = statusView;
        this.button = button;
    }

    /**
     * Reply-step constructor, built by branch 0 with the JSON reply.
     */
    public AccessCodeTask(MainActivity activity, int generation, TextView statusView, String server, JSONObject response, String token, String code, Button button) {
        this.branch = 1;
        this.activity = activity;
        this.generation = generation;
        this.statusView = statusView;
        this.server = server;
        this.response = response;
        this.token = token;
        this.code = code;
        this.button = button;
    }

    @Override public final void run() {
        switch (this.branch) {
            case 0: {
                String server = this.server;
                String token = this.token;
                String code = this.code;
                String request = (String)this.response;
                int generation = this.generation;
                TextView statusView = this.statusView;
                Button button = this.button;
                MainActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                try {
                    // This is a blocking call. Any exception here, whether from the network or
                    // from building the JSON, is reported through EventTask mode 2 instead
                    // of a result.
                    JSONObject json = NetworkUtils.postJson(server, "/api/access-codes/redeem", token, activity.session.buildRegistrationPayload().put("code", code).put("request", request), "");
                    // The reply is applied on the handler's thread, where branch 1 reads and
                    // changes activity state and views.
                    handler.post(new AccessCodeTask(activity, generation, statusView, token, json, server, code, button));
                }
                catch (Exception exc) {
                    // The failure carries the same generation and status view, so it can be
                    // matched to this attempt in the same way as a reply.
                    handler.post(new EventTask(activity, generation, statusView, exc, 2));
                }
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                int pendingAccessCodeSeq = activity.pendingSeq;
                JSONObject json = (JSONObject)this.response;
                // The result task is built with the token and server swapped into these fields.
                String token = this.server;
                String server = this.token;
                String code = this.code;
                int generation = this.generation;
                TextView statusView = this.statusView;
                Button button = this.button;
                // All six checks must hold before the reply touches the UI: the same attempt
                // number, an activity that is neither finishing nor paused, access-code mode still
                // on, the same status view, and an unchanged session token. A changed token makes
                // the reply stale even when the attempt number matches.
                if (generation == pendingAccessCodeSeq && !activity.isFinishing() && activity.resumed && activity.accessCodeMode && statusView == activity.statusText && token.equals(activity.session.getToken())) {
                    // Re-enabled first; the pending path below disables it again at once.
                    button.setEnabled(true);
                    if (json.optBoolean("pending")) {
                        // Stores the request id the server returned; the completed path below
                        // resets it to empty.
                        activity.pendingAuthRequestId = json.optString("request");
                        button.setEnabled(false);
                        activity.setStatusText(statusView, "\u7b49\u5f85\u5bf9\u65b9\u786e\u8ba4\u8fde\u63a5\u2026", false);
                        // Polls again after one second. LoginTask branch 1 calls connectWithCode with
                        // the server, the code and the pending request id. The task is kept in
                        // pendingAuthTask.
                        LoginTask accessCodeTask = new LoginTask(activity, server, code, button, statusView, json);
                        activity.pendingAuthTask = accessCodeTask;
                        activity.mainHandler.postDelayed(accessCodeTask, 1000L);
                        return;
                    }
                    activity.pendingAuthRequestId = "";
                    RequestProgressDialog dialogHelper = activity.dialogHelper;
                    if (dialogHelper != null) {
                        dialogHelper.dismiss();
                    }
                    activity.setStatusText(statusView, "授权码已验证", false);
                    // The code goes to the front of the history that refreshHistory lists for this server;
                    // older entries follow, without the same server and code again.
                    try {
                        String serverUrl = activity.session.getServerUrl();
                        JSONArray history = new JSONArray().put(new JSONObject().put("server", serverUrl).put("code", code));
                        // An empty saved value starts a fresh list. Malformed saved JSON throws
                        // and is swallowed below, which leaves the stored history unchanged while
                        // the controller still opens.
                        String saved = activity.historyStore.store.get("code_devices");
                        JSONArray previous = saved.isEmpty() ? new JSONArray() : new JSONArray(saved);
                        // Caps the list at 20 entries, the new one included. With 30 saved entries
                        // and none matching, the first 19 are kept and the last 11 dropped. Null
                        // entries are skipped.
                        for (int index = 0; index < previous.length() && history.length() < 20; index++) {
                            JSONObject entry = previous.optJSONObject(index);
                            if (entry != null && !(code.equals(entry.optString("code")) && serverUrl.equals(entry.optString("server"))))
                                history.put(entry);
                        }
                        activity.historyStore.store.store("code_devices", history.toString());
                    } catch (JSONException ignored) {
                    }
                    // mirror_only is true only when the reply's mode is exactly "mirror". Missing
                    // string fields become empty strings through optString.
                    activity.startActivity(new Intent(activity, ControllerActivity.class).putExtra("device", json.optString("device")).putExtra("device_name", json.optString("name")).putExtra("mirror_only", "mirror".equals(json.optString("mode"))).putExtra("access_code", code).putExtra("access_token", json.optString("token")).putExtra("relay_server", server).putExtra("device_identity", json.optString("deviceIdentity")));
                    return;
                }
                // A stale reply that is still pending is not dropped; its request id goes to
                // ResultTask mode 2 on the executor. This is skipped once the executor is shut
                // down. A stale reply that is not pending is ignored.
                if (json.optBoolean("pending")) {
                    String requestId = json.optString("request");
                    ExecutorService executor = activity.executor;
                    if (executor.isShutdown()) return;
                    executor.execute(new ResultTask(activity, server, token, code, requestId, 2));
                    return;
                }
                return;
            }
        }
    }
}
