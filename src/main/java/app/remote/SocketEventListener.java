/*
 * Adapts ChannelListener callbacks for three owners chosen by kind: 0 for
 * AccountManagementActivity, 1 for PairingTask, and any other value for ControllerActivity. Text
 * status frames are parsed as JSON and, like connect and disconnect events, forwarded as tasks to
 * the owner's handler together with connId, so events can be matched to their connection. Only the
 * controller uses binary frames, feeding them into its frame parser.
 */
package app.remote;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.ControllerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketEventListener implements ChannelListener {
    public final int kind;
    public final Object target;
    public final int connId;

    public SocketEventListener(Object target, int connId, int kind) {
        this.kind = kind;
        this.target = target;
        this.connId = connId;
    }

    @Override
    public final void onDisconnected(String reason) {
        // Each owner gets its own task and kind number: ResponseTask 0 for account management,
        // ActionTask 2 for pairing, and ResponseTask 3 for the controller.
        switch (kind) {
            case 0:
                ((AccountManagementActivity) target).handler.post(new ResponseTask(this, connId, reason, 0));
                return;
            case 1:
                ((PairingTask) target).handler.post(new ActionTask(this, connId, 2));
                return;
            default:
                ((ControllerActivity) target).handler.post(new ResponseTask(this, connId, reason, 3));
                return;
        }
    }

    @Override
    public final void onStatus(String raw) {
        switch (kind) {
            // Status text that is not valid JSON is dropped silently. A missing type field yields
            // an empty action string through optString.
            case 0:
                try {
                    JSONObject msg = new JSONObject(raw);
                    String action = msg.optString("type");
                    ((AccountManagementActivity) target).handler.post(new EventTask(this, connId, action, msg, 0));
                    return;
                } catch (JSONException ignored) {
                    return;
                }
            case 1:
                try {
                    JSONObject msg2 = new JSONObject(raw);
                    ((PairingTask) target).handler.post(new ResponseTask(this, connId, msg2, 1));
                    return;
                } catch (JSONException ignored2) {
                    return;
                }
            default:
                try {
                    JSONObject msg3 = new JSONObject(raw);
                    ((ControllerActivity) target).handler.post(new ResponseTask(this, connId, msg3, 4));
                    return;
                } catch (JSONException ignored3) {
                    return;
                }
        }
    }

    @Override
    public final void onWarning(String msg) {
        switch (kind) {
            case 0:
                Logger.log(msg);
                return;
            // Pairing ignores warnings; the other two owners only log them.
            case 1:
                return;
            default:
                Logger.log(msg);
                return;
        }
    }

    @Override
    public final void onConnected() {
        switch (kind) {
            case 0:
                ((AccountManagementActivity) target).handler.post(new ActionTask(this, connId, 0));
                return;
            case 1:
                // Pairing gets no connect event and hears about the link only through status and
                // disconnect callbacks.
                return;
            default:
                ((ControllerActivity) target).handler.post(new ActionTask(this, connId, 5));
                return;
        }
    }

    @Override
    public final void onBinaryMessage(int length, byte[] payload) {
        switch (kind) {
            case 0:
            case 1:
                return;
            default:
                // Frames are used only while connId matches the controller's current session and a
                // parser exists, so data from a replaced connection, or arriving before setup, is
                // discarded.
                if (((ControllerActivity) target).sessionId == connId) {
                    FrameParser frameAssembler = ((ControllerActivity) target).frameAssembler;
                    if (frameAssembler == null) {
                        return;
                    }
                    try {
                        // When the parser rejects data with IllegalArgumentException, its message
                        // is shown as a status message and the callback returns normally.
                        frameAssembler.appendFrameData(length, payload);
                    } catch (IllegalArgumentException e) {
                        ((ControllerActivity) target).postStatusMessage(e.getMessage());
                    }
                }
        }
    }
}
