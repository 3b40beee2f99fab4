package app.remote;

import com.daldalia.airmirror.ControllerActivity;

/**
 * The cancel action of the controller's "waiting for approval" dialog. Mode 1 withdraws the
 * control request: ControllerTask action 1 sends the cancellation, then the request button is
 * offered again.
 */
public final class DialogCallback implements Runnable {
    public final int mode;
    public final ControllerActivity activity;

    public DialogCallback(ControllerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        new ControllerTask(this.activity, 1).run();
        this.activity.requestPending = false;
        this.activity.updateControlButtons();
    }
}
