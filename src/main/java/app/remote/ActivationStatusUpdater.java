/*
 * Runnable that applies a server JSON reply to the activation screen, and because it touches views
 * it must run on the UI thread. Kind 0 handles an activation status check. On success it stores
 * the token and opens the main page; otherwise it shows the pending, revoked or unactivated state
 * and may schedule another check. Kind 1 handles the email-authorization reply, re-enabling the
 * button and setting a message. Both kinds drop the update when the status view is no longer the
 * one the activity tracks.
 */
package app.remote;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;

import org.json.JSONObject;

public final class ActivationStatusUpdater implements Runnable {
    /**
     * Selects the branch in run() and is fixed by the constructor used, so the argument order of
     * the two same-typed signatures alone decides behavior.
     */
    public final int kind;
    public final MainActivity activity;
    public final TextView statusView;
    public final Button actionButton;
    public final JSONObject response;

    public ActivationStatusUpdater(MainActivity activity, TextView statusText, Button actionButton, JSONObject result) {
        this.kind = 1;
        this.activity = activity;
        this.statusView = statusText;
        this.actionButton = actionButton;
        this.response = result;
    }

    public ActivationStatusUpdater(MainActivity activity, TextView statusView, JSONObject response, Button actionButton) {
        this.kind = 0;
        this.activity = activity;
        this.statusView = statusView;
        this.response = response;
        this.actionButton = actionButton;
    }
    @Override
    public final void run() {
        JSONObject data = this.response;
        Button actionButton = this.actionButton;
        TextView statusText = this.statusView;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // Stale-result guard: if the activity is closing or a newer check replaced
                // checkingText, the reply is ignored and requesting is left as it was.
                if (activity.isFinishing() || activity.checkingText != statusText) return;
                // Cleared before the resumed test, so a paused activity can still start a new
                // request later even though nothing is shown now.
                activity.requesting = false;
                if (!activity.resumed) return;
                // Activation needs both the flag and a non-empty token; a true flag with an empty
                // token falls to the else branch.
                if (data.optBoolean("activated") && !data.optString("token").isEmpty()) {
                    DeviceSession session = activity.session;
                    String token = data.optString("token");
                    CredentialStore store = session.secureStore;
                    // Drops any account-login token, so DeviceSession.getToken() falls back to the
                    // activation token stored next.
                    store.forget("token");
                    store.store("activation_token", token);
                    // Clearing the username keeps isSignedIn() false, since it needs both a login
                    // token and a username, while hasSession() becomes true.
                    session.prefs.edit().remove("username").apply();
                    activity.wasLoggedIn = true;
                    // Target-role devices open page 0 and controller devices open page 1.
                    activity.showMainPage(activity.session.isTarget ? 0 : 1);
                    DevicePresenceService.startIfEnabled(activity);
                    // Remove-then-post makes devicesTask run once now instead of being queued
                    // twice.
                    activity.mainHandler.removeCallbacks(activity.devicesTask);
                    activity.mainHandler.post(activity.devicesTask);
                    UpdateManager updateService = activity.updater;
                    if (updateService != null) {
                        updateService.executor.execute(new UpdateCheckTask(updateService, 0));
                    }
                } else {
                    // Pending wins over revoked in the message: with pending=true and
                    // revoked=true, the waiting-for-approval text is shown.
                    activity.activationPending = data.optBoolean("pending");
                    activity.setStatusText(statusText, activity.activationPending ? "申请已提交，正在等待审批。" : data.optBoolean("revoked") ? "激活已撤销，请重新申请。" : "未激活", false);
                    activity.deviceNumberText.setVisibility(activity.activationPending ? View.VISIBLE : View.GONE);
                    actionButton.setText(activity.activationPending ? "等待审批" : "申请激活");
                    actionButton.setEnabled(!activity.activationPending);
                    // The button is bound to action 13 in both cases, but while pending it is
                    // disabled, so it cannot be clicked.
                    actionButton.setOnClickListener(new MainActivityClickListener(activity, 13));
                    if (activity.activationPending) {
                        // Polls again after 5 s only while pending; the unactivated and revoked
                        // states stop polling here.
                        activity.mainHandler.postDelayed(activity.statusTask, 5000L);
                    }
                }
                return;
            default:
                // Only the view currently published as statusText is updated; replies meant for a
                // replaced screen are dropped.
                if (activity.statusText != statusText) return;
                actionButton.setEnabled(true);
                // The approved flag chooses between "device authorized, tap login" and
                // "verification email resent, link valid 10 minutes".
                activity.setStatusText(statusText, data.optBoolean("approved") ? "设备已授权，请点击登录。" : "验证邮件已重新发送，新链接有效期 10 分钟。", false);
        }
    }
}
