package com.daldalia.airmirror;

import app.remote.CaptureSession;
import app.remote.ConnectionUtils;
import app.remote.Logger;
import app.remote.ProjectionServiceTask;
import app.remote.TargetRunnable;
import app.remote.UiEventTask;
import app.remote.UiTask;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Carries out a controller's commands on this phone while remote control is allowed: taps,
 * swipes, long presses and two-finger gestures (coordinates 0..1 of the screen), the back, home
 * and recents keys, and text for the focused field. Command bytes: kind at 0; for touches the
 * duration in ms as a little-endian int at 4 and the coordinates as little-endian floats from 8;
 * [2, k] a key; [3] + UTF-8 a text.
 */
public final class ControlAccessibilityService extends AccessibilityService {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The focused editable node under root, or null. */
    public static AccessibilityNodeInfo findFocusedNode(AccessibilityNodeInfo root) {
        if (root == null) {
            return null;
        }
        if (root.isFocused() && root.isEditable()) {
            return root;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo found = findFocusedNode(root.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Commands act only while the user allows control, the screen is being shared and no local
     * confirmation dialog is up (the remote side must not answer it).
     */
    public final boolean canInject() {
        return getSharedPreferences("family_session", 0).getBoolean("remote_control_enabled", true)
                && ProjectionService.running && !CaptureSession.dialogShowing;
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        ConnectionUtils.accessibilityService = this;
        Logger.log("远程控制服务已连接");
        ProjectionService.refreshStream();
        // MainActivity may be waiting for the service to finish a control grant.
        Logger.mainHandler.post(new UiTask(1));
        ProjectionService service = ProjectionService.instance;
        if (service != null && service.signalingLink != null) {
            service.mainHandler.post(new TargetRunnable(service.signalingLink, 0));
        }
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public final void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public final void onInterrupt() {
    }

    /** Remote control was switched off: the "being controlled" notice goes at once. */
    public final void stopControl() {
        Logger.log("远程控制已关闭");
        ProjectionService service = ProjectionService.instance;
        if (service != null && service.signalingLink != null) {
            service.mainHandler.post(new TargetRunnable(service.signalingLink, 1));
        }
    }

    /** Runs one controller command; false when it was not carried out. */
    public final boolean execute(byte[] command) {
        if (command.length == 0) {
            return false;
        }
        int kind = command[0];
        if (kind == 3) {
            mainHandler.post(new UiEventTask(this, new String(command, 1, command.length - 1, StandardCharsets.UTF_8), 3));
            return true;
        }
        if (!canInject()) {
            return false;
        }
        if (kind == 2) {
            // Keys 0, 1, 2 are back, home and recents (GLOBAL_ACTION_BACK is 1).
            return command.length == 2 && command[1] >= 0 && command[1] <= 2 && performGlobalAction(command[1] + 1);
        }
        int count = kind == 0 || kind == 5 ? 2 : kind == 1 ? 4 : kind == 6 ? 8 : 0;
        if (count == 0 || command.length < 8 + 4 * count) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        long duration = buffer.getInt(4);
        float[] points = scaledPoints(buffer, count);
        if (points == null) {
            return false;
        }
        GestureDescription.Builder builder = new GestureDescription.Builder();
        switch (kind) {
            case 0:
                builder.addStroke(stroke(points, 0, 0, 50));
                break;
            case 1:
                builder.addStroke(stroke(points, 0, 2, Math.max(60, Math.min(5000, duration))));
                break;
            case 5:
                builder.addStroke(stroke(points, 0, 0, Math.max(500, Math.min(5000, duration))));
                break;
            default:
                // Two fingers: a starts at 0,1 and ends at 4,5; b starts at 2,3 and ends at 6,7.
                long time = Math.max(60, Math.min(5000, duration));
                builder.addStroke(stroke(points, 0, 4, time)).addStroke(stroke(points, 2, 6, time));
        }
        return dispatchGesture(builder.build(), null, null);
    }

    /** Reads count values from byte 8 as x, y pairs of 0..1 and scales them to screen pixels. */
    private float[] scaledPoints(ByteBuffer buffer, int count) {
        DisplayMetrics metrics = new DisplayMetrics();
        getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        float[] points = new float[count];
        for (int i = 0; i < count; i++) {
            float value = buffer.getFloat(8 + 4 * i);
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                return null;
            }
            int size = i % 2 == 0 ? metrics.widthPixels : metrics.heightPixels;
            points[i] = Math.max(0f, Math.min(1f, value)) * (size - 1);
        }
        return points;
    }

    private static GestureDescription.StrokeDescription stroke(float[] points, int from, int to, long duration) {
        Path path = new Path();
        path.moveTo(points[from], points[from + 1]);
        if (to != from) {
            path.lineTo(points[to], points[to + 1]);
        }
        return new GestureDescription.StrokeDescription(path, 0, duration);
    }

    private void disconnect() {
        if (ConnectionUtils.accessibilityService == this) {
            ConnectionUtils.accessibilityService = null;
            ProjectionService service = ProjectionService.instance;
            // A confirmation dialog hosted on this service's overlay has to go with it.
            if (service != null) {
                service.mainHandler.post(new ProjectionServiceTask(service, 0));
            }
            ProjectionService.refreshStream();
            Logger.mainHandler.post(new UiTask(1));
        }
    }
}
