/*
 * Treats a cancelled device request dialog as a refusal and sends deny for the stored device id.
 */
package app.remote;

import android.content.DialogInterface;

import com.daldalia.airmirror.MainActivity;

public final class DenyCancelListener implements DialogInterface.OnCancelListener {

    public final MainActivity activity;

    public final String deviceId;

    public DenyCancelListener(MainActivity mainActivity, String str) {
        this.activity = mainActivity;
        this.deviceId = str;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        int i = MainActivity.INITIAL_MODE;
        this.activity.notifyDevice(this.deviceId, "deny");
    }
}
