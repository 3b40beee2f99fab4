package app.remote;

import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;

import org.json.JSONObject;

/**
 * One message of MainActivity's events socket, on the main thread. It acts only while the socket
 * is still the current one and its session token is still held. Variants: 0 toast, 1
 * device_updated, 2 permission_required, 3 permission_request_ended, 4 session_replaced.
 */
public final class MainMessageTask implements Runnable {
    public final FrameParser parser;
    public final int generation;
    public final String token;
    public final JSONObject payload;
    public final int variant;

    public MainMessageTask(FrameParser parser, int generation, String token, JSONObject payload, int variant) {
        this.parser = parser;
        this.generation = generation;
        this.token = token;
        this.payload = payload;
        this.variant = variant;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) parser.target;
        if (generation != activity.sessionSeq || !token.equals(activity.session.getToken()))
            return;
        switch (variant) {
            case 0:
                ToastHelper.showFromJson(activity, payload);
                return;
            case 1:
                // This device's record changed on the server: its name is fetched again.
                activity.executor.execute(new MainActionTask(activity, token, 2));
                return;
            case 2:
            case 3:
                DevicePresenceService.handleMessage(activity, payload);
                return;
            default:
                activity.logout();
        }
    }
}
