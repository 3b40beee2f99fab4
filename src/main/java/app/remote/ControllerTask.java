package app.remote;

import com.daldalia.airmirror.ControllerActivity;

/**
 * Action 0 lays out the video, 1 cancels the pending control request and 2 finishes the activity. Any
 * other value connects.
 */
public final class ControllerTask implements Runnable {
    public final int action;
    public final ControllerActivity activity;

    public ControllerTask(ControllerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.updateVideoLayout();
                break;
            case 1:
                ControllerActivity controllerActivity = this.activity;
                WebSocketClient socket = controllerActivity.socket;
                // Cancels only while a request is pending and a socket exists; the send itself
                // runs on the executor.
                if (controllerActivity.requestPending && socket != null) {
                    controllerActivity.cancelSent = true;
                    controllerActivity.executor.execute(new ControlRequestTask(controllerActivity, socket, 1));
                }
                break;
            case 2:
                this.activity.finish();
                break;
            default:
                ControllerActivity controllerActivity2 = this.activity;
                // Connecting waits for a ready surface and is skipped once the activity is
                // finishing.
                if (!controllerActivity2.isFinishing() && controllerActivity2.surfaceReady) {
                    controllerActivity2.connect();
                    break;
                }
                break;
        }
    }
}
