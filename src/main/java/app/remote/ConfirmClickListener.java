/*
 * Maps a dialog button to a decision sent through CaptureSession.sendDecision, forwarding key
 * and value unchanged.
 */
package app.remote;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final CaptureSession target;
    public final String key;
    public final String value;

    public ConfirmClickListener(CaptureSession target, String key, String value, int mode) {
        this.mode = mode;
        this.target = target;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            // Mode 0 approves with the third flag true, mode 1 approves with it false, and any
            // other mode denies.
            case 0:
                target.sendDecision(key, true, true, value);
                return;
            case 1:
                target.sendDecision(key, true, false, value);
                return;
            default:
                target.sendDecision(key, false, false, value);
        }
    }
}
