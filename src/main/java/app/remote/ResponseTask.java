package app.remote;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.ControllerActivity;
import com.daldalia.airmirror.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A socket event or a scheduled step, run on the owner's main thread by mode. Socket modes carry
 * the SocketEventListener and act only while its connId is still the owner's current socket:
 * 0 the account-management socket ended (payload = reason), 1 a message on the login
 * authorisation socket (payload = JSON), 3 and 4 the controller's view socket. Mode 2 is the 1 s
 * re-poll of a pending connect to an own device (owner = MainActivity, payload = the listed device,
 * connId = the connect sequence).
 */
public final class ResponseTask implements Runnable {
    public final Object owner;
    public final int connId;
    public final Object payload;
    public final int mode;

    public ResponseTask(SocketEventListener listener, int connId, Object payload, int mode) {
        this.owner = listener;
        this.connId = connId;
        this.payload = payload;
        this.mode = mode;
    }

    public ResponseTask(MainActivity activity, JSONObject device, int seq) {
        this.owner = activity;
        this.connId = seq;
        this.payload = device;
        this.mode = 2;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AccountManagementActivity activity = (AccountManagementActivity) ((SocketEventListener) owner).target;
                if (connId != activity.generation || activity.destroyed)
                    return;
                // The next poll tick opens a new socket and polls the grant meanwhile; a rejected
                // session ends the page.
                activity.socket = null;
                String reason = (String) payload;
                if (reason.contains("401") || reason.contains("已失效"))
                    activity.onSessionExpired();
                return;
            }
            case 1: {
                PairingTask pairing = (PairingTask) ((SocketEventListener) owner).target;
                JSONObject message = (JSONObject) payload;
                if (connId == pairing.attempt && pairing.active && !pairing.discarded && message.optBoolean("approved"))
                    pairing.showStatus("", true);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                activity.startDeviceConnect((JSONObject) payload, connId, activity.pendingConnectRequestId);
                return;
            }
            case 3: {
                ControllerActivity activity = (ControllerActivity) ((SocketEventListener) owner).target;
                // The current view socket ended before the session was reset: reset it with the
                // reason and offer the retry.
                if (connId != activity.sessionId || activity.isFinishing() || activity.socket == null)
                    return;
                new ErrorUiTask(activity, connId, new IOException((String) payload), 0).run();
                return;
            }
            case 4: {
                ControllerActivity activity = (ControllerActivity) ((SocketEventListener) owner).target;
                JSONObject message = (JSONObject) payload;
                if (connId != activity.sessionId || activity.isFinishing())
                    return;
                String type = message.optString("type");
                if ("control_enabled".equals(type)) {
                    activity.mirrorOnly = false;
                    activity.requestPending = false;
                    activity.getErrorDialog().dismiss();
                    activity.updateControlButtons();
                    if (activity.videoWidth > 0)
                        new ResolutionUpdateTask(activity, activity.videoWidth, activity.videoHeight).run();
                } else if ("control_denied".equals(type)) {
                    activity.requestPending = false;
                    activity.getErrorDialog().showMessage("对方拒绝了控制申请");
                    activity.updateControlButtons();
                } else if ("connection_ended".equals(type)) {
                    activity.resetWithMessage(NetworkUtils.sanitizeErrorMessage(activity, message.optString("reason")));
                }
                return;
            }
            default:
                return;
        }
    }
}
