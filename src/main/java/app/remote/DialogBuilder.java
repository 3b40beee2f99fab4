package app.remote;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog.Builder with the app's one dialog theme.
 */
public final class DialogBuilder extends AlertDialog.Builder {
    public DialogBuilder(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }
}
