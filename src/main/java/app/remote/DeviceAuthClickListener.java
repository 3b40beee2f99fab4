/*
 * Handles a tap on the device-authorization button. Once the activity's network check passes, it
 * locks both buttons, shows a checking status and hands the server and challenge to a LoginTask on
 * the activity's executor.
 */
package app.remote;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

public final class DeviceAuthClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button primaryButton;
    public final Button secondaryButton;
    public final TextView statusText;
    public final String server;
    public final String challenge;

    public DeviceAuthClickListener(Button primaryButton, Button secondaryButton, TextView statusText,
            MainActivity activity, String server, String challenge) {
        this.activity = activity;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.statusText = statusText;
        this.server = server;
        this.challenge = challenge;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Button primary = this.primaryButton;
        // When ensureNetwork fails nothing changes, and both buttons stay enabled.
        if (!activity.ensureNetwork()) {
            return;
        }
        // Both buttons are disabled before the task is queued, so repeated taps cannot start a
        // second LoginTask. This listener never re-enables them; the task receives both buttons.
        primary.setEnabled(false);
        secondaryButton.setEnabled(false);
        activity.setStatusText(statusText, "正在检查设备授权…", false);
        LoginTask task = new LoginTask(primary, secondaryButton, statusText, activity,
                server, challenge);
        // The click returns at once, and the check runs on activity.executor rather than on the UI
        // thread.
        activity.executor.execute(task);
    }
}
