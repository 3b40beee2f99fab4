/*
 * Packages one deferred UI or service action as a Runnable. The mode chosen at construction picks
 * a branch, which casts target and payload to the types that branch expects, so a mismatched pair
 * fails with ClassCastException when run. Branches update account, pairing, controller and main
 * screens, inject text through the accessibility service, dispatch presence messages, and route
 * relay signaling events. Mode 11 fans a command out by posting new instances in modes 5 and 7 to
 * other handlers, so one JSON payload can reach both presence handling and the capture session.
 * Any mode outside 0–11 runs the session-expiry branch.
 */
package app.remote;

import android.content.Context;
import android.widget.TextView;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.ControlAccessibilityService;
import com.daldalia.airmirror.ControllerActivity;
import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;

import org.json.JSONObject;

/** Runs one of several callbacks, selected by mode, on the given target and payload. */
public final class UiEventTask implements Runnable {
    /**
     * Selects the branch in run: values 0 to 11 are named cases, and every other value falls to
     * the default session-expiry branch.
     */
    public final int mode;
    public final Object target;
    public final Object payload;

    public UiEventTask(Object target, Object payload, int mode) {
        this.mode = mode; this.target = target; this.payload = payload;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                AccountManagementActivity a = (AccountManagementActivity) target;
        JSONObject data = (JSONObject) this.payload;
                // The destroyed check drops results that arrive after the screen is torn down;
                // otherwise the challenge is stored in the activity's code field and the email
                // from the same payload is shown.
                if (!a.destroyed) { a.code = data.optString("challenge"); a.showStatus("验证邮件已发送到 " + data.optString("email") + "。\n请在 10 分钟内核对设备信息并确认。确认后本页进入管理。", false); }
                break;
            }
            case 1: {
                AccountManagementActivity a = (AccountManagementActivity) target;
        Exception error = (Exception) this.payload;
                        if (!a.destroyed) {
                        // A RequestException ends the session; any other error is shown as
                        // text.
                        if (error instanceof RequestException) a.onSessionExpired();
                        else a.showStatus(NetworkUtils.describeError(a, error), true);
                        }
                        break;
            }
            case 2: {
                PairingTask p = (PairingTask) target;
        JSONObject latestStatus = (JSONObject) this.payload;
        // optBoolean yields false when approved is absent, so a missing field leaves the status
        // unchanged.
        boolean approved = latestStatus.optBoolean("approved");
                        // The status is cleared only while active, not discarded, and approved.
                        if (p.active && !p.discarded && approved) p.showStatus("", true);
                break;
            }
            case 3: { // Set the text of the focused input node
            ControlAccessibilityService cas = (ControlAccessibilityService) target;
            String text = (String) payload;
            // Nothing is injected when the service reports it cannot inject or there is no active
            // window root.
            if (!cas.canInject()) break;
        android.view.accessibility.AccessibilityNodeInfo root = cas.getRootInActiveWindow();
        if (root == null) break;
        android.view.accessibility.AccessibilityNodeInfo node = ControlAccessibilityService.findFocusedNode(root);
        // Falls back to the window's input-focus node when the service's own search finds none;
        // with neither, the text is dropped.
        if (node == null) node = root.findFocus(android.view.accessibility.AccessibilityNodeInfo.FOCUS_INPUT);
        if (node == null) break;
        android.os.Bundle arguments = new android.os.Bundle();
        arguments.putCharSequence(android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        // ACTION_SET_TEXT replaces the node's whole content with the payload rather than
        // appending; the boolean result is not checked.
        node.performAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
            break;
            }
            case 4: {
                ControllerActivity c = (ControllerActivity) target;
        String message = (String) this.payload;
                c.resetWithMessage("画面解码失败：" + message);
                break;
            }
            case 5: {
            DevicePresenceService.handleMessage((Context) target, (JSONObject) payload);
            break;
            }
            case 6: {
            CaptureSession session = (CaptureSession) target;
            // Hands the string to the session's store consumer as is.
            session.store.accept((String) payload);
            break;
            }
            case 7: { // Handle a signaling event
                CaptureSession session = (CaptureSession) target;
                // Events reaching a closed session are ignored.
                if (session.closed) break;
                JSONObject event = (JSONObject) this.payload;
                String id = event.optString("requestId"), type = event.optString("type");
                if ("connection_request".equals(type)) {
                    String trustKey = event.optString("trustKey");
                    // The request id must be exactly 32 letters, digits, underscores or hyphens
                    // and the trust key exactly 64 lowercase hex digits; a request failing either
                    // check is silently ignored.
                    if (id.matches("[a-zA-Z0-9_-]{32}") && trustKey.matches("[a-f0-9]{64}")) {
                        // A trust key already stored as true is accepted without prompting;
                        // otherwise the event is queued under its request id and the dialog is
                        // shown.
                        if (session.trustedPrefs.getBoolean(trustKey, false)) session.sendDecision(id, true, false, trustKey); else { session.pendingRequests.put(id, event); session.showRequestDialog(); }
                    }
                } else if ("connection_started".equals(type)) {
                    // The key recorded for this request id is removed either way, but persisted as
                    // trusted only when the started event carries the same key.
                    String trustKey = (String) session.trustKeys.remove(id);
                    if (trustKey != null && trustKey.equals(event.optString("trustKey"))) session.trustedPrefs.edit().putBoolean(trustKey, true).apply();
                    // The overlay flag is true only when the event's mode is mirror.
                    session.removeRequest(id); session.showOverlay("mirror".equals(event.optString("mode")));
                } else if ("control_enabled".equals(type)) session.showOverlay(false);
                else if ("connection_cancelled".equals(type) || "connection_ended".equals(type)) session.removeRequest(id);
                break;
            }
            case 8: {
            MainActivity a = (MainActivity) target;
        PullToRefreshView refreshView = (PullToRefreshView) payload;
                // refreshView may be null.
                a.devicesLoading = false; if (refreshView != null) refreshView.setRefreshing(false); break;
            }
            case 9: {
                String server = (String) target;
                String token = (String) payload;
                try {
                    // Logout is best-effort: any failure is swallowed and nothing is reported.
                    NetworkUtils.postJson(server, "/api/logout", token, new JSONObject(), "");
                } catch (Exception ignored) { }
                break;
            }
            case 10: {
                final MainActivity a = (MainActivity) target; final TextView statusView = (TextView) payload;
                    a.cancelPendingAuth(); a.getDialogHelper().showMessage("申请已取消");
                    a.setStatusText(statusView, "申请已取消", false); break;
            }
            case 11: {
                RemoteCommandHandler h = (RemoteCommandHandler) target;
            JSONObject payload = (JSONObject) this.payload;
            // Commands are ignored while projection is not running.
            if (!ProjectionService.running) break;
                if ("toast".equals(payload.optString("type"))) ToastHelper.showFromJson(h.service, payload);
                else {
                    // These two types are forwarded as mode 5 to the presence handler's main
                    // handler and still continue through the count and signaling handling below.
                    if ("permission_required".equals(payload.optString("type")) || "permission_request_ended".equals(payload.optString("type"))) DevicePresenceService.mainHandler.post(new UiEventTask(h.service.getApplicationContext(), payload, 5));
                    if (payload.has("count")) {
                        // Negative counts clamp to 0, e.g. -3 becomes 0 and releases everything;
                        // any positive count calls acquire once per message.
                        h.service.viewerCount = Math.max(0, payload.optInt("count"));
                        if (h.service.viewerCount > 0) h.service.notifier.acquire(); else h.service.notifier.releaseAll();
                    }
                    CaptureSession link = h.service.signalingLink;
                    // Copied to a local so the null check and the post use the same session.
                    if (link != null) link.mainHandler.post(new UiEventTask(link, payload, 7));
                }
                }
                break;
            default: {
                RemoteCommandHandler h = (RemoteCommandHandler) target;
            DeviceSession session = (DeviceSession) this.payload;
                // The session is cleared before the mirror is stopped.
                session.clearSession();
                Logger.log("登录会话已失效，共享已停止");
                h.service.stopMirror();
                break;
            }
        }
    }
}
