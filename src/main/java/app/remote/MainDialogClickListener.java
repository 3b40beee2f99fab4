/*
 * Handles button presses in the main screen's device request dialogs, choosing the reply by the
 * type code. Types 0 and the default send deny for the stored device id. Type 1 sends mirror. Type
 * 2 records a pending control request with a 90 s deadline, then shows the setup guide or checks
 * the request, depending on whether the accessibility service is present.
 */
package app.remote;

import android.content.DialogInterface;
import android.os.SystemClock;

import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {

    public final int type;

    public final MainActivity activity;

    public final String deviceId;

    public MainDialogClickListener(MainActivity activity, String deviceId, int type) {
        this.type = type;
        this.activity = activity;
        this.deviceId = deviceId;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        switch (this.type) {
            case 0:
                mainActivity.notifyDevice(this.deviceId, "deny");
                return;
            case 1:
                mainActivity.notifyDevice(this.deviceId, "mirror");
                // Notification permission is asked for only when ProjectionService is not already
                // running.
                if (!ProjectionService.running) {
                    mainActivity.requestNotificationPermission();
                    return;
                }
                return;
            case 2:
                mainActivity.pendingControlId = this.deviceId;
                // The deadline is 90000 ms after now on the elapsedRealtime clock; for example,
                // now 500000 gives 590000. Anything that compares with it must use the same clock.
                mainActivity.controlDeadline = SystemClock.elapsedRealtime() + 90000;
                // A null accessibility service means control cannot proceed yet, so the guide is
                // shown and pendingControlId waits.
                if (ConnectionUtils.accessibilityService == null) {
                    mainActivity.showOpenControlGuide();
                    return;
                } else {
                    mainActivity.checkPendingControl();
                    return;
                }
            default:
                mainActivity.notifyDevice(this.deviceId, "deny");
                return;
        }
    }
}
