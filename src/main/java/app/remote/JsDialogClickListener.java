/*
 * Resolves a click by the type code: 0 cancels the held JsResult, 1 confirms it, and any other
 * value finishes the held ControllerActivity. target must have the class matching the type code.
 */
package app.remote;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.daldalia.airmirror.ControllerActivity;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {

    public final Object target;

    public final int type;

    public JsDialogClickListener(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object obj = this.target;
        switch (this.type) {
            case 0:
                ((JsResult) obj).cancel();
                return;
            case 1:
                ((JsResult) obj).confirm();
                return;
            default:
                ((ControllerActivity) obj).finish();
                return;
        }
    }
}
