/*
 * Runs one repeating poll step for one of four owner screens, chosen by the type code and cast
 * from target on every tick. Each active branch reschedules itself on the owner's handler: every
 * 10 s for the account and pairing cases, every 2 s for the controller and main cases. It returns
 * without reposting once the owner's condition fails, so the loop then stops for good. The account
 * and pairing cases open a WebSocketClient when none is held. They tag each socket with an
 * incremented generation so that later events can be matched to the socket that sent them.
 */
package app.remote;

import android.os.SystemClock;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.ControllerActivity;
import com.daldalia.airmirror.MainActivity;

/**
 * Periodic task that keeps event sockets alive and polls state while the owning screen is active.
 */
public final class PollRunnable implements Runnable {
    /**
     * Selects how target is cast in run: 0 account management, 1 pairing task, 2 controller, any
     * other value the main screen. A mismatched pair throws ClassCastException on the first tick.
     */
    public final int type;

    public final Object target;

    public PollRunnable(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Used as a flag in the default branch; it becomes 1 only when the main screen's events
        // socket exists and reports connected.
        int i = 0;
        switch (this.type) {
            case 0:
                AccountManagementActivity activity = (AccountManagementActivity) this.target;
                // When the screen is paused or destroyed this returns without reposting, so the
                // loop ends here.
                if (activity.resumed && !activity.destroyed) {
                    if (activity.socket == null && activity.resumed && !activity.destroyed) {
                        // The generation is bumped before the listener is built, so events still
                        // arriving from an older socket carry a stale number and are dropped.
                        int generation = activity.generation + 1;
                        activity.generation = generation;
                        WebSocketClient webSocketClient = new WebSocketClient(activity.identity.getServerUrl().replaceFirst("^http", "ws") + "/events", activity.loginToken, null, new SocketEventListener(activity, generation, 0));
                        activity.socket = webSocketClient;
                        // connect returns as soon as its thread starts, so a socket created in
                        // this tick can still read as not connected below and tryVerify may run
                        // anyway.
                        webSocketClient.connect();
                    }
                    if (activity.token.isEmpty() && !activity.code.isEmpty()) {
                        WebSocketClient socket = activity.socket;
                        // Without a live socket, fall back to polling for the authorization.
                        if (socket == null || !socket.connected) {
                            AccountManagementActivity.tryVerify(activity);
                        }
                    }
                    // grantExpiresAt is compared with wall-clock milliseconds, so the email is sent on
                    // each 10 s tick for as long as token is non-empty and the time is at or past
                    // it.
                    if (!activity.token.isEmpty() && System.currentTimeMillis() >= activity.grantExpiresAt) {
                        activity.sendVerificationEmail();
                    }
                    activity.handler.postDelayed(this, 10000L);
                    return;
                }
                return;
            case 1:
                PairingTask pairingTask = (PairingTask) this.target;
                // No repost happens once the task is inactive, discarded or approved.
                if (pairingTask.active && !pairingTask.discarded && !pairingTask.approved) {
                    if (pairingTask.socket == null && pairingTask.active && !pairingTask.discarded && !pairingTask.approved) {
                        int attempt = pairingTask.attempt + 1;
                        pairingTask.attempt = attempt;
                        // Same scheme as the account case: attempt numbers the socket, and the URL
                        // gets /authorization-events after the scheme swap.
                        WebSocketClient webSocketClient3 = new WebSocketClient(pairingTask.server.replaceFirst("^http", "ws") + "/authorization-events", pairingTask.challenge, null, new SocketEventListener(pairingTask, attempt, 1));
                        pairingTask.socket = webSocketClient3;
                        webSocketClient3.connect();
                    }
                    WebSocketClient socket = pairingTask.socket;
                    if (socket == null || !socket.connected) {
                        // checkQueued works as a latch here. It is set before AuthCheckTask is
                        // queued, so while it stays true, later ticks queue no further check.
                        if (!pairingTask.checkQueued) {
                            pairingTask.checkQueued = true;
                            pairingTask.executor.execute(new AuthCheckTask(pairingTask, 1));
                        }
                    }
                    pairingTask.handler.postDelayed(this, 10000L);
                    return;
                }
                return;
            case 2:
                ControllerActivity controllerActivity = (ControllerActivity) this.target;
                // Reposts only while connected and while videoWidth is still 0, so the byte is
                // sent every 2 s until a video width is known or the link drops.
                if (controllerActivity.connected) {
                    controllerActivity.sendBytes(new byte[]{4});
                    if (controllerActivity.videoWidth == 0) {
                        controllerActivity.handler.postDelayed(this, 2000L);
                    }
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                if (mainActivity.resumed && mainActivity.session.hasSession()) {
                    mainActivity.refreshStatus();
                    WebSocketClient eventsSocket = mainActivity.eventsSocket;
                    if (eventsSocket != null && eventsSocket.connected) {
                        i = 1;
                    }
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Refresh less often while the events socket delivers updates.
                    if (elapsedRealtime - mainActivity.lastRefreshMs >= ((long) (i != 0 ? 30000 : 5000))) {
                        mainActivity.refreshDevices();
                    }
                    mainActivity.mainHandler.postDelayed(this, 2000L);
                    return;
                }
                return;
        }
    }
}
