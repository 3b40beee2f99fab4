package app.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.daldalia.remotelink.R;

/**
 * A ScrollView that can be pulled down while at the top. The pull draws a growing arc above the
 * content; releasing past 64 dp runs refreshListener, which calls setRefreshing(true) when it
 * starts a refresh. setRefreshing(false) hands the reset to DeferredAction kind 4.
 */
public final class PullToRefreshView extends ScrollView {
    public Runnable refreshListener;
    public boolean refreshing;
    public float pullDistance;
    public boolean pulling;
    public float downY;
    public final int touchSlop;
    public final int triggerDistance;
    public final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();

    public PullToRefreshView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = UiHelper.dpToPx(context, 64);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setStrokeWidth(UiHelper.dpToPx(context, 3));
        indicatorPaint.setColor(UiHelper.resolveThemeColor(context, R.attr.familyPrimary));
    }

    public final void setRefreshing(boolean refreshing) {
        if (!refreshing) {
            post(new DeferredAction(this, 4));
            return;
        }
        this.refreshing = true;
        pullDistance = triggerDistance;
        invalidate();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // A downward drag from the top is taken from the children even when the content is too
        // short to scroll, where ScrollView itself would not intercept.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulling = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
                && getScrollY() == 0 && event.getY() - downY > touchSlop) {
            pulling = true;
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing && getScrollY() == 0 && (pulling || event.getY() - downY > touchSlop)) {
                    pulling = true;
                    // The indicator follows half the finger travel, up to twice the trigger.
                    pullDistance = Math.max(0, Math.min((event.getY() - downY) / 2, triggerDistance * 2));
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && pullDistance >= triggerDistance && refreshListener != null)
                        refreshListener.run();
                    // A release that started no refresh lets the indicator go.
                    if (!refreshing) {
                        pullDistance = 0;
                        invalidate();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pullDistance <= 0 && !refreshing)
            return;
        float radius = UiHelper.dpToPx(getContext(), 12);
        float centerX = getWidth() / 2f;
        float centerY = getScrollY() + Math.max(radius * 2, Math.min(pullDistance, triggerDistance));
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        float sweep = refreshing ? 270 : 300 * Math.min(1f, pullDistance / triggerDistance);
        canvas.drawArc(arcBounds, 270, sweep, false, indicatorPaint);
    }
}
