/*
 * Handles a tap on one controller button, using the mode it was built with: 0 connects, 1 asks to
 * exit, and 2 to 4 send two-byte commands whose second byte is 0, 1 or 2. Any other mode starts a
 * control request.
 */
package app.remote;

import android.view.View;

import com.daldalia.airmirror.ControllerActivity;

public final class ControllerClickListener
    implements View.OnClickListener {
    public final int mode;

    public final ControllerActivity activity;

    public ControllerClickListener(ControllerActivity controllerActivity, int n) {
        this.mode = n;
        this.activity = controllerActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                this.activity.connect();
                return;
            }
            case 1: {
                this.activity.showExitDialog();
                return;
            }
            case 2: {
                this.activity.sendBytes(new byte[]{2, 0});
                return;
            }
            case 3: {
                this.activity.sendBytes(new byte[]{2, 1});
                return;
            }
            case 4: {
                this.activity.sendBytes(new byte[]{2, 2});
                return;
            }
        }
        ControllerActivity controllerActivity = this.activity;
        WebSocketClient socket = controllerActivity.socket;
        // A request starts only when connected in mirror-only mode, with no request pending and a
        // live socket. The pending flag is set before the dialog shows, so a second tap is
        // ignored. The send is handed to the executor, which keeps the network write off the UI
        // thread.
        if (!controllerActivity.connected || !controllerActivity.mirrorOnly || controllerActivity.requestPending || socket == null) return;
        controllerActivity.requestPending = true;
        controllerActivity.cancelSent = false;
        controllerActivity.updateControlButtons();
        controllerActivity.getErrorDialog().show("等待对方同意中", new DialogCallback(controllerActivity, 1));
        controllerActivity.executor.execute(new ControlRequestTask(controllerActivity, socket, 0));
    }
}
