/*
 * Bundles a MainActivity with a TextView in one immutable holder, so both can be passed on
 * together as a single value.
 */
package app.remote;

import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

public final class ActivityTextHolder {
    public final MainActivity activity;
    public final TextView textView;

    public ActivityTextHolder(MainActivity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }
}
