/*
 * Manages incoming connection requests that wait for local consent while a projection service
 * runs. Requests are kept by id, and one confirm dialog shows at a time. That dialog is placed in
 * MainActivity when one is active, otherwise in an overlay window from the accessibility service,
 * otherwise a notification is posted instead. Decisions are serialized on a single-thread
 * executor. After every change, TargetRunnable mode 0 is posted to the main handler. Once close()
 * sets closed, sendDecision does nothing and showRequestDialog returns at once.
 */
package app.remote;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalia.airmirror.ControlAccessibilityService;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;
import com.daldalia.remotelink.R;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureSession {
    /**
     * Static and volatile, so other threads see it; true only between a successful show() and
     * close() or a failed show().
     */
    public static volatile boolean dialogShowing;
    public static volatile boolean overlayShowing;
    public final SharedPreferences trustedPrefs;
    /**
     * One thread, so decision messages go out in the order they were decided; close() stops it
     * with shutdownNow.
     */
    public final ExecutorService executor;
    public final Handler mainHandler;
    /**
     * Request id to request JSON; insertion order makes the first value the oldest request, which
     * is the one shown next.
     */
    public final LinkedHashMap pendingRequests;
    /**
     * Request id to trust key, filled only when the user chose to trust; cleared per request by
     * removeRequest.
     */
    public final LinkedHashMap trustKeys;
    public final ProjectionService service;
    public final ProjectionMessageConsumer store;
    public boolean closed;
    public AlertDialog dialog;
    /**
     * Id of the request the open dialog belongs to, so only a decision or removal for that id
     * dismisses it.
     */
    public String pendingRequestId;
    public TextView overlayView;
    public WindowManager windowManager;

    public CaptureSession(ProjectionService service, ProjectionMessageConsumer consumer) {
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        pendingRequests = new LinkedHashMap();
        trustKeys = new LinkedHashMap();
        this.service = service;
        store = consumer;
        trustedPrefs = service.getSharedPreferences("local_trusted_controllers", 0);
    }

    public final void removeOverlay() {
        if (overlayView != null) {
            try {
                // removeView throws when the view is no longer attached; the fields are cleared
                // anyway, so repeated calls are harmless.
                windowManager.removeView(overlayView);
            } catch (RuntimeException unused) {
            }
            overlayView = null;
            windowManager = null;
        }
    }

    public final void close() {
        // Set first so a decision arriving during shutdown returns early instead of using the
        // stopped executor.
        closed = true;
        pendingRequests.clear();
        trustKeys.clear();
        // Drops every queued TargetRunnable, including the delayed one posted by showOverlay,
        // before the overlay is removed directly.
        mainHandler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        dialogShowing = false;
        removeOverlay();
        // Id 12 is the same id showNotification posts under.
        service.getSystemService(NotificationManager.class).cancel(12);
        executor.shutdownNow();
    }

    public final void sendDecision(String requestId, boolean allow, boolean trust, String trustKey) {
        if (closed) {
            return;
        }
        // The request leaves the queue before the message is sent, so the next dialog cannot show
        // it again.
        pendingRequests.remove(requestId);
        if (trust) {
            trustKeys.put(requestId, trustKey);
        }
        try {
            // For requestId r1 and allow true, the sent text is
            // {"type":"connection_decision","requestId":"r1","allow":true}; the trust choice is
            // kept only locally in trustKeys.
            executor.execute(new UiEventTask(this, new JSONObject().put("type", "connection_decision").put("requestId", requestId).put("allow", allow).toString(), 6));
        } catch (JSONException unused) {
        }
        if (requestId.equals(pendingRequestId) && dialog != null) {
            dialog.dismiss();
        }
        mainHandler.post(new TargetRunnable(this, 0));
    }

    public final void showNotification() {
        NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not duplicate it, so calling this on every
        // fallback is fine.
        notificationManager.createNotificationChannel(new NotificationChannel("connection_requests", "远程连接确认", 4));
        // Tapping opens MainActivity, where showRequestDialog can then attach the dialog to that
        // activity.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 12, new Intent(service, MainActivity.class), 201326592);
        Notification.Builder builder = new Notification.Builder(service, "connection_requests").setSmallIcon(service.getApplicationInfo().icon).setContentTitle("\u65b0\u8bbe\u5907\u8bf7\u6c42\u8fde\u63a5").setContentText("\u70b9\u51fb\u6253\u5f00\u9065\u5e94\uff0c\u786e\u8ba4\u662f\u5426\u4fe1\u4efb\u5e76\u8fde\u63a5\u3002").setContentIntent(contentIntent).setAutoCancel(true);
        notificationManager.notify(12, builder.build());
    }

    public final void updateDialog(boolean dismissActivityDialog) {
        // Dismisses when dismissActivityDialog is set and an activity owns the dialog, or when the
        // dialog has no owner and the accessibility service is gone.
        if (dialog != null && ((dismissActivityDialog && dialog.getOwnerActivity() != null) || (dialog.getOwnerActivity() == null && ConnectionUtils.accessibilityService == null))) {
            dialog.dismiss();
        }
        // Posted whether or not anything was dismissed.
        mainHandler.post(new TargetRunnable(this, 0));
    }

    public final void removeRequest(String requestId) {
        pendingRequests.remove(requestId);
        // The trust key is dropped as well, so a removed request leaves no entry in either map.
        trustKeys.remove(requestId);
        if (requestId.equals(pendingRequestId) && dialog != null) {
            dialog.dismiss();
        }
        // The notification stays while other requests are still waiting.
        if (pendingRequests.isEmpty()) {
            service.getSystemService(NotificationManager.class).cancel(12);
        }
        mainHandler.post(new TargetRunnable(this, 0));
    }

    public final void showOverlay(boolean mirrorOnly) {
        String message;
        if (mirrorOnly) {
            message = "\u5c4f\u5e55\u5171\u4eab\u5df2\u8fde\u63a5";
        } else {
            message = "\u5f53\u524d\u624b\u673a\u6b63\u5728\u88ab\u8fdc\u7a0b\u64cd\u63a7,\u8bf7\u52ff\u64cd\u4f5c\u624b\u673a!";
        }
        // Keeps at most one overlay; a second call replaces the first.
        removeOverlay();
        Context context = ConnectionUtils.accessibilityService;
        if (context != null) {
            TextView textView = new TextView(context);
            textView.setText(message);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(14.0f);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(UiHelper.dpToPx(context, 18), UiHelper.dpToPx(context, 12), UiHelper.dpToPx(context, 18), UiHelper.dpToPx(context, 12));
            textView.setBackground(UiHelper.roundedBackground(context, -299485880, 12));
            WindowManager windowManager = context.getSystemService(WindowManager.class);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-2, -2, 2032, 24, -3);
            layoutParams.gravity = Gravity.CENTER;
            // Width is the smaller of 300dp and the screen width minus 32dp. If dpToPx gives 900
            // and 96 pixels on a 1080-pixel-wide screen, the width is min(900, 984) = 900.
            layoutParams.width = Math.min(UiHelper.dpToPx(context, 300), context.getResources().getDisplayMetrics().widthPixels - UiHelper.dpToPx(context, 32));
            try {
                windowManager.addView(textView, layoutParams);
                this.windowManager = windowManager;
                overlayView = textView;
                // Scheduled only after addView succeeds; close() cancels it with
                // removeCallbacksAndMessages.
                mainHandler.postDelayed(new TargetRunnable(this, 1), 3000L);
                Logger.log("\u8fdc\u7a0b\u8fde\u63a5\u5df2\u786e\u8ba4\uff0c\u663e\u793a\u5c45\u4e2d\u64cd\u4f5c\u63d0\u9192");
                return;
            } catch (RuntimeException unused) {
            }
        }
        // Reached when there is no accessibility service or addView threw.
        Toast toast = Toast.makeText(service, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public final void showRequestDialog() {
        // One dialog at a time; with nothing pending or after close there is nothing to show.
        if (closed || dialog != null || pendingRequests.isEmpty()) {
            return;
        }
        JSONObject request = (JSONObject) pendingRequests.values().iterator().next();
        MainActivity mainActivity = Logger.activeActivity;
        ControlAccessibilityService controlAccessibilityService = ConnectionUtils.accessibilityService;
        // The overlay path is used only when no activity is active but the accessibility service
        // exists.
        boolean useOverlay = mainActivity == null && controlAccessibilityService != null;
        if (mainActivity == null && !useOverlay) {
            showNotification();
            return;
        }
        service.getSystemService(NotificationManager.class).cancel(12);
        ContextThemeWrapper themedContext;
        if (mainActivity != null) {
            themedContext = mainActivity;
        } else {
            themedContext = new ContextThemeWrapper(controlAccessibilityService, R.style.AppThemeTarget);
        }
        // optString returns an empty string when a key is absent, so a request without an id still
        // builds a dialog.
        String requestId = request.optString("requestId");
        String trustKey = request.optString("trustKey");
        AlertDialog confirmDialog = new DialogBuilder(themedContext).setTitle("\u662f\u5426\u4fe1\u4efb\u6b64\u8bbe\u5907\uff1f").setMessage("\u300c" + request.optString("name", "\u4e3b\u63a7\u624b\u673a") + "\u300d\u8bf7\u6c42\u8fde\u63a5\u5f53\u524d\u624b\u673a\u3002\n\n\u4fe1\u4efb\u540e\uff0c\u8be5\u8bbe\u5907\u4e0b\u6b21\u4f7f\u7528\u6388\u6743\u7801\u8fde\u63a5\u65f6\u65e0\u9700\u518d\u6b21\u786e\u8ba4\u3002\u4fe1\u4efb\u4ec5\u4fdd\u5b58\u5728\u5f53\u524d\u624b\u673a\u3002").setPositiveButton("\u4fe1\u4efb\u5e76\u8fde\u63a5", new ConfirmClickListener(this, requestId, trustKey, 0)).setNeutralButton("\u4ec5\u6b64\u6b21\u8fde\u63a5", new ConfirmClickListener(this, requestId, trustKey, 1)).setNegativeButton("\u62d2\u7edd", new ConfirmClickListener(this, requestId, trustKey, 2)).create();
        // Outside taps cannot dismiss the dialog; back-key cancels go to CancelCallback with the
        // same id and key.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setOnCancelListener(new CancelCallback(this, requestId, trustKey));
        if (mainActivity != null) {
            // updateDialog tells an activity dialog from an overlay dialog by whether an owner
            // activity is set.
            confirmDialog.setOwnerActivity(mainActivity);
        }
        confirmDialog.setOnDismissListener(new ConfirmDialogDismissListener(this, confirmDialog, 1));
        if (useOverlay) {
            confirmDialog.getWindow().setType(2032);
        }
        try {
            // Assigned before show() so listeners fired during showing see the current request.
            dialog = confirmDialog;
            pendingRequestId = requestId;
            dialogShowing = true;
            confirmDialog.show();
            Logger.log("\u6536\u5230\u6388\u6743\u7801\u8fde\u63a5\u8bf7\u6c42\uff0c\u7b49\u5f85\u672c\u673a\u786e\u8ba4");
        } catch (RuntimeException unused) {
            // The request stays in pendingRequests, so it can be shown again after the user opens
            // the app from the notification.
            dialog = null;
            pendingRequestId = null;
            dialogShowing = false;
            showNotification();
            Logger.log("\u786e\u8ba4\u5f39\u7a97\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u4ece\u901a\u77e5\u8fdb\u5165\u9065\u5e94\u786e\u8ba4");
        }
    }
}
