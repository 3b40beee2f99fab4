/*
 * Clears the owner's dialog bookkeeping when a dialog is dismissed. Mode 0 drops the
 * ControllerActivity's exit dialog reference; any other mode resets the MainActivity's permission
 * dialog, its target and the shared dialog flag.
 */
package app.remote;

import android.app.Activity;
import android.content.DialogInterface;

import com.daldalia.airmirror.ControllerActivity;
import com.daldalia.airmirror.MainActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Activity owner;

    public DismissHandler(Activity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                ((ControllerActivity) this.owner).exitDialog = null;
                break;
            default:
                // The owner must be a MainActivity for every mode other than 0, or this cast
                // throws.
                MainActivity mainActivity = (MainActivity) this.owner;
                mainActivity.permissionDialog = null;
                mainActivity.permissionTarget = "";
                // Cleared so the permission dialog no longer counts as a local dialog showing.
                CaptureSession.dialogShowing = false;
                break;
        }
    }
}
