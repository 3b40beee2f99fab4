package app.remote;

import android.os.Handler;
import android.os.Looper;

import com.daldalia.airmirror.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Waits for the e-mailed approval of a first login on this device. PollRunnable mode 1 ticks every
 * 10 s on handler: it keeps an /authorization-events socket (bearer = the login challenge) and,
 * while that socket is down, asks /api/login/check through AuthCheckTask. An approval from either
 * path ends up in showStatus.
 */
public final class PairingTask {
    public final String server;
    public final String challenge;
    public final JSONObject activationPayload;
    public final ActivityTextHolder holder;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final PollRunnable pollTask = new PollRunnable(this, 1);
    /** Polling runs only while active. */
    public boolean active;
    /** Set when the worker is discarded (page left or activity destroyed); it never restarts. */
    public boolean discarded;
    /** Set once the approval arrived; polling stops for good. */
    public boolean approved;
    /** Latch while one AuthCheckTask is queued or running. */
    public boolean checkQueued;
    /** Numbers the sockets, so events from an older one are dropped. */
    public int attempt;
    public WebSocketClient socket;

    public PairingTask(String server, String challenge, JSONObject activationPayload, ActivityTextHolder holder) {
        this.server = server;
        this.challenge = challenge;
        this.activationPayload = activationPayload;
        this.holder = holder;
    }

    public final void cancel() {
        active = false;
        handler.removeCallbacks(pollTask);
        WebSocketClient call = socket;
        socket = null;
        if (call != null)
            call.close();
    }

    /**
     * Shows message in the page's status line while that page is still open. An approval also
     * ends the polling; with no message of its own it asks the user to log in.
     */
    public final void showStatus(String message, boolean approved) {
        if (approved) {
            this.approved = true;
            cancel();
        }
        MainActivity activity = holder.activity;
        if (activity.statusText == holder.textView)
            activity.setStatusText(holder.textView,
                    approved && message.isEmpty() ? "设备已授权，请点击登录。" : message, false);
    }
}
