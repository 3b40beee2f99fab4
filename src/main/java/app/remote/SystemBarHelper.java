/*
 * Wraps single newer-SDK platform calls. It disables enforced bar contrast on a window, and it
 * starts the projection service in the foreground with notification id 10 and the media-projection
 * service type.
 */
package app.remote;

import android.app.Notification;
import android.view.Window;

import com.daldalia.airmirror.ProjectionService;

public abstract class SystemBarHelper {

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void startForegroundCompat(ProjectionService projectionService, Notification notification) {
        projectionService.startForeground(10, notification, 32); // android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
    }

    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
