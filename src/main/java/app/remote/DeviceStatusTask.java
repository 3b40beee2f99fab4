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
     * This constructor always builds mode 0.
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
                int i = this.requestId;
                ControllerActivity controllerActivity = this.activity;
                Handler handler = controllerActivity.handler;
                try {
                    String token = deviceSession.getToken();
                    String accessCode = deviceSession.deviceIdentity;
                    JSONObject put = new JSONObject().put("device", controllerActivity.deviceId);
                    put.put("deviceIdentity", accessCode);
                    // Success moves on to the connect step and any failure to the error UI, both
                    // posted through the activity handler.
                    NetworkUtils.postJson(controllerActivity.relayUrl, "/api/devices/status", token, put, "");
                    handler.post(new DeviceStatusTask(controllerActivity, i, deviceSession, 2));
                } catch (Exception e) {
                    handler.post(new ErrorUiTask(controllerActivity, i, e, 1));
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
                    this.activity.handler.post(new ErrorUiTask(this.activity, this.requestId, e, 2));
                }
                break;
            default:
                ControllerActivity controllerActivity2 = this.activity;
                int i2 = this.requestId;
                DeviceSession deviceSession2 = this.device;
                // requestId must still equal sessionId. A result for an older session, or for a
                // finishing activity, is dropped.
                if (controllerActivity2.sessionId == i2 && !controllerActivity2.isFinishing()) {
                    controllerActivity2.connectWebSocket(i2, deviceSession2.getToken());
                    break;
                }
                break;
        }
    }
}
