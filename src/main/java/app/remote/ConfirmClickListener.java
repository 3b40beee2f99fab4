/*
 * Maps a dialog button to a decision sent through CaptureSession.sendDecision, forwarding
 * requestId and trustKey unchanged.
 */
package app.remote;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final CaptureSession target;
    public final String requestId;
    public final String trustKey;

    public ConfirmClickListener(CaptureSession target, String requestId, String trustKey, int mode) {
        this.mode = mode;
        this.target = target;
        this.requestId = requestId;
        this.trustKey = trustKey;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            // Mode 0 approves with the third flag true, mode 1 approves with it false, and any
            // other mode denies.
            case 0:
                target.sendDecision(requestId, true, true, trustKey);
                return;
            case 1:
                target.sendDecision(requestId, true, false, trustKey);
                return;
            default:
                target.sendDecision(requestId, false, false, trustKey);
        }
    }
}
