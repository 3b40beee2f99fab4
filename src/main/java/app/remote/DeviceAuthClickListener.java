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
    public final String deviceId;
    public final String authToken;

    public DeviceAuthClickListener(Button primaryButton, Button secondaryButton, TextView statusText,
            MainActivity activity, String deviceId, String authToken) {
        this.activity = activity;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.statusText = statusText;
        this.deviceId = deviceId;
        this.authToken = authToken;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Button primary = this.primaryButton;
        // When ensureNetwork fails nothing changes, and both buttons stay enabled.
        if (!activity.ensureNetwork()) {
            return;
        }
        // Both buttons are disabled before LoginTask is queued, so repeated taps cannot start a
        // second check while the first is running.
        primary.setEnabled(false);
        secondaryButton.setEnabled(false);
        activity.setStatusText(statusText, "正在检查设备授权…", false);
        LoginTask task = new LoginTask(primary, secondaryButton, statusText, activity,
                deviceId, authToken);
        activity.executor.execute(task);
    }
}
