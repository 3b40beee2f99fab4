/*
 * One click listener class for several buttons, where mode fixes the target's type: 0 finishes the
 * account screen, 1 sends a verification email, and others treat target as a
 * RequestProgressDialog.
 */
package app.remote;

import android.view.View;

import com.daldalia.airmirror.AccountManagementActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ActionClickListener(Object target, int id) {
        this.mode = id;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object obj = target;
        switch (this.mode) {
            case 0: {
                ((AccountManagementActivity) obj).finish();
                return;
            }
            case 1: {
                ((AccountManagementActivity) obj).sendVerificationEmail();
                return;
            }
            default:
                RequestProgressDialog requestProgressDialog = (RequestProgressDialog) obj;
                // The cancel callback is read before dismiss and run after it, so it fires only if
                // the request was still pending at click time.
                Runnable runnable = requestProgressDialog.pending ? requestProgressDialog.onCancel : null;
                requestProgressDialog.dismiss();
                if (runnable != null) {
                    runnable.run();
                }
        }
    }
}
