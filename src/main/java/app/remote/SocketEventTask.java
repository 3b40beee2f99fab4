package app.remote;

import android.content.Intent;

import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;

/**
 * The end of a socket, on the main thread, for the socket numbered generation. Mode 5: the
 * presence socket reported session_replaced (text = its token). Mode 7: MainActivity's events
 * socket ended (text = the reason).
 */
public final class SocketEventTask implements Runnable {
    public final FrameParser parser;
    public final int generation;
    public final String text;
    public final int mode;

    public SocketEventTask(FrameParser parser, int generation, String text, int mode) {
        this.parser = parser;
        this.generation = generation;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 5: {
                DevicePresenceService service = (DevicePresenceService) parser.target;
                if (generation != service.generation || service.stopped
                        || !text.equals(service.settings.getToken()))
                    return;
                // Another login took this session: sign out and stop sharing and presence.
                service.settings.clearSession();
                service.stopService(new Intent(service, ProjectionService.class));
                service.stopSelf();
                return;
            }
            default: {
                MainActivity activity = (MainActivity) parser.target;
                if (generation != activity.sessionSeq)
                    return;
                activity.cancelEventsSocket();
                // A rejected session signs out, even when another socket already cleared it; any
                // other break is retried after 3 s while the page is open and the network is up.
                if (text.contains("401") || text.contains("已失效")) {
                    activity.logout();
                    return;
                }
                if (activity.resumed && NetworkMonitor.isNetworkAvailable(activity))
                    activity.mainHandler.postDelayed(new MainActivityTask(activity, 5), 3000L);
            }
        }
    }
}
