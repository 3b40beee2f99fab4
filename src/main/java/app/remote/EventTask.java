/*
 * Handles one socket event or failure on the owner's thread, by the type code. Each case first
 * checks that the generation it carries still equals the owner's current value, and that the owner
 * is still alive. A result from a socket that has since been replaced or torn down is therefore
 * ignored. Type 0 routes named account-management events, type 1 handles the presence service's
 * socket ending, and the default reports an access-code request error on the main screen.
 */
package app.remote;

import android.content.Intent;
import android.widget.TextView;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;

import org.json.JSONObject;

public final class EventTask implements Runnable {
    public final Object owner;
    public final int type;

    /**
     * Snapshot of the owner's generation or sequence counter at the time the event was created,
     * compared again in run.
     */
    public final int generation;
    public final Object subject;
    public final Object detail;

    public EventTask(Object owner, int generation, Object subject, Object detail, int type) {
        this.type = type;
        this.owner = owner;
        this.generation = generation;
        this.subject = subject;
        this.detail = detail;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                SocketEventListener socketEventListener = (SocketEventListener) this.owner;
                int i = this.generation;
                String str = (String) this.subject;
                JSONObject jSONObject = (JSONObject) this.detail;
                AccountManagementActivity accountManagementActivity = (AccountManagementActivity) socketEventListener.target;
                // Ignore events from an outdated socket.
                if (i == accountManagementActivity.generation && !accountManagementActivity.destroyed) {
                    // Event names are matched exactly; unknown names are ignored.
                    if (str.equals("toast")) {
                        ToastHelper.showFromJson(accountManagementActivity, jSONObject);
                    } else if (str.equals("session_replaced")) {
                        accountManagementActivity.onSessionExpired();
                    } else if (str.equals("management_authorized")) {
                        AccountManagementActivity.tryVerify(accountManagementActivity);
                    } else if (str.equals("accounts_changed")) {
                        // The admin page is refreshed only while a token is held, because the page
                        // script is reached through evaluateJavascript and does nothing if
                        // refreshAdmin is absent.
                        if (!accountManagementActivity.token.isEmpty() && !accountManagementActivity.destroyed) {
                            accountManagementActivity.webView.evaluateJavascript("if(window.refreshAdmin)window.refreshAdmin();", null);
                        }
                    }
                    return;
                }
                return;
            case 1:
                DevicePresenceService devicePresenceService = (DevicePresenceService) ((FrameParser) this.owner).target;
                int i2 = devicePresenceService.generation;
                int i3 = this.generation;
                // A stopped service or a newer socket generation means this failure no longer
                // matters.
                if (i3 == i2 && !devicePresenceService.stopped) {
                    String current = devicePresenceService.settings.getToken();
                    // The token check keeps a failure of an old session's socket from acting on a
                    // newer session.
                    if (((String) this.subject).equals(current)) {
                        // Clearing socket first lets the retry that follows build a new one.
                        devicePresenceService.socket = null;
                        String str2 = (String) this.detail;
                        // Unless the detail contains one of the two markers, the break is treated
                        // as temporary. A retry is scheduled after 3 s only when the network is
                        // available; otherwise nothing is scheduled here.
                        if (!str2.contains("已失效") && !str2.contains("401")) {
                            if (NetworkMonitor.isNetworkAvailable(devicePresenceService)) {
                                Logger.log("存活心跳暂时中断，稍后重试");
                                devicePresenceService.handler.postDelayed(new DeferredAction(devicePresenceService, 2), 3000L);
                                return;
                            }
                            return;
                        }
                        // The session is no longer valid: sign out and stop all services.
                        devicePresenceService.settings.clearSession();
                        devicePresenceService.stopService(new Intent(devicePresenceService, ProjectionService.class));
                        devicePresenceService.stopSelf();
                        return;
                    }
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.owner;
                int i4 = mainActivity.pendingSeq;
                int i5 = this.generation;
                // Acts only when the request sequence still matches, and the screen is resumed and
                // in access-code mode.
                if (i5 == i4 && mainActivity.resumed && mainActivity.accessCodeMode) {
                    TextView textView = mainActivity.statusText;
                    TextView textView2 = (TextView) this.subject;
                    // Identity check that the view captured with the event is still the activity's
                    // status view before the error is shown in it.
                    if (textView2 == textView) {
                        mainActivity.cancelPendingAuth();
                        String describeError = NetworkUtils.describeError(mainActivity, (Exception) this.detail);
                        mainActivity.setStatusText(textView2, describeError, true);
                        mainActivity.getDialogHelper().showMessage(describeError);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
