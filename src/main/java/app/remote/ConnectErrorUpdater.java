/*
 * Error counterpart of the activation updater, showing a failure text from
 * NetworkUtils.describeError on the screen that made the request. Kind 0, built with the exception
 * before the button, serves the activation status check. It turns the button into an enabled retry
 * bound to action 11 and, while activation is pending, schedules another check after 10 s. Kind 1
 * only re-enables the button and shows the error on the current statusText.
 */
package app.remote;

import android.widget.Button;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

public final class ConnectErrorUpdater implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final TextView statusView;
    public final Button actionButton;
    public final Exception error;

    public ConnectErrorUpdater(MainActivity activity, TextView statusText, Button actionButton, Exception error) {
        this.kind = 1;
        this.activity = activity;
        this.statusView = statusText;
        this.actionButton = actionButton;
        this.error = error;
    }

    public ConnectErrorUpdater(MainActivity activity, TextView statusView, Exception error, Button actionButton) {
        this.kind = 0;
        this.activity = activity;
        this.statusView = statusView;
        this.error = error;
        this.actionButton = actionButton;
    }
    @Override
    public final void run() {
        Exception error = this.error;
        Button actionButton = this.actionButton;
        TextView statusText = this.statusView;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // Same stale-view guard as the success path: a closing activity or a replaced
                // checkingText view gets no update, and requesting is not cleared.
                if (activity.isFinishing() || activity.checkingText != statusText) return;
                activity.requesting = false;
                if (!activity.resumed) return;
                activity.setStatusText(statusText, NetworkUtils.describeError(activity, error), true);
                actionButton.setText("重试");
                actionButton.setEnabled(true);
                actionButton.setOnClickListener(new MainActivityClickListener(activity, 11));
                if (activity.activationPending) {
                    // Waits 10 s after an error, twice the 5 s used after a successful pending
                    // reply.
                    activity.mainHandler.postDelayed(activity.statusTask, 10000L);
                }
                return;
            default:
                // Kind 1 updates only the live statusText view; a newer screen is left untouched.
                if (activity.statusText != statusText) return;
                actionButton.setEnabled(true);
                activity.setStatusText(statusText, NetworkUtils.describeError(activity, error), true);
        }
    }
}
