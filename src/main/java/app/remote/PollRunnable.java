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

    public PollRunnable(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Used as a flag in the default branch; it becomes 1 only when the main screen's events
        // socket exists and reports connected.
        int i = 0;
        switch (this.type) {
            case 0:
                AccountManagementActivity accountManagementActivity = (AccountManagementActivity) this.target;
                // When the screen is paused or destroyed this returns without reposting, so the
                // loop ends here.
                if (accountManagementActivity.resumed && !accountManagementActivity.destroyed) {
                    AccountManagementActivity accountManagementActivity2 = (AccountManagementActivity) this.target;
                    if (accountManagementActivity2.socket == null && accountManagementActivity2.resumed && !accountManagementActivity2.destroyed) {
                        // The generation is bumped before the listener is built, so events still
                        // arriving from an older socket carry a stale number and are dropped.
                        int i2 = accountManagementActivity2.generation + 1;
                        accountManagementActivity2.generation = i2;
                        WebSocketClient webSocketClient = new WebSocketClient(accountManagementActivity2.identity.getServerUrl().replaceFirst("^http", "ws") + "/events", accountManagementActivity2.email, null, new SocketEventListener(accountManagementActivity2, i2, 0));
                        accountManagementActivity2.socket = webSocketClient;
                        // connect returns as soon as its thread starts, so a socket created in
                        // this tick can still read as not connected below and tryVerify may run
                        // anyway.
                        webSocketClient.connect();
                    }
                    AccountManagementActivity accountManagementActivity3 = (AccountManagementActivity) this.target;
                    if (accountManagementActivity3.token.isEmpty() && !accountManagementActivity3.code.isEmpty()) {
                        WebSocketClient webSocketClient2 = accountManagementActivity3.socket;
                        // Without a live socket, fall back to polling for the authorization.
                        if (webSocketClient2 == null || !webSocketClient2.connected) {
                            AccountManagementActivity.tryVerify(accountManagementActivity3);
                        }
                    }
                    AccountManagementActivity accountManagementActivity4 = (AccountManagementActivity) this.target;
                    // timestamp is compared with wall-clock milliseconds, so the email is sent on
                    // each 10 s tick for as long as token is non-empty and the time is at or past
                    // it.
                    if (!accountManagementActivity4.token.isEmpty() && System.currentTimeMillis() >= accountManagementActivity4.timestamp) {
                        accountManagementActivity4.sendVerificationEmail();
                    }
                    ((AccountManagementActivity) this.target).handler.postDelayed(this, 10000L);
                    return;
                }
                return;
            case 1:
                PairingTask pairingTask = (PairingTask) this.target;
                // No repost happens once the task is inactive, retrying or nameManaged.
                if (pairingTask.active && !pairingTask.retrying && !pairingTask.nameManaged) {
                    if (pairingTask.pendingCall == null && pairingTask.active && !pairingTask.retrying && !pairingTask.nameManaged) {
                        int i3 = pairingTask.attempt + 1;
                        pairingTask.attempt = i3;
                        // Same scheme as the account case: attempt numbers the socket, and the URL
                        // gets /authorization-events after the scheme swap.
                        WebSocketClient webSocketClient3 = new WebSocketClient(pairingTask.host.replaceFirst("^http", "ws") + "/authorization-events", pairingTask.secret, null, new SocketEventListener(pairingTask, i3, 1));
                        pairingTask.pendingCall = webSocketClient3;
                        webSocketClient3.connect();
                    }
                    WebSocketClient webSocketClient4 = ((PairingTask) this.target).pendingCall;
                    if (webSocketClient4 == null || !webSocketClient4.connected) {
                        PairingTask pairingTask2 = (PairingTask) this.target;
                        // cancelled works as a latch here. It is set before AuthCheckTask is
                        // queued, so while it stays true, later ticks queue no further check.
                        if (!pairingTask2.cancelled) {
                            pairingTask2.cancelled = true;
                            pairingTask2.executor.execute(new AuthCheckTask(pairingTask2, 1));
                        }
                    }
                    ((PairingTask) this.target).handler.postDelayed(this, 10000L);
                    return;
                }
                return;
            case 2:
                // Reposts only while connected and while videoWidth is still 0, so the byte is
                // sent every 2 s until a video width is known or the link drops.
                if (((ControllerActivity) this.target).connected) {
                    ((ControllerActivity) this.target).sendBytes(new byte[]{4});
                    ControllerActivity controllerActivity = (ControllerActivity) this.target;
                    if (controllerActivity.videoWidth == 0) {
                        controllerActivity.handler.postDelayed(this, 2000L);
                    }
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                if (mainActivity.resumed && mainActivity.session.hasSession()) {
                    ((MainActivity) this.target).refreshStatus();
                    WebSocketClient webSocketClient5 = ((MainActivity) this.target).eventsSocket;
                    if (webSocketClient5 != null && webSocketClient5.connected) {
                        i = 1;
                    }
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    MainActivity mainActivity2 = (MainActivity) this.target;
                    // Refresh less often while the events socket delivers updates.
                    if (elapsedRealtime - mainActivity2.lastRefreshMs >= ((long) (i != 0 ? 30000 : 5000))) {
                        mainActivity2.refreshDevices();
                    }
                    ((MainActivity) this.target).mainHandler.postDelayed(this, 2000L);
                    return;
                }
                return;
        }
    }
}
