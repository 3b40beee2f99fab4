/*
 * Turns touches on the video view into remote input while connected with control allowed.
 * One-finger gestures are classified when the finger lifts, by distance and time since the press.
 * Two-finger gestures record start and end points for both fingers in the activity's shared
 * touchPoints array and go out as one event. Coordinates are divided by the view size, so points
 * inside the view fall in 0..1.
 */
package app.remote;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.daldalia.airmirror.ControllerActivity;

public final class ControllerTouchListener
    implements View.OnTouchListener {
    public final ControllerActivity activity;

    public ControllerTouchListener(ControllerActivity controllerActivity) {
        this.activity = controllerActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        ControllerActivity activity = this.activity;
        if (!activity.connected || activity.mirrorOnly) {
            return true;
        }
        float width = view.getWidth();
        float height = view.getHeight();
        // A view that is not laid out yet has zero size, and dividing by it would give infinite or
        // NaN coordinates.
        if (width <= 0.0f || height <= 0.0f) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activity.lastTouchX = event.getX();
                activity.lastTouchY = event.getY();
                activity.lastTouchTime = SystemClock.uptimeMillis();
                activity.inputLocked = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // touchPoints holds 8 floats: indices 0-3 are the start points x0,y0,x1,y1 and 4-7
                // the end points. Only the first two pointers are read.
                if (event.getPointerCount() >= 2) {
                    activity.inputLocked = true;
                    for (int i = 0; i < 2; i++) {
                        int index = i * 2;
                        activity.touchPoints[index] = event.getX(i) / width;
                        activity.touchPoints[index + 1] = event.getY(i) / height;
                    }
                    // the two-finger gesture ends where it starts until the fingers move
                    System.arraycopy(activity.touchPoints, 0, activity.touchPoints, 4, 4);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
                if (activity.inputLocked && event.getPointerCount() >= 2) {
                    for (int i = 0; i < 2; i++) {
                        int index = i * 2;
                        activity.touchPoints[index + 4] = event.getX(i) / width;
                        activity.touchPoints[index + 5] = event.getY(i) / height;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP: {
                // The time since the press is clamped to 60..5000 ms, so a 30 ms tap counts as 60
                // and an 8 s hold as 5000.
                float duration = Math.max(60L, Math.min(5000L, SystemClock.uptimeMillis() - activity.lastTouchTime));
                // The checks run in order. A two-finger gesture sends type 6. Otherwise, moving
                // more than 10 dp sends a swipe (type 1) from press to lift. A still press of at
                // least 500 ms sends type 5 at the press point, and anything shorter sends type 0
                // at the lift point.
                if (activity.inputLocked) {
                    float[] points = activity.touchPoints;
                    activity.sendTouchEvent(6, points[0], points[1], points[2], points[3], points[4], points[5], points[6], points[7], duration);
                } else if (Math.hypot(event.getX() - activity.lastTouchX, event.getY() - activity.lastTouchY) > UiHelper.dpToPx(activity, 10)) {
                    activity.sendTouchEvent(1, activity.lastTouchX / width, activity.lastTouchY / height, event.getX() / width, event.getY() / height, duration);
                } else if (duration >= 500.0f) {
                    activity.sendTouchEvent(5, activity.lastTouchX / width, activity.lastTouchY / height, duration);
                } else {
                    activity.sendTouchEvent(0, event.getX() / width, event.getY() / height);
                }
                return true;
            }
            default:
                return true;
        }
    }
}
