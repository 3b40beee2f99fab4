/*
 * The sharing service's viewer notice: keeps the foreground notification in step with the viewer
 * count and holds the screen on while someone watches, since a dark screen mirrors as black.
 */
package app.remote;

import android.app.NotificationManager;
import android.os.PowerManager;

import com.daldalia.airmirror.ProjectionService;

public final class ViewerNotifier {
    public final ProjectionService service;
    public PowerManager.WakeLock screenLock;

    public ViewerNotifier(ProjectionService service) {
        this.service = service;
    }

    /** Takes the screen lock once viewers are present, then refreshes the notice. */
    public final synchronized void acquire() {
        if (screenLock == null && ProjectionService.running) {
            // 268435466 is SCREEN_BRIGHT_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP.
            screenLock = service.getSystemService(PowerManager.class).newWakeLock(268435466, "remote:viewers");
            screenLock.setReferenceCounted(false);
            screenLock.acquire();
        }
        update();
    }

    public final synchronized void releaseAll() {
        if (screenLock != null && screenLock.isHeld()) {
            screenLock.release();
        }
        screenLock = null;
        update();
    }

    /** Shows the current viewer count; with nobody watching the screen lock is let go. */
    public final synchronized void update() {
        if (service.viewerCount <= 0 && screenLock != null) {
            releaseAll();
            return;
        }
        if (ProjectionService.running) {
            service.getSystemService(NotificationManager.class).notify(10, service.buildNotification());
        }
    }
}
