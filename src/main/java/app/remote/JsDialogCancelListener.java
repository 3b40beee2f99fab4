/*
 * Handles a dialog being cancelled, by the type code. Type 0 cancels a held JsResult, so the page
 * is not left waiting when the dialog is dismissed by back or outside touch. Any other value
 * dismisses the held RequestProgressDialog and then runs its onCancel action, if one applied.
 */
package app.remote;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {

    public final int type;

    public final Object target;

    public JsDialogCancelListener(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0:
                ((JsResult) this.target).cancel();
                return;
            default:
                RequestProgressDialog requestProgressDialog = (RequestProgressDialog) this.target;
                // pending is read before dismiss, so the choice reflects the state at cancel time;
                // onCancel runs only after the dialog is gone.
                Runnable runnable = requestProgressDialog.pending ? requestProgressDialog.onCancel : null;
                requestProgressDialog.dismiss();
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
        }
    }
}
