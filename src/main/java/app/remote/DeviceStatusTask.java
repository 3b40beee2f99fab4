/*
 * Reports this controller's device id and identity to the relay and then opens the WebSocket. Mode
 * 0 runs the blocking status post. On success it posts a mode 2 task back to the activity's
 * handler, and that task falls into the default branch. On failure it posts an ErrorUiTask in mode
 * 1. Both the status post and the connect take their token from the DeviceSession.
 */
package app.remote;

import android.os.Handler;

import com.daldalia.airmirror.ControllerActivity;

import org.json.JSONObject;

/**
 * Mode 0 posts the device status to the relay and blocks on the network. Mode 1 redeems an access
 * code with an empty request, mode 3 re-checks the device after a failure, and any other mode opens
 * the WebSocket.
 */
public final class DeviceStatusTask implements Runnable {
    public final int mode;
    public final ControllerActivity activity;
    public final int requestId;
    public final DeviceSession device;

    public DeviceStatusTask(ControllerActivity controllerActivity, int i, DeviceSession deviceSession, int i2) {
        this.mode = i2;
        this.activity = controllerActivity;
        this.requestId = i;
        this.device = deviceSession;
    }

    /**
     * Always mode 0; the request id is the last argument here but the second in the other
     * constructor.
     */
    public DeviceStatusTask(ControllerActivity controllerActivity, DeviceSession deviceSession, int i) {
        this.mode = 0;
        this.activity = controllerActivity;
        this.device = deviceSession;
        this.requestId = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                DeviceSession deviceSession = this.device;
                int id = this.requestId;
                ControllerActivity controllerActivity = this.activity;
                Handler handler = controllerActivity.handler;
                try {
                    String token = deviceSession.getToken();
                    String deviceIdentity = deviceSession.deviceIdentity;
                    JSONObject body = new JSONObject().put("device", controllerActivity.deviceId);
                    body.put("deviceIdentity", deviceIdentity);
                    // Any exception from building the body or from this post skips the connect and
                    // is reported through the catch below.
                    NetworkUtils.postJson(controllerActivity.relayUrl, "/api/devices/status", token, body, "");
                    handler.post(new DeviceStatusTask(controllerActivity, id, deviceSession, 2));
                } catch (Exception e) {
                    handler.post(new ErrorUiTask(controllerActivity, id, e, 1));
                }
                break;
            case 1:
                this.activity.redeemAccessCode(this.requestId, this.device, "");
                break;
            case 3:
                // Re-checks the device after a failure; only a failure is shown (ErrorUiTask mode 2).
                try {
                    NetworkUtils.postJson(this.activity.relayUrl, "/api/devices/status", this.device.getToken(), new JSONObject().put("device", this.activity.deviceId).put("deviceIdentity", this.device.deviceIdentity), "");
                } catch (Exception e) {
                    // Unlike mode 0, success here posts nothing.
                    this.activity.handler.post(new ErrorUiTask(this.activity, this.requestId, e, 2));
                }
                break;
            default:
                // Guards against a stale session or a finishing activity, since this runs after a
                // trip through the handler.
                if (this.activity.sessionId == this.requestId && !this.activity.isFinishing()) {
                    this.activity.connectWebSocket(this.requestId, this.device.getToken());
                    break;
                }
                break;
        }
    }
}
