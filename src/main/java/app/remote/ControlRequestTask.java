/*
 * Sends one control-negotiation text frame over the controller's socket, meant to run on the
 * activity's executor. Mode 0 asks for control, and any other mode cancels that request. The frame
 * goes out only while the activity is still connected and the captured client is still its current
 * socket, so a task queued for an old connection does nothing.
 */
package app.remote;

import com.daldalia.airmirror.ControllerActivity;

public final class ControlRequestTask
    implements Runnable {
    public final int mode;

    public final ControllerActivity activity;
    public final WebSocketClient client;

    public ControlRequestTask(ControllerActivity activity, WebSocketClient client, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.client = client;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ControllerActivity controllerActivity = this.activity;
                WebSocketClient state = this.client;
                if (!controllerActivity.connected || controllerActivity.socket != state) {
                    return;
                }
                state.sendText("{\"type\":\"request_control\"}");
                return;
            }
        }
        // Every mode other than 0 reaches this branch.
        ControllerActivity controllerActivity = this.activity;
        WebSocketClient state = this.client;
        if (!controllerActivity.connected || controllerActivity.socket != state) return;
        state.sendText("{\"type\":\"cancel_control_request\"}");
    }
}
