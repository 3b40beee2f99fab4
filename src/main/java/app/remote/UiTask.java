/*
 * Main-thread runnable; any nonzero mode refreshes the status of the activity Logger currently
 * holds.
 */
package app.remote;

import com.daldalia.airmirror.MainActivity;

public final class UiTask implements Runnable {
    public final int mode;

    public UiTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                return;
            default:
                // The volatile field is read once, so the null check and the call use the same
                // activity.
                MainActivity activity = Logger.activeActivity;
                if (activity != null) {
                    activity.refreshStatus();
                }
        }
    }
}
