/*
 * Reports a failure on the UI for one controller session. Each mode first drops the report if the
 * activity's session id has changed since the work began or the activity is finishing, so a late
 * error from an old connection leaves the current one alone. Mode 0 resets with a sanitized
 * message and queries the remote status again. Mode 1 resets with the exception's own message.
 * Other modes only put the sanitized message in the status text, in the accent color.
 */
package app.remote;

import com.daldalia.airmirror.ControllerActivity;

public final class ErrorUiTask
    implements Runnable {
    public final int mode;

    public final ControllerActivity activity;
    public final int requestId;
    public final Exception error;

    public ErrorUiTask(ControllerActivity controllerActivity, int requestId, Exception exception, int mode) {
        this.mode = mode;
        this.activity = controllerActivity;
        this.requestId = requestId;
        this.error = exception;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ControllerActivity controllerActivity = this.activity;
                int n = this.requestId;
                Exception exception = this.error;
                if (controllerActivity.sessionId != n || controllerActivity.isFinishing()) {
                    return;
                }
                controllerActivity.resetWithMessage(NetworkUtils.describeError(controllerActivity, exception));
                controllerActivity.queryRemoteStatus();
                return;
            }
            case 1: {
                ControllerActivity controllerActivity = this.activity;
                int n = this.requestId;
                Throwable throwable = this.error;
                if (controllerActivity.sessionId != n || controllerActivity.isFinishing()) {
                    return;
                }
                // This message does not pass through describeError, so the user sees it exactly as
                // the exception carries it.
                controllerActivity.resetWithMessage(throwable.getMessage());
                return;
            }
        }
        ControllerActivity controllerActivity = this.activity;
        int n = this.requestId;
        Exception exception = this.error;
        if (controllerActivity.sessionId != n || controllerActivity.isFinishing()) return;
        controllerActivity.statusText.setText(NetworkUtils.describeError(controllerActivity, exception));
        controllerActivity.statusText.setTextColor(UiHelper.accentColor);
    }
}
