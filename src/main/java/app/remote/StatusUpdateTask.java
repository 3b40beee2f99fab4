package app.remote;

import com.daldalia.airmirror.MainActivity;

import org.json.JSONArray;

/**
 * Applies a device list fetched by BackgroundTask mode 7, unless the session changed meanwhile or
 * the events socket already delivered a newer revision (-1 means none is known).
 */
public final class StatusUpdateTask implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final long revision;
    public final JSONArray devices;

    public StatusUpdateTask(MainActivity activity, String token, long revision, JSONArray devices) {
        this.activity = activity;
        this.token = token;
        this.revision = revision;
        this.devices = devices;
    }

    @Override
    public final void run() {
        if (!token.equals(activity.session.getToken())
                || (revision != -1 && activity.pendingStamp != -1 && revision < activity.pendingStamp))
            return;
        activity.pendingStamp = revision;
        activity.devices = devices;
        activity.renderDevices(devices);
    }
}
