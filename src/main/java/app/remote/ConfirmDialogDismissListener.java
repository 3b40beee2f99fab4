/*
 * Dismiss listener of the prompter's confirmation dialog (mode 1). It only forgets the dialog: the
 * request itself stays pending, so a dialog dismissed with its host is shown again later.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ConfirmDialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final CaptureSession prompter;
    public final AlertDialog dialog;

    public ConfirmDialogDismissListener(CaptureSession prompter, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.prompter = prompter;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // A later dialog may already have taken the slot; only this one's state is cleared.
        if (mode == 1 && prompter.dialog == dialog) {
            prompter.dialog = null;
            prompter.pendingRequestId = null;
            CaptureSession.dialogShowing = false;
        }
    }
}
