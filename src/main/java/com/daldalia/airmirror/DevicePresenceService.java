/*
 * Keeps a presence WebSocket open for a target device that has a session, and routes incoming
 * permission-request messages either to a dialog in the foreground activity or to a high-priority
 * notification. The static pendingRequest and endedRequestIds are shared by handleMessage and
 * notifyPermissionRequest, so a request that has already ended is not shown again. onCreate
 * registers the network monitor, and onStartCommand resets the socket when the token changed
 * before calling connect. onTaskRemoved and onDestroy tear down by setting stopped, bumping
 * generation and closing the socket. Each new socket's parser receives the generation and token it
 * was opened with.
 */
package com.daldalia.airmirror;

import app.remote.DeferredAction;
import app.remote.DeviceAuthenticator;
import app.remote.DeviceSession;
import app.remote.FrameParser;
import app.remote.Logger;
import app.remote.NetworkMonitor;
import app.remote.NetworkChangeHandler;
import app.remote.WebSocketClient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.LinkedHashSet;

import org.json.JSONObject;

public final class DevicePresenceService extends Service {
    // Most recent request ids reported as ended, capped at 20 entries
    public static final LinkedHashSet<String> endedRequestIds = new LinkedHashSet<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static DevicePresenceService instance;
    /**
     * The last request not yet shown in a dialog; cleared when a dialog takes it or a matching end
     * message arrives.
     */
    public static JSONObject pendingRequest;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WebSocketClient socket;
    public DeviceSession settings;
    public NetworkMonitor networkMonitor;
    /**
     * Starts empty, so the first onStartCommand with a non-empty token takes the reset branch.
     */
    public String currentToken = "";
    // Incremented on every (re)connect or teardown so stale callbacks can be ignored
    public int generation;
    /**
     * Blocks connect; set by every teardown path and cleared only in onStartCommand.
     */
    public boolean stopped;

