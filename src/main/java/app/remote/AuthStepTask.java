/*
 * Runs one step of the account authorization flow, chosen by mode. Mode 0 sends the authorize
 * request and posts the response or exception through UiEventTask. It then posts mode 1 to the
 * same handler, which clears sending and re-enables the resend button. Mode 2 clears the requested
 * flag. Any other mode calls onSessionExpired.
 */
package app.remote;

import android.os.Handler;

import com.daldalia.airmirror.AccountManagementActivity;

public final class AuthStepTask implements Runnable {
    /**
     * 0 sends the request, 1 ends a send, 2 clears requested, any other value reports an expired
     * session.
     */
    public final int mode;
    public final AccountManagementActivity activity;

    public AuthStepTask(AccountManagementActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AccountManagementActivity activity = this.activity;
                Handler handler = activity.handler;
                try {
                    // Unlike the status poll, this request carries only the device JSON and no
                    // challenge.
                    handler.post(new UiEventTask(activity, NetworkUtils.postJson(activity.identity.getServerUrl(), "/api/account/management/authorize/request", activity.loginToken, activity.buildDeviceJson(), ""), 0));
                    return;
                } catch (Exception e) {
                    handler.post(new UiEventTask(activity, e, 1));
                    return;
                } finally {
                    // Posted from finally, so sending is reset after both success and failure, and
                    // after the outcome task is already queued.
                    handler.post(new AuthStepTask(activity, 1));
                }
            case 1:
                AccountManagementActivity activity2 = this.activity;
                activity2.sending = false;
                // The button is left alone once the activity is destroyed; sending is still
                // cleared.
                if (!activity2.destroyed) {
                    activity2.resendButton.setEnabled(true);
                    return;
                }
                return;
            case 2:
                this.activity.requested = false;
                return;
            default:
                this.activity.onSessionExpired();
                return;
        }
    }
}
