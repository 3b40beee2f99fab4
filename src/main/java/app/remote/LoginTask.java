/*
 * Branches 0 and 2 make blocking requests and post their outcome to activity.mainHandler. Branch 0
 * sends its reply to DeviceAuthTask along with the server used, and sends a failure to
 * BackgroundTask mode 6. Branch 2 turns its reply into a branch 3 task and a failure into a
 * ResultTask mode 4. Branch 3 re-enables both buttons and finishes the login only while the
 * activity still shows the same status view. Branch 1 is the delayed retry that AccessCodeTask
 * schedules.
 */
package app.remote;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

import org.json.JSONObject;

/**
 * Login steps chosen by branch. 0 posts the login, 1 retries connectWithCode for a pending access
 * code, 2 polls login status for a challenge, and 3 applies that status reply. Fields carry
 * different meanings in each branch.
 */
public final class LoginTask implements Runnable {
    public final int branch;
    public final MainActivity activity;
    /**
     * The login name in branch 0; the server in branches 1 to 3.
     */
    public final String username;
    /**
     * The password in branch 0, the access code in branch 1, the challenge in branch 2, and the
     * status view in branch 3.
     */
    public final Object password;
    /**
     * The server in branch 0, the status view in branches 1 and 2, and the login button in branch
     * 3.
     */
    public final Object extra;
    public final Button button;
    /**
     * The password field in branch 0, the pending JSON reply in branch 1, the login button in
     * branch 2, and the status reply in branch 3.
     */
    public final Object widget;

    public LoginTask(MainActivity activity, String username, String password, String server, EditText passwordView, Button loginButton) {
        this.branch = 0;
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.extra = server;
        this.widget = passwordView;
        this.button = loginButton;
    }

    public LoginTask(MainActivity activity, String username, String password, Button loginButton, TextView statusView, JSONObject login) {
        this.branch = 1;
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.button = loginButton;
        this.extra = statusView;
        this.widget = login;
    }

    /**
     * run treats the username argument as the server that the status check is sent to.
     */
    public LoginTask(Button button, Button loginButton, TextView statusView, MainActivity activity, String username, String challenge) {
        this.branch = 2;
        this.activity = activity;
        this.username = username;
        this.password = challenge;
        this.extra = statusView;
        this.button = button;
        this.widget = loginButton;
    }

    public LoginTask(MainActivity activity, TextView statusView, Button button, Button loginButton, JSONObject login, String username) {
        this.branch = 3;
        this.activity = activity;
        this.password = statusView;
        this.button = button;
        this.extra = loginButton;
        this.widget = login;
        this.username = username;
    }

    @Override public final void run() {
        String username = this.username;
        View button = this.button;
        MainActivity activity = this.activity;
        Object widget = this.widget;
        Object extra = this.extra;
        Object password = this.password;
        switch (this.branch) {
            case 0: {
                String passwordText = (String)password;
                String server = (String)extra;
                EditText passwordView = (EditText)widget;
                Handler handler = activity.mainHandler;
                try {
                    // The role sent follows session.isTarget. The reply goes to DeviceAuthTask
                    // together with the server used.
                    JSONObject response = NetworkUtils.postJson(server, "/api/login", "", activity.session.buildActivationPayload(false).put("username", username).put("password", passwordText).put("role", activity.session.isTarget ? "target" : "controller").put("deviceName", activity.session.getDeviceName()).put("model", Build.MODEL), "");
                    handler.post(new DeviceAuthTask(activity, passwordView, response, server));
                }
                catch (Exception exc) {
                    handler.post(new BackgroundTask(activity, button, exc, 6));
                }
                break;
            }
            case 1: {
                activity.connectWithCode(username, (String)password, this.button, (TextView)extra, ((JSONObject)widget).optString("request"));
                break;
            }
            case 2: {
                String challenge = (String)password;
                TextView statusView = (TextView)extra;
                Button actionButton = this.button;
                Button loginButton = (Button)widget;
                String server = username;
                Handler handler = activity.mainHandler;
                try {
                    // Sent with an empty token; the only field added to the activation payload is
                    // the challenge.
                    JSONObject response = NetworkUtils.postJson(server, "/api/login/status", "", activity.session.buildActivationPayload(false).put("challenge", challenge), "");
                    // The server is passed on, so branch 3 gives it to onLoginSuccess as the first
                    // argument.
                    handler.post(new LoginTask(activity, statusView, actionButton, loginButton, response, server));
                }
                catch (Exception exc) {
                    handler.post(new ResultTask(activity, statusView, actionButton, loginButton, exc, 4));
                }
                break;
            }
            case 3: {
                // Reference comparison: a reply whose status view is no longer activity.statusText
                // is dropped without re-enabling either button.
                if (!activity.isFinishing() && activity.statusText == password) {
                    button.setEnabled(true);
                    ((Button)extra).setEnabled(true);
                    JSONObject response = (JSONObject)widget;
                    // A reply with authorizationRequired shows the sanitized server error as an
                    // error; any other reply is treated as a successful login.
                    if (response.optBoolean("authorizationRequired")) {
                        activity.setStatusText(((TextView)password), NetworkUtils.sanitizeErrorMessage(activity, response.optString("error")), true);
                    }
                    else {
                        activity.onLoginSuccess(username, response);
                    }
                }
                break;
            }
        }
    }
}
