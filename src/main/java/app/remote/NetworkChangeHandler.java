package app.remote;

import android.content.ContextWrapper;

import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;

/**
 * Network changes for one component, chosen by tag: 0 is DevicePresenceService, any other value
 * MainActivity.
 */
public final class NetworkChangeHandler implements ConnectivityListener {
    public final ContextWrapper context;
    public final int tag;

    public NetworkChangeHandler(ContextWrapper context, int tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public final void onNetworkChanged(boolean online) {
        switch (tag) {
            case 0:
                DevicePresenceService service = (DevicePresenceService) context;
                if (online) {
                    service.connect();
                    return;
                }
                // The old socket is dropped with a new generation, so its late failure is ignored
                // and connect() can open a fresh one when the network returns.
                service.generation++;
                WebSocketClient socket = service.socket;
                service.socket = null;
                if (socket != null)
                    socket.close();
                return;
            default:
                MainActivity activity = (MainActivity) context;
                if (!online) {
                    activity.updateNetworkStatus();
                    return;
                }
                activity.refreshStatus();
                activity.refreshDevices();
                activity.startEventsSocket();
        }
    }
}
