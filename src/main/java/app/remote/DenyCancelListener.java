/*
 * Treats a cancelled device request dialog as a refusal and sends deny for the stored device id.
 */
package app.remote;

import android.content.DialogInterface;

import com.daldalia.airmirror.MainActivity;

public final class DenyCancelListener implements DialogInterface.OnCancelListener {

    public final MainActivity activity;

    public final String deviceId;

    public DenyCancelListener(MainActivity activity, String deviceId) {
        this.activity = activity;
        this.deviceId = deviceId;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.notifyDevice(this.deviceId, "deny");
    }
}
