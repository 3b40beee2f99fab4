/*
 * Handles the relay's reply to an access-code redemption and drives its polling loop. Mode 0 does
 * one of three things: it rejects a reply that names a different phone, connects the WebSocket
 * with the returned token, or, while the reply is pending, shows a waiting dialog and posts mode 1
 * one second later. Mode 1 hands a mode 2 task to the executor, and mode 2 redeems again with the
 * reply's request field. Each pending reply therefore schedules exactly one more redemption.
 */
package app.remote;

import com.daldalia.airmirror.ControllerActivity;

import org.json.JSONObject;

public final class AccessCodeRedeemTask implements Runnable {
    public final int mode;
    public final ControllerActivity activity;
    public final int requestId;
    public final DeviceSession device;
    public final JSONObject response;

    public AccessCodeRedeemTask(ControllerActivity activity, int requestId, DeviceSession device, JSONObject response, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.device = device;
        this.response = response;
    }

    /**
     * Fixes the mode at 0; the reply comes before the device here, the reverse of the other
     * constructor.
     */
    public AccessCodeRedeemTask(ControllerActivity activity, int requestId, JSONObject response, DeviceSession device) {
        this.mode = 0;
        this.activity = activity;
        this.requestId = requestId;
        this.response = response;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ControllerActivity controllerActivity = this.activity;
                int id = this.requestId;
                JSONObject reply = this.response;
                DeviceSession deviceSession = this.device;
                // A reply for an older session id or a finishing activity is dropped, which also
                // ends the polling loop.
                if (controllerActivity.sessionId == id && !controllerActivity.isFinishing()) {
                    if (!reply.optBoolean("pending")) {
                        if (!controllerActivity.deviceId.equals(reply.optString("device"))) {
                            controllerActivity.resetWithMessage("授权码对应的手机已更改，请重新连接");
                        } else {
                            // Any mode value other than mirror clears the mirror-only flag.
                            controllerActivity.mirrorOnly = "mirror".equals(reply.optString("mode"));
                            controllerActivity.updateControlButtons();
                            controllerActivity.connectWebSocket(id, reply.optString("token"));
                        }
                    } else {
                        // The dialog's action finishes the activity (ControllerTask action 2).
                        controllerActivity.getErrorDialog().showMessage("等待对方同意中", new ControllerTask(controllerActivity, 2));
                        controllerActivity.statusText.setText("等待被控手机确认连接…");
                        controllerActivity.handler.postDelayed(new AccessCodeRedeemTask(controllerActivity, id, deviceSession, reply, 1), 1000L);
                    }
                }
                break;
            case 1:
                // Checked again after the one-second delay, since the session may have changed
                // meanwhile.
                if (this.activity.sessionId == this.requestId && !this.activity.isFinishing()) {
                    this.activity.executor.execute(new AccessCodeRedeemTask(this.activity, this.requestId, this.device, this.response, 2));
                    break;
                }
                break;
            default:
                // A missing request field yields an empty string, the same value DeviceStatusTask
                // mode 1 passes.
                String request = this.response.optString("request");
                this.activity.redeemAccessCode(this.requestId, this.device, request);
                break;
        }
    }
}