    /**
     * First replays every remembered ended id to the open activity. It then returns without a
     * pending request or session. With an activity open, it consumes the request and shows a
     * dialog. Otherwise it posts a notification that opens MainActivity and leaves pendingRequest
     * set, so a later call can still show the dialog.
     */
    public static void notifyPermissionRequest(Context context) {
        final MainActivity activeActivity = Logger.activeActivity;
        if (activeActivity != null) {
            for (String removedRequestId : endedRequestIds)
                activeActivity.onDeviceRemoved(removedRequestId);
        }
        if (pendingRequest == null || !new DeviceSession(context).hasSession()) return;
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        final MainActivity activity = Logger.activeActivity;
        if (activity != null) {
            final JSONObject requestData = pendingRequest;
            pendingRequest = null;
            // Id 4107 is shared with handleMessage and onDestroy, so this removes a notification
            // posted by an earlier call.
            manager.cancel(4107);
            activity.showPermissionDialog(
                    requestData.optString("name", "主控手机"),
                    requestData.optString("requestId"),
                    requestData.optBoolean("controlOnly"));
            return;
        }
        manager.createNotificationChannel(
                new NotificationChannel("remote_permission_requests", "连接权限提醒", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent intent = PendingIntent.getActivity(
                context, 14, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean controlOnly = pendingRequest.optBoolean("controlOnly");
        Notification notification = new Notification.Builder(context, "remote_permission_requests")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(controlOnly ? "远程控制申请" : "有设备请求连接")
                .setContentText(controlOnly ? "点击打开遥应，确认是否开启远程控制权限。" : "请打开遥应，按提示开启连接所需权限。")
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
        // If posting is refused with a SecurityException, a message asking the user to return to
        // the app is shown instead.
        try {
            manager.notify(4107, notification);
        } catch (SecurityException e) {
            Logger.showMessage("暂不能显示连接提醒，请返回遥应查看");
        }
    }

    /**
     * End messages remember the id, clear a matching pending request, cancel the notification and
     * tell the activity; any other type is treated as a new request.
     */
    public static void handleMessage(Context context, JSONObject data) {
        if ("permission_request_ended".equals(data.optString("type"))) {
            String requestId = data.optString("requestId");
            if (!requestId.isEmpty()) {
                endedRequestIds.add(requestId);
                // LinkedHashSet iterates in insertion order, so with 21 ids the first one added is
                // dropped; re-adding an existing id does not move it.
                while (endedRequestIds.size() > 20) {
                    endedRequestIds.remove(endedRequestIds.iterator().next());
                }
            }
            if (pendingRequest != null && data.optString("requestId").equals(pendingRequest.optString("requestId")))
                pendingRequest = null;
            // Cancelled even when the ended id differs from the pending request's id.
            context.getSystemService(NotificationManager.class).cancel(4107);
            MainActivity activity = Logger.activeActivity;
            if (activity != null)
                activity.onDeviceRemoved(data.optString("requestId"));
        } else {
            String requestId = data.optString("requestId");
            // Empty ids are never stored, so only requests with a non-empty id that already ended
            // are skipped.
            if (endedRequestIds.contains(requestId)) return;
            pendingRequest = data;
            notifyPermissionRequest(context);
        }
    }

    public static void startIfEnabled(Context context) {
        DeviceSession settings = new DeviceSession(context);
        if (settings.isTarget && settings.hasSession())
            context.startService(new Intent(context, DevicePresenceService.class));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        settings = new DeviceSession(this);
        networkMonitor = new NetworkMonitor(this, new NetworkChangeHandler(this, 0));
        networkMonitor.register();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        if (!settings.isTarget || !settings.hasSession()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Same teardown as onTaskRemoved, so the socket for the old token is closed before connect
        // opens one for the new token.
        if (!currentToken.equals(settings.getToken())) {
            stopped = true;
            generation++;
            handler.removeCallbacksAndMessages(null);
            WebSocketClient oldSocket = socket;
            socket = null;
            if (oldSocket != null) {
                oldSocket.close();
            }
            currentToken = settings.getToken();
        }
        // Cleared after any reset so connect is not blocked; a repeated start with the same token
        // reaches connect, which returns early while a socket exists.
        stopped = false;
        connect();
        mainHandler.post(new DeferredAction(getApplicationContext(), 1));
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // stopped is set first so connect cannot open a new socket during teardown; socket is
        // nulled before close.
        stopped = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        WebSocketClient oldSocket = socket;
        socket = null;
        if (oldSocket != null) {
            oldSocket.close();
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy() {
        stopped = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        WebSocketClient oldSocket = socket;
        socket = null;
        if (oldSocket != null) {
            oldSocket.close();
        }
        // pendingRequest is static, so it survives this instance while a session remains.
        if (!settings.hasSession()) pendingRequest = null;
        getSystemService(NotificationManager.class).cancel(4107);
        // Leaves instance alone if a newer service has already replaced it.
        if (instance == this) instance = null;
        if (networkMonitor != null) {
            networkMonitor.unregister();
        }
        super.onDestroy();
    }

    public final void connect() {
        // Does nothing while stopped, while a socket already exists (so repeated starts never open
        // a second one), without a session, when the token changed since currentToken was set, or
        // offline.
        if (stopped || socket != null || !settings.hasSession()
                || !currentToken.equals(settings.getToken())
                || !NetworkMonitor.isNetworkAvailable(this)) return;
        // If generation is 3, this socket's parser gets 4; a later teardown makes it 5, so 4 no
        // longer equals generation.
        final int taskGen = ++generation;
        final String tokenSnapshot = currentToken;
        socket = new WebSocketClient(settings.getServerUrl().replaceFirst("^http", "ws") + "/presence", currentToken,
                new DeviceAuthenticator(this), new FrameParser(this, taskGen, tokenSnapshot, 1));
        socket.connect();
    }

}
