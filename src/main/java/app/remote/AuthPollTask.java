/*
 * Runs one network step of a server-side authorization challenge: mode 0 closes the challenge, and
 * any other mode polls its status. The close result and any failure are ignored. A poll's response
 * or exception is wrapped in a BackgroundTask and posted to the activity's handler. A finally
 * block then always posts AuthStepTask mode 2.
 */
package app.remote;

import android.os.Handler;

import com.daldalia.airmirror.AccountManagementActivity;

public final class AuthPollTask implements Runnable {
    /**
     * 0 selects the close call; every other value selects a status poll.
     */
    public final int mode;
    public final AccountManagementActivity activity;
    public final String challenge;

    public AuthPollTask(AccountManagementActivity activity, String challenge, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.challenge = challenge;
    }

    @Override
    public final void run() {
        AccountManagementActivity activity = this.activity;
        String challenge = this.challenge;
        switch (this.mode) {
            case 0:
                try {
                    // Nothing is reported back for a close, so a failed close leaves no trace.
                    NetworkUtils.postJson(activity.identity.getServerUrl(), "/api/account/management/authorize/close", activity.loginToken, activity.buildDeviceJson().put("challenge", challenge), "");
                    return;
                } catch (Exception unused) {
                    return;
                }
            default:
                Handler handler = activity.handler;
                try {
                    // A successful poll is tagged 1 and carries the response; a failure is tagged
                    // 0 and carries the exception.
                    handler.post(new BackgroundTask(activity, challenge, NetworkUtils.postJson(activity.identity.getServerUrl(), "/api/account/management/authorize/status", activity.loginToken, activity.buildDeviceJson().put("challenge", challenge), ""), 1));
                    return;
                } catch (Exception e) {
                    handler.post(new BackgroundTask(activity, challenge, e, 0));
                    return;
                } finally {
                    // Runs after either return, so the reset task is queued on the same handler
                    // after the result task and requested stays true until the result is posted.
                    handler.post(new AuthStepTask(activity, 2));
                }
        }
    }
}
