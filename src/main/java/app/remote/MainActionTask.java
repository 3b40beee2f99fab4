/*
 * Runs one of three session-bound main-screen actions, each guarded by the session token captured
 * at construction. Type 0 refreshes status and type 1 logs out, but only if that token is still
 * the current one, so a result arriving after a new login cannot touch the new session. The
 * default type posts device info to the server and sends the outcome back through mainHandler as
 * another task.
 */
package app.remote;

import android.os.Handler;

import com.daldalia.airmirror.MainActivity;

import org.json.JSONObject;

public final class MainActionTask implements Runnable {

    public final int type;

    public final MainActivity activity;

    public final String sessionToken;

    public MainActionTask(MainActivity activity, String sessionToken, int type) {
        this.type = type;
        this.activity = activity;
        this.sessionToken = sessionToken;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.type) {
            case 0:
                // Runs only on the plain home state; any profile, access-code or login screen
                // blocks it.
                if (!mainActivity.profileMode && !mainActivity.accessCodeMode && !mainActivity.loginInProgress && !mainActivity.loginScreen) {
                    String current = mainActivity.session.getToken();
                    // A changed token means the session this task was made for is gone, so it does
                    // nothing.
                    if (this.sessionToken.equals(current)) {
                        mainActivity.setStatusText(mainActivity.statusText, "", false);
                        mainActivity.refreshStatus();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                String current2 = mainActivity.session.getToken();
                if (this.sessionToken.equals(current2)) {
                    mainActivity.logout();
                    return;
                }
                return;
            default:
                String token = this.sessionToken;
                Handler handler = mainActivity.mainHandler;
                try {
                    // Blocking network call; the response is handed to a BackgroundTask of type 4
                    // on mainHandler instead of being used here.
                    JSONObject response = NetworkUtils.postJson(mainActivity.session.getServerUrl(), "/api/account/device-info", token, mainActivity.session.buildActivationPayload(false), "");
                    handler.post(new BackgroundTask(mainActivity, token, response, 4));
                    return;
                } catch (Exception e) {
                    // A RequestException leads to a type 1 task, which logs out only if the token
                    // still matches. Other failures are only logged.
                    if (e instanceof RequestException) {
                        handler.post(new MainActionTask(mainActivity, token, 1));
                        return;
                    } else {
                        Logger.log("同步设备信息失败：" + e.getMessage());
                        return;
                    }
                }
        }
    }
}
