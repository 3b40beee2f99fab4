/*
 * Click handler for the two login forms, with the mode fixed by the constructor's argument order.
 * Mode 0 checks a 9-digit authorization code and passes it, with the normalized server URL, to
 * connectWithCode. Mode 1 takes an account and password, saves the server and username, and stops
 * the events socket and presence service. It then runs a LoginTask on the activity executor.
 * pendingLaunch blocks repeat clicks until something clears it, as DeviceAuthTask's login-result
 * branch does.
 */
package app.remote;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * The code field in mode 0 and the account field in mode 1.
     */
    public final EditText codeField;
    /**
     * The status view in mode 0; in mode 1 the password EditText, which onClick casts back.
     */
    public final TextView secondField;
    public final Button button;

    public LoginClickListener(MainActivity activity, EditText codeField, EditText secondField, Button button) {
        this.mode = 1;
        this.activity = activity;
        this.codeField = codeField;
        this.secondField = secondField;
        this.button = button;
    }

    public LoginClickListener(MainActivity activity, TextView secondField, EditText codeField, Button button) {
        this.mode = 0;
        this.activity = activity;
        this.secondField = secondField;
        this.codeField = codeField;
        this.button = button;
    }
    @Override
    public final void onClick(View view) {
        EditText codeInput = this.codeField;
        switch (this.mode) {
            case 0: // AUTHORIZATION_CODE
                TextView statusText = this.secondField;
                MainActivity activity = this.activity;
                // In mode 0 a missing network shows a dialog, while mode 1 returns without any
                // message.
                if (!activity.ensureNetwork()) {
                    activity.getDialogHelper().showMessage("网络未连接，请连接 Wi-Fi 或开启移动网络。");
                    return;
                }
                String controllerServer;
                try {
                    // Normalization may throw on a bad stored URL; the error text is shown and
                    // nothing is sent.
                    controllerServer = NetworkUtils.normalizeServerUrl(activity.session.getServerUrl());
                } catch (Exception e) {
                    activity.setStatusText(statusText, NetworkUtils.describeError(activity, e), true);
                    return;
                }
                String code = codeInput.getText().toString().trim();
                // Exactly nine ASCII digits after trimming: " 123456789 " passes, while "12345678"
                // or "1234 56789" get a field error.
                if (!code.matches("[0-9]{9}")) {
                    codeInput.setError("请输入 9 位授权码");
                    return;
                }
                activity.connectWithCode(controllerServer, code, this.button, statusText, "");
                return;
            default: // ACCOUNT_PASSWORD
                MainActivity activity2 = this.activity;
                // While pendingLaunch is true a second click does nothing, so only one login runs
                // at a time.
                if (activity2.pendingLaunch || !activity2.ensureNetwork()) {
                    return;
                }
                String accountServer;
                try {
                    accountServer = NetworkUtils.normalizeServerUrl(activity2.session.getServerUrl());
                } catch (Exception e) {
                    // Mode 1 reports to the activity's current statusText, not to a view held by
                    // this listener.
                    activity2.setStatusText(activity2.statusText, NetworkUtils.describeError(activity2, e), true);
                    return;
                }
                String account = codeInput.getText().toString().trim();
                EditText passwordInput = (EditText) this.secondField;
                // Unlike the account, the password is not trimmed, so surrounding spaces are sent
                // as typed.
                String password = passwordInput.getText().toString();
                if (account.isEmpty() || password.isEmpty()) {
                    activity2.setStatusText(activity2.statusText, "请输入帐号和密码", true);
                    return;
                }
                // Server and username are saved before the result arrives, so they stay stored
                // even if the login then fails.
                activity2.session.prefs.edit().putString("server", accountServer).putString("username", account).apply();
                // The events socket and presence service are stopped before the new login starts.
                activity2.cancelEventsSocket();
                activity2.stopService(new Intent(activity2, DevicePresenceService.class));
                activity2.pendingLaunch = true;
                Button loginButton = this.button;
                // Disabled here; nothing in this listener enables it again.
                loginButton.setEnabled(false);
                activity2.setStatusText(activity2.statusText, "正在验证帐号…", false);
                LoginTask task = new LoginTask(activity2, account, password, accountServer, passwordInput, loginButton);
                activity2.executor.execute(task);
        }
    }
}
