/*
 * Shows a drawable scaled to fit and outlines given rectangles on it with rounded red strokes,
 * keeping each outline aligned with the image as it is scaled.
 */
package app.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

// 带点击位置标注的截图视图
public final class FrameOverlayView extends ImageView {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF boxRect = new RectF();
    public final int[][] boxes;

    public FrameOverlayView(Context context, int drawableResId, int[][] coordinates, String description) {
        super(context);
        // Each entry holds left, top, right, bottom in the drawable's own pixel coordinates and
        // needs at least four values.
        this.boxes = coordinates;
        setImageResource(drawableResId);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
        setContentDescription(description + "，真实系统截图，红框为点击位置");
        strokePaint.setColor(0xFFEF3434);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(UiHelper.dpToPx(context, 2));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        canvas.save();
        // The image matrix excludes padding, so the canvas is shifted first; the matrix then maps
        // each box to view pixels, e.g. at half scale with no centring offset a box spanning x 100
        // to 300 is drawn from 50 to 150.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        for (int[] coords : boxes) {
            boxRect.set(coords[0], coords[1], coords[2], coords[3]);
            getImageMatrix().mapRect(boxRect);
            canvas.drawRoundRect(boxRect, UiHelper.dpToPx(getContext(), 3), UiHelper.dpToPx(getContext(), 3), strokePaint);
        }
        canvas.restore();
    }
}
