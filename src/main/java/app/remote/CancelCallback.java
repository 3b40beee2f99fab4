/*
 * Treats cancelling the dialog, such as by a back press, as a denial: it sends false, false with
 * the same requestId and trustKey.
 */
package app.remote;

import android.content.DialogInterface;

public final class CancelCallback implements DialogInterface.OnCancelListener {
    public final CaptureSession target;
    public final String requestId;
    public final String trustKey;

    public CancelCallback(CaptureSession target, String requestId, String trustKey) {
        this.target = target;
        this.requestId = requestId;
        this.trustKey = trustKey;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        target.sendDecision(requestId, false, false, trustKey);
    }
}
