package app.remote;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.MainActivity;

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
                if (connId == pairing.attempt && pairing.active && !pairing.retrying && message.optBoolean("approved"))
                    pairing.showStatus("", true);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                activity.startDeviceConnect((JSONObject) payload, connId, activity.pendingConnectRequestId);
                return;
            }
            // Modes 3 (view socket ended, payload = reason) and 4 (view socket message, payload =
            // JSON) belong to ControllerActivity: its cases go here.
            default:
                return;
        }
    }
}
