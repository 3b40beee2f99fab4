package app.remote;

import android.view.View;

import com.daldalia.airmirror.MainActivity;

/**
 * Opens main tab index: mode 0 is a tap on the bottom tab bar, mode 1 the login page's back
 * action (index is the tab the login page was opened from). The view may be null for the back key.
 */
public final class IndexClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final int mode;

    public IndexClickListener(MainActivity activity, int index, int mode) {
        this.activity = activity;
        this.index = index;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        activity.showMainPage(index);
    }
}
