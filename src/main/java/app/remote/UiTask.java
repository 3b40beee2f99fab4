/*
 * Main-thread runnable; any nonzero mode refreshes the status of the activity Logger currently
 * holds.
 */
package app.remote;

import com.daldalia.airmirror.MainActivity;

import java.util.ArrayList;

public final class UiTask implements Runnable {
    public final int mode;

    public UiTask(int id) {
        this.mode = id;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // 只访问日志列表。
                ArrayList<String> lines = Logger.logLines;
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
