/*
 * Dialog click handler. Action 0 saves the picked list index as stream quality, clamped to 0..3,
 * asks a running ProjectionService to apply it and reopens main page 2; any other action logs out.
 */
package app.remote;

import android.content.DialogInterface;

import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;

public final class QualityDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public QualityDialogListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                MainActivity activity = this.activity;
                // which is the chosen item index, clamped to the same range getQuality() returns.
                activity.session.prefs.edit().putInt("quality", Math.max(0, Math.min(3, which))).apply();
                // The update task, number 5, is posted to the service's handler only when an
                // instance exists and is running.
                if (ProjectionService.instance != null && ProjectionService.running) {
                    ProjectionService.instance.mainHandler.post(new ProjectionServiceTask(ProjectionService.instance, 5));
                }
                dialog.dismiss();
                activity.showMainPage(2);
                return;
            default:
                this.activity.logout();
        }
    }
}
