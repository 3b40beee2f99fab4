package app.remote;

import android.graphics.Color;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.ControllerActivity;

/**
 * A short step on the main thread by mode: 0 the account-management socket connected, 1 download
 * progress for the update dialog (value = percent), 2 the login authorisation socket ended, 5 the
 * controller's view socket connected. Socket modes carry the SocketEventListener, with value = the
 * socket's connId.
 */
public final class ActionTask implements Runnable {
    public final Object owner;
    public final int value;
    public final int mode;

    public ActionTask(Object owner, int value, int mode) {
        this.owner = owner;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AccountManagementActivity activity = (AccountManagementActivity) ((SocketEventListener) owner).target;
                // A grant may have been given while no socket listened, so it is checked once.
                if (value == activity.generation && !activity.destroyed)
                    AccountManagementActivity.tryVerify(activity);
                return;
            }
            case 1:
                ((UpdateManager) owner).updateProgress(value);
                return;
            case 2: {
                PairingTask pairing = (PairingTask) ((SocketEventListener) owner).target;
                // Dropping the socket lets the next tick fall back to /api/login/check and reconnect.
                if (value == pairing.attempt)
                    pairing.socket = null;
                return;
            }
            case 5: {
                ControllerActivity activity = (ControllerActivity) ((SocketEventListener) owner).target;
                if (value != activity.sessionId || activity.isFinishing() || activity.socket == null)
                    return;
                activity.connected = true;
                activity.statusText.setText(activity.mirrorOnly ? "屏幕镜像 · 等待画面…" : "远程控制 · 等待画面…");
                activity.statusText.setTextColor(Color.WHITE);
                activity.updateControlButtons();
                // Asks for a key frame (and the size) every 2 s until the first picture arrives.
                activity.handler.post(new PollRunnable(activity, 2));
                return;
            }
            default:
                return;
        }
    }
}
