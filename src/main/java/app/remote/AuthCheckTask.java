/*
 * Sends the owner's activation payload, with its challenge added, to the login-check endpoint and
 * returns the reply through the owner's handler. Every checking run ends by posting a mode-0 task,
 * so checkQueued is cleared whether the request succeeds or fails.
 */
package app.remote;

import android.os.Handler;

import org.json.JSONObject;

/**
 * Mode 0 clears owner.checkQueued on the handler thread. Any other mode posts the login check and
 * hands its response to UiEventTask mode 2.
 */
public final class AuthCheckTask implements Runnable {
    public final int mode;
    public final PairingTask owner;

    public AuthCheckTask(PairingTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                owner.checkQueued = false;
                break;
            default:
                Handler handler = owner.handler;
                try {
                    // Builds the request from a string copy, so adding the challenge leaves
                    // owner.activationPayload unchanged.
                    JSONObject requestBody = new JSONObject(owner.activationPayload.toString())
                            .put("challenge", owner.challenge);
                    JSONObject response = NetworkUtils.postJson(
                            owner.server, "/api/login/check", "", requestBody, "");
                    handler.post(new UiEventTask(owner, response, 2));
                } catch (Exception e) {
                    Logger.log("检查邮箱授权状态失败：" + e.getMessage());
                } finally {
                    // Posting this from finally runs it after an exception too. On success it is
                    // queued behind the UiEventTask on the same handler, so the response is
                    // handled before the flag clears.
                    handler.post(new AuthCheckTask(owner, 0));
                }
                break;
        }
    }
}
