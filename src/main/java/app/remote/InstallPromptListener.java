/*
 * Handles the buttons of the update install prompt by mode: mode 0 opens the unknown-sources
 * settings, and any other mode marks the UpdateManager as cancelled.
 */
package app.remote;

import android.content.DialogInterface;
import android.widget.Toast;

import com.daldalia.airmirror.MainActivity;

public final class InstallPromptListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final UpdateManager owner;

    public InstallPromptListener(UpdateManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.owner.activity;
                try {
                    ConnectionUtils.openUnknownSourcesSettings(activity);
                }
                catch (Exception ignored) {
                    // Any failure to open the settings screen falls back to a long toast.
                    Toast.makeText(activity, "请在系统设置中允许安装此应用的更新", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                // UpdateCheckTask reads this flag before it posts the install step and before it
                // shows the failure toast.
                this.owner.cancelled = true;
                break;
            }
        }
    }
}
