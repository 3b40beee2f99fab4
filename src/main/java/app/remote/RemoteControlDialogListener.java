/*
 * Dialog click handler where remoteEnabled holds the state before the click. Action 0 toggles the
 * remote-control preference; any other action stops the projection service when remoteEnabled is
 * true and otherwise requests notification permission.
 */
package app.remote;

import android.content.DialogInterface;
import android.content.Intent;

import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;

public final class RemoteControlDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final boolean remoteEnabled;

    public RemoteControlDialogListener(MainActivity activity, boolean remoteEnabled, int action) {
        this.action = action;
        this.activity = activity;
        this.remoteEnabled = remoteEnabled;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                MainActivity activity = this.activity;
                boolean remoteEnabled = this.remoteEnabled;
                // Turning control on needs the accessibility service; without it the guide is
                // shown and the preference stays unchanged.
                if (!remoteEnabled && ConnectionUtils.accessibilityService == null) {
                    activity.showOpenControlGuide();
                } else {
                    // Stores the inverse of the old state; when switching off, a live
                    // accessibility service is also told to stop control.
                    activity.session.prefs.edit().putBoolean("remote_control_enabled", !remoteEnabled).apply();
                    if (remoteEnabled && ConnectionUtils.accessibilityService != null) ConnectionUtils.accessibilityService.stopControl();
                    // Stream, status and device list are refreshed so the new setting shows right
                    // away.
                    ProjectionService.refreshStream();
                    activity.refreshStatus();
                    activity.refreshDevices();
                }
                return;
            default:
                // For this action, true stops ProjectionService and refreshes status, while false
                // requests notification permission.
                if (this.remoteEnabled) {
                    this.activity.stopService(new Intent(this.activity, ProjectionService.class));
                    this.activity.refreshStatus();
                } else {
                    this.activity.requestNotificationPermission();
                }
        }
    }
}
