package app.remote;

import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

/**
 * Runs one of two jobs chosen by mode. Mode 0 checks activation for MainActivity; any other mode
 * closes a WebSocketClient socket. The fields are untyped and cast per mode, so callers must pass
 * the matching types.
 */
public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final boolean flag;
    public final Object first;
    public final Object second;

    public BackgroundTask(Object owner, boolean flag, Object first, Object second, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.flag = flag;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        Object first = this.first;
        Object second = this.second;
        switch (mode) {
            case 0:
                TextView statusView = (TextView) first;
                Button actionButton = (Button) second;
                MainActivity activity = (MainActivity) owner;
                boolean requestActivation = flag;
                Handler handler = activity.mainHandler;
                try {
                    // The status is always queried first. Only when the device is not activated
                    // and flag is set does a second call request activation, and its reply
                    // replaces body.
                    JSONObject body = NetworkUtils.postJson(activity.session.getServerUrl(), "/api/activation/status", "", activity.session.deviceRequestBody(true), "");
                    if (!body.optBoolean("activated") && requestActivation)
                        body = NetworkUtils.postJson(activity.session.getServerUrl(), "/api/activation/request", "", activity.session.deviceRequestBody(false), "");
                    // Success and failure are both handed to the main handler because they update
                    // views.
                    handler.post(new ActivationStatusUpdater(activity, statusView, body, actionButton));
                } catch (Exception loadError) {
                    handler.post(new ConnectErrorUpdater(activity, statusView, loadError, actionButton));
                }
                return;
            default:
                WebSocketClient client = (WebSocketClient) owner;
                WebSocketClient machine = client;
                Socket internal = (Socket) first;
                Socket socket = internal;
                ScheduledFuture<?> timer = (ScheduledFuture<?>) second;
                // When flag is set, a close frame is attempted first, and a failed send is
                // ignored.
                if (flag) {
                    // close frame with status code 1000 (normal closure)
                    try {
                        machine.sendFrame(8, new byte[] {(byte) 0x03, (byte) 0xE8});
                    } catch (IOException ignored2) {
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored3) {
                        }
                        timer.cancel(false);
                    }
                }
                // The socket is closed and the timer is cancelled on every path. cancel(false)
                // does not interrupt a timer task that is already running.
                try {
                    socket.close();
                } catch (IOException ignored4) {
                }
                timer.cancel(false);
                return;
        }
    }
}
