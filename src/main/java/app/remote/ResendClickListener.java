package app.remote;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

/**
 * 重新发送邮件 on the device-confirmation page: asks the server to send the authorisation e-mail
 * again (ResultTask kind 3, which re-enables the button with its answer).
 */
public final class ResendClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button resendButton;
    public final TextView statusText;
    public final String server;
    public final String challenge;

    public ResendClickListener(MainActivity activity, Button resendButton, TextView statusText, String server,
            String challenge) {
        this.activity = activity;
        this.resendButton = resendButton;
        this.statusText = statusText;
        this.server = server;
        this.challenge = challenge;
    }

    @Override
    public final void onClick(View view) {
        if (!activity.ensureNetwork())
            return;
        resendButton.setEnabled(false);
        activity.setStatusText(statusText, "正在重新发送验证邮件…", false);
        activity.executor.execute(new ResultTask(activity, server, challenge, statusText, resendButton, 3));
    }
}
