/*
 * Applies a new remote video size on the UI thread. It stores the size on the activity, picks the
 * orientation, refreshes the video layout and shows the mode and size in the status text.
 */
package app.remote;

import android.content.pm.ActivityInfo;

import com.daldalia.airmirror.ControllerActivity;

public final class ResolutionUpdateTask
    implements Runnable {
    public final ControllerActivity activity;
    public final int width;
    public final int height;

    public ResolutionUpdateTask(ControllerActivity controllerActivity, int n, int n2) {
        this.activity = controllerActivity;
        this.width = n;
        this.height = n2;
    }

    @Override
    public final void run() {
        ControllerActivity controllerActivity = this.activity;
        if (controllerActivity.isFinishing()) {
            return;
        }
        int width = this.width;
        int height = this.height;
        // Non-positive sizes are ignored, which leaves the previous size and layout in place.
        if (width <= 0 || height <= 0) {
            return;
        }
        controllerActivity.videoWidth = width;
        controllerActivity.videoHeight = height;
        // landscape for wide video, portrait otherwise
        int orientation = width > height ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (controllerActivity.getRequestedOrientation() != orientation) {
            controllerActivity.setRequestedOrientation(orientation);
        }
        controllerActivity.updateVideoLayout();
        // Reads as the mode label, a middle dot and the size, for example "… · 1920 × 1080". A
        // square 1080 × 1080 video took the portrait branch above.
        controllerActivity.statusText.setText(new StringBuilder(controllerActivity.mirrorOnly ? "屏幕镜像" : "远程控制").append(" \u00b7 ").append(width).append(" \u00d7 ").append(height).toString());
    }
}
