/*
 * Recomputes paddings on every insets pass so contentView clears the top inset and the container's
 * bottom clears either the keyboard or the bottom safe area. contentView grows by the top inset,
 * the container takes the side insets, and a trailing LinearLayout child takes the bottom inset
 * itself. The two arrays are mutable holders shared across calls.
 */
package app.remote;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;

// 处理输入法弹出和收起，并按系统栏 Insets 调整顶部视图和底部内容的 padding。
public final class ImeInsetsListener implements View.OnApplyWindowInsetsListener {
    public final Activity activity;
    public final View contentView;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    public final int baseHeight;
    public final LinearLayout container;
    /**
     * Slot 0 remembers which trailing child had its padding saved; savedChildPadding holds that
     * child's original left, top, right and bottom padding.
     */
    public final View[] savedChildViews;
    public final int[] savedChildPadding;

    public ImeInsetsListener(Activity activity,
                      View contentView,
                      int paddingLeft,
                      int paddingTop,
                      int paddingRight,
                      int paddingBottom,
                      int baseHeight,
                      LinearLayout container,
                      View[] savedChildViews,
                      int[] savedChildPadding) {
        this.activity = activity;
        this.contentView = contentView;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.baseHeight = baseHeight;
        this.container = container;
        this.savedChildViews = savedChildViews;
        this.savedChildPadding = savedChildPadding;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int[] safeInsets = NetworkUtils.getSafeInsets(insets);
        // Before API 30 there is no IME inset type, so the safe bottom stands in and the keyboard
        // counts as shown only above 100dp; from 30 on it must also exceed the safe bottom.
        // Example at density 2: the threshold is 200px, so an 800px keyboard is visible and a 48px
        // navigation area is not.
        int imeBottom = Build.VERSION.SDK_INT >= 30
                ? insets.getInsets(WindowInsets.Type.ime()).bottom : safeInsets[3];
        boolean imeVisible = Build.VERSION.SDK_INT >= 30
                ? imeBottom > Math.max(safeInsets[3], UiHelper.dpToPx(activity, 100))
                : imeBottom > UiHelper.dpToPx(activity, 100);
        contentView.setPadding(paddingLeft, paddingTop + safeInsets[1], paddingRight, paddingBottom);
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        int targetHeight = baseHeight + safeInsets[1];
        // Layout params change only when the height differs, avoiding a relayout on every pass;
        // contentView must already have params.
        if (params.height != targetHeight) {
            params.height = targetHeight;
            contentView.setLayoutParams(params);
        }
        View lastChild = container.getChildAt(container.getChildCount() - 1);
        boolean scrolling = lastChild != contentView && lastChild instanceof LinearLayout;
        if (scrolling) {
            // Original padding is captured once per child, so repeated passes add the inset to the
            // saved value instead of stacking it.
            if (savedChildViews[0] != lastChild) {
                savedChildViews[0] = lastChild;
                savedChildPadding[0] = lastChild.getPaddingLeft();
                savedChildPadding[1] = lastChild.getPaddingTop();
                savedChildPadding[2] = lastChild.getPaddingRight();
                savedChildPadding[3] = lastChild.getPaddingBottom();
            }
            lastChild.setPadding(savedChildPadding[0], savedChildPadding[1], savedChildPadding[2],
                    savedChildPadding[3] + (imeVisible ? 0 : safeInsets[3]));
        }
        // Bottom padding is the keyboard height while it is shown; otherwise 0 when the trailing
        // child already carries the inset, else the safe bottom.
        container.setPadding(safeInsets[0], 0, safeInsets[2],
                imeVisible ? imeBottom : (scrolling ? 0 : safeInsets[3]));
        return insets;
    }
}
