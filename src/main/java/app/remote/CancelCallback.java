/*
 * Treats cancelling the dialog, such as by a back press, as a denial: it sends false, false with
 * the same key and value.
 */
package app.remote;

import android.content.DialogInterface;

public final class CancelCallback implements DialogInterface.OnCancelListener {
    public final CaptureSession target;
    public final String key;
    public final String value;

    public CancelCallback(CaptureSession target, String key, String value) {
        this.target = target;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        target.sendDecision(key, false, false, value);
    }
}
