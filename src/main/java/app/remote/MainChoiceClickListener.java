/*
 * Handles clicks in the main screen's control dialogs. Which constructor is used sets the type,
 * since the two differ only in argument order. Type 0 sends control straight away when enabled is
 * set; otherwise it records a pending control request with a 90 s deadline. Type 1 always sends
 * control and asks for notification permission when enabled is false.
 */
package app.remote;

import android.content.DialogInterface;
import android.os.SystemClock;

import com.daldalia.airmirror.MainActivity;

public final class MainChoiceClickListener implements DialogInterface.OnClickListener {

    public final int type;

    public final MainActivity activity;

    public final boolean enabled;

    public final String deviceId;

    public MainChoiceClickListener(MainActivity activity, boolean enabled, String deviceId) {
        // The (activity, flag, id) argument order selects type 0.
        this.type = 0;
        this.activity = activity;
        this.enabled = enabled;
        this.deviceId = deviceId;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        switch (this.type) {
            case 0:
                // When enabled is set, control is requested at once and nothing pending is
                // recorded.
                if (this.enabled) {
                    mainActivity.notifyDevice(this.deviceId, "control");
                    return;
                }
                // Same pending path as the control case of MainDialogClickListener: the deadline
                // is 90000 ms past elapsedRealtime, and the guide is shown while no accessibility
                // service is present.
                mainActivity.pendingControlId = this.deviceId;
                mainActivity.controlDeadline = SystemClock.elapsedRealtime() + 90000;
                if (ConnectionUtils.accessibilityService == null) {
                    mainActivity.showOpenControlGuide();
                    return;
                } else {
                    mainActivity.checkPendingControl();
                    return;
                }
            default:
                mainActivity.notifyDevice(this.deviceId, "control");
                // Notification permission is requested only when enabled is false, after control
                // has already been sent.
                if (!this.enabled) {
                    mainActivity.requestNotificationPermission();
                }
                return;
        }
    }

    /**
     * The (activity, id, flag) argument order selects type 1.
     */
    public MainChoiceClickListener(MainActivity activity, String deviceId, boolean enabled) {
        this.type = 1;
        this.activity = activity;
        this.deviceId = deviceId;
        this.enabled = enabled;
    }
}
