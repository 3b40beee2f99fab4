package app.remote;

import com.daldalia.airmirror.DevicePresenceService;

import org.json.JSONObject;

/**
 * One message of the presence socket, on the main thread, while that socket and its session are
 * still current. Variant 0 is a toast, 1 a permission request or its end.
 */
public final class PresenceMessageTask implements Runnable {
    public final FrameParser parser;
    public final int generation;
    public final String token;
    public final JSONObject payload;
    public final int variant;

    public PresenceMessageTask(FrameParser parser, int generation, String token, JSONObject payload, int variant) {
        this.parser = parser;
        this.generation = generation;
        this.token = token;
        this.payload = payload;
        this.variant = variant;
    }

    @Override
    public final void run() {
        DevicePresenceService service = (DevicePresenceService) parser.target;
        if (generation != service.generation || service.stopped || !token.equals(service.settings.getToken()))
            return;
        if (variant == 0)
            ToastHelper.showFromJson(service, payload);
        else
            DevicePresenceService.handleMessage(service.getApplicationContext(), payload);
    }
}
