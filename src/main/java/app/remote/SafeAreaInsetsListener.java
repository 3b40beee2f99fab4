/*
 * Keeps the view's padding in step with the safe area and reruns layoutTask after each change.
 */
package app.remote;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

// 将系统安全区作为左、上、右 padding，底部只避让刘海区域。
public final class SafeAreaInsetsListener implements View.OnApplyWindowInsetsListener {
    public final View view;
    public final ControllerTask layoutTask;

    public SafeAreaInsetsListener(View view, ControllerTask layoutTask) {
        this.view = view;
        this.layoutTask = layoutTask;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View insetView, WindowInsets insets) {
        int[] safeInsets = NetworkUtils.getSafeInsets(insets);
        // Cutout insets exist only from API 28, and the cutout is null on screens without one, so
        // the bottom falls back to 0.
        int bottomCutout = Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null
                ? insets.getDisplayCutout().getSafeInsetBottom() : 0;
        // Posting only on a real change keeps repeated identical inset passes from rerunning
        // layoutTask.
        if (view.getPaddingLeft() != safeInsets[0] || view.getPaddingTop() != safeInsets[1]
                || view.getPaddingRight() != safeInsets[2]
                || view.getPaddingBottom() != bottomCutout) {
            view.setPadding(safeInsets[0], safeInsets[1], safeInsets[2], bottomCutout);
            view.post(layoutTask);
        }
        return insets;
    }
}
