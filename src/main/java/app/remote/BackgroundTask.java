/*
 * Runnable whose mode decides what target, first and second hold. Most modes run on the main
 * thread to apply a finished request to an activity, and they drop stale results by comparing the
 * code or session token captured when the request began. Mode 5 sends a permission decision over
 * the first connected socket. Mode 7 performs the device request itself and posts its
 * outcome back as other tasks, with mode 3 for failures. Mode 8 checks activation for MainActivity
 * and any other mode closes a WebSocketClient socket.
 */
package app.remote;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.ControllerActivity;
import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object first;
    public final Object second;
    public final boolean flag;

    /**
     * In activity-based modes, target is the screen and first and second carry the mode's payload,
     * usually a request key and a result or exception.
     */
    public BackgroundTask(Activity target, Object first, Object second, int mode) {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
        this.flag = false;
    }

    /**
     * Mode 5 only: target holds the decision mode string rather than an activity, and second holds
     * the fallback socket.
     */
    public BackgroundTask(String requestId, String decisionMode, WebSocketClient webSocketClient) {
        this.mode = 5;
        this.first = requestId;
        this.target = decisionMode;
        this.second = webSocketClient;
        this.flag = false;
    }

    /**
     * Modes 8 and 9: target is the MainActivity or the WebSocketClient, and flag asks for an
     * activation request (8) or a close frame (9).
     */
    public BackgroundTask(Object owner, boolean flag, Object first, Object second, int mode) {
        this.mode = mode;
        this.target = owner;
        this.flag = flag;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AccountManagementActivity activity = (AccountManagementActivity) this.target;
                String code = (String) this.first;
                Exception exception = (Exception) this.second;
                // Errors show only while the screen lives, no grant has arrived and the code still
                // matches; a failure for an earlier code is ignored.
                if (!activity.destroyed && activity.token.isEmpty() && code.equals(activity.code)) {
                    activity.showStatus(NetworkUtils.describeError(activity, exception), true);
                }
                return;
            }
            case 1: {
                AccountManagementActivity activity = (AccountManagementActivity) this.target;
                String code = (String) this.first;
                JSONObject response = (JSONObject) this.second;
                // The response is ignored unless approved; the grant and its expiry are stored,
                // and the form gives way to the web view only when the grant is non-empty.
                if (!activity.destroyed && code.equals(activity.code) && response.optBoolean("approved")) {
                    activity.token = response.optString("grant");
                    activity.grantExpiresAt = response.optLong("expiresAt");
                    if (!activity.token.isEmpty()) {
                        // 8 is View.GONE, which hides the form so only the web view shows.
                        activity.formLayout.setVisibility(View.GONE);
                        activity.webView.setVisibility(View.VISIBLE);
                        activity.webView.loadUrl("https://appassets.androidplatform.net/admin/index.html");
                    }
                }
                return;
            }
            case 2: {
                ControllerActivity controllerActivity = (ControllerActivity) this.target;
                WebSocketClient webSocketClient = (WebSocketClient) this.first;
                byte[] frame = (byte[]) this.second;
                // Sends only if the controller is connected and this socket is still the current
                // one, so frames queued for a replaced socket are dropped.
                if (controllerActivity.connected && controllerActivity.socket == webSocketClient && webSocketClient != null && webSocketClient.connected) {
                    try {
                        webSocketClient.sendFrame(2, frame);
                    } catch (IOException exception) {
                        // A send failure becomes a warning to the socket's listener instead of
                        // propagating.
                        webSocketClient.listener.onWarning("中继发送失败: " + exception.getMessage());
                    }
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.target;
                String token = activity.session.getToken();
                // The failure is dropped when the session token has changed since the request.
                if (!((String) this.first).equals(token)) {
                    return;
                }
                Exception failure = (Exception) this.second;
                // A RequestException ends the session; other errors show as status text unless a
                // login, profile or access-code screen is active.
                if (failure instanceof RequestException) {
                    activity.logout();
                    return;
                }
                if (activity.profileMode || activity.accessCodeMode
                        || activity.loginInProgress || activity.loginScreen) {
                    return;
                }
                activity.setStatusText(activity.statusText,
                        NetworkUtils.describeError(activity, failure), true);
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.target;
                String token = activity.session.getToken();
                // The returned name and managed flag are saved only for the session that made the
                // request.
                if (((String) this.first).equals(token)) {
                    JSONObject response = (JSONObject) this.second;
                    activity.setDeviceName(response.optString("name"),
                            response.optBoolean("nameManaged"));
                }
                return;
            }
            case 5: {
                String requestId = (String) this.first;
                String decisionMode = (String) this.target;
                WebSocketClient webSocketClient = (WebSocketClient) this.second;
                // 依次尝试常驻服务、投屏服务和传入的连接发送权限决定。
                DevicePresenceService presenceService = DevicePresenceService.instance;
                if (presenceService != null) {
                    WebSocketClient presenceSocket = presenceService.socket;
                    // Each route returns right after sending, so the decision goes out once; a
                    // JSONException falls through to the next route.
                    if (presenceSocket != null && presenceSocket.connected) {
                        try {
                            presenceService.socket.sendText(new JSONObject()
                                    .put("type", "permission_decision")
                                    .put("requestId", requestId)
                                    .put("mode", decisionMode).toString());
                            return;
                        } catch (JSONException ignored) {
                        }
                    }
                }
                ProjectionService projectionService = ProjectionService.instance;
                // The projection route also needs the service's running flag, not just an
                // instance.
                if (projectionService != null && ProjectionService.running
                        && projectionService.wsClient != null
                        && projectionService.wsClient.connected) {
                    try {
                        projectionService.wsClient.sendText(new JSONObject()
                                .put("type", "permission_decision")
                                .put("requestId", requestId)
                                .put("mode", decisionMode).toString());
                        return;
                    } catch (JSONException ignored) {
                    }
                }
                try {
                    // When no route is connected, the decision is not sent.
                    if (webSocketClient != null && webSocketClient.connected) {
                        webSocketClient.sendText(new JSONObject()
                                .put("type", "permission_decision")
                                .put("requestId", requestId)
                                .put("mode", decisionMode).toString());
                    }
                } catch (JSONException ignored) {
                }
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) this.target;
                // After a launch failure, this clears the pending flag, re-enables the button and
                // shows the error; if a session is still present it restarts the events socket and
                // the presence service.
                activity.pendingLaunch = false;
                ((Button) this.first).setEnabled(true);
                activity.setStatusText(activity.statusText,
                        NetworkUtils.describeError(activity, (Exception) this.second), true);
                if (activity.session.hasSession()) {
                    activity.startEventsSocket();
                    DevicePresenceService.startIfEnabled(activity);
                }
                return;
            }
            case 7: {
                String token = (String) this.first;
                PullToRefreshView refreshView = (PullToRefreshView) this.second;
                MainActivity activity = (MainActivity) this.target;
                Handler mainHandler = activity.mainHandler;
                // All UI work goes through mainHandler posts, so this mode can run on a worker
                // thread.
                try {
                    // A target device upserts its own info, stores a non-empty server-assigned
                    // name and managed flag in prefs, then posts MainActionTask.
                    if (activity.session.isTarget) {
                        JSONObject response = NetworkUtils.postJson(
                                activity.session.getServerUrl(),
                                "/api/devices/upsert",
                                token,
                                activity.buildDeviceInfo(activity.session.getDeviceName()),
                                "");
                        if (!response.optString("name").isEmpty()) {
                            activity.session.prefs.edit()
                                    .putString("device_name", response.optString("name"))
                                    .putBoolean("device_name_managed", response.optBoolean("nameManaged"))
                                    .apply();
                        }
                        mainHandler.post(new MainActionTask(activity, token, 0));
                    } else {
                        // An empty token skips the network and yields an empty device list; a
                        // missing revision becomes -1.
                        JSONObject response = token.isEmpty()
                                ? new JSONObject().put("devices", new JSONArray())
                                : NetworkUtils.postJson(
                                activity.session.getServerUrl(), "/api/devices", token, null, "");
                        JSONArray devices = response.getJSONArray("devices");
                        long revision = response.optLong("revision", -1);
                        mainHandler.post(new StatusUpdateTask(
                                activity, token, revision, devices));
                    }
                } catch (Exception exception) {
                    // Any exception, including a JSONException when devices is absent, goes to
                    // mode 3 with the same token for the stale check.
                    mainHandler.post(new BackgroundTask(activity, token, exception, 3));
                } finally {
                    // Posted from finally so the refresh view is updated after both success and
                    // failure.
                    mainHandler.post(new UiEventTask(activity, refreshView, 8));
                }
                return;
            }
            case 8: {
                TextView statusView = (TextView) first;
                Button actionButton = (Button) second;
                MainActivity activity = (MainActivity) target;
                boolean requestActivation = flag;
                Handler handler = activity.mainHandler;
                try {
                    // The status is always queried first. Only when the device is not activated
                    // and flag is set does a second call request activation, and its reply
                    // replaces body.
                    JSONObject body = NetworkUtils.postJson(activity.session.getServerUrl(), "/api/activation/status", "", activity.session.buildActivationPayload(true), "");
                    if (!body.optBoolean("activated") && requestActivation)
                        body = NetworkUtils.postJson(activity.session.getServerUrl(), "/api/activation/request", "", activity.session.buildActivationPayload(false), "");
                    // Success and failure are both handed to the main handler because they update
                    // views.
                    handler.post(new ActivationStatusUpdater(activity, statusView, body, actionButton));
                } catch (Exception loadError) {
                    handler.post(new ConnectErrorUpdater(activity, statusView, loadError, actionButton));
                }
                return;
            }
            default: {
                WebSocketClient client = (WebSocketClient) target;
                Socket socket = (Socket) first;
                ScheduledFuture<?> timer = (ScheduledFuture<?>) second;
                // When flag is set, a close frame is attempted first, and a failed send is
                // ignored.
                if (flag) {
                    // close frame with status code 1000 (normal closure)
                    try {
                        client.sendFrame(8, new byte[] {(byte) 0x03, (byte) 0xE8});
                    } catch (IOException ignored) {
                    }
                }
                // The socket is closed and the timer is cancelled on every path. cancel(false)
                // does not interrupt a timer task that is already running.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                timer.cancel(false);
            }
        }
    }
}
