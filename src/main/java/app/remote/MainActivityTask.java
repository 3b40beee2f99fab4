/*
 * Runs one of six main-screen actions on the held MainActivity, picked by the type code given at
 * construction. Each case only calls into the activity's fields and methods.
 */
package app.remote;

import com.daldalia.airmirror.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int type;

    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.type) {
            case 0:
                // Clearing codeLoading before updateButtons lets the button state be recomputed
                // without the loading flag.
                mainActivity.codeLoading = false;
                mainActivity.updateButtons();
                return;
            case 1:
                // Skips when the list is not built yet or a load is already running, so repeated
                // pulls do not stack refreshes.
                if (mainActivity.deviceList != null && !mainActivity.devicesLoading) {
                    mainActivity.swipeRefresh.setRefreshing(true);
                    mainActivity.setStatusText(mainActivity.statusText, "\u6b63\u5728\u5237\u65b0\u2026", false);
                    // Zeroing lastRefreshMs makes the poll loop's elapsed-time check pass at once,
                    // unless refreshDevices stores a new value.
                    mainActivity.lastRefreshMs = 0;
                    mainActivity.refreshDevices();
                    return;
                }
                return;
            case 2:
                mainActivity.refreshStatus();
                return;
            case 3:
                mainActivity.cancelPendingConnect();
                String str = "\u7533\u8bf7\u5df2\u53d6\u6d88";
                // The same string goes to a dialog and to the status line.
                mainActivity.getDialogHelper().showMessage(str);
                mainActivity.setStatusText(mainActivity.statusText, str, false);
                return;
            case 4:
                // Re-requests only while the screen is resumed and the activation page is shown.
                if (mainActivity.resumed && mainActivity.checkingText != null) {
                    mainActivity.checkActivation(false);
                    return;
                }
                return;
            default:
                mainActivity.startEventsSocket();
                return;
        }
    }
}
