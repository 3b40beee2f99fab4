/*
 * Bundles several small deferred jobs into one Runnable, picking the job by an integer kind and
 * casting the stored target to the type that job needs. The kind and the target type have to
 * agree, otherwise the cast throws ClassCastException when the job runs. Kinds 0 through 7 act on
 * activity, service, view or decoder state, and any other kind closes a Socket.
 */
package app.remote;

import android.content.Context;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;

import java.io.IOException;
import java.net.Socket;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WebRequestBridge webRequestBridge = (WebRequestBridge) target;
                // The destroyed check stops the email send when the job runs after the activity
                // has gone away.
                if (!webRequestBridge.activity.destroyed)
                    webRequestBridge.activity.sendVerificationEmail();
                return;
            case 1:
                DevicePresenceService.notifyPermissionRequest((Context) target);
                return;
            case 2:
                ((DevicePresenceService) target).connect();
                return;
            case 3:
                ProjectionService service = ((RemoteCommandHandler) target).service;
                CaptureSession coordinator = service.signalingLink;
                // The signaling link is closed only when one exists, and the field is cleared so
                // later runs see null. The viewer count is reset and the notifier refreshed in
                // either case.
                if (coordinator != null) {
                    coordinator.close();
                    service.signalingLink = null;
                }
                service.viewerCount = 0;
                service.notifier.update();
                return;
            case 4:
                PullToRefreshView pullToRefreshView = (PullToRefreshView) target;
                pullToRefreshView.refreshing = false;
                pullToRefreshView.pullDistance = 0.0F;
                pullToRefreshView.invalidate();
                return;
            case 5:
                VideoDecoder videoDecoder = (VideoDecoder) target;
                // Holding the decoder's own lock keeps the closed check and the drain together, so
                // code that marks it closed under that same lock cannot interleave between them.
                synchronized (videoDecoder) {
                    if (!videoDecoder.closed) {
                        videoDecoder.drainOutput();
                        videoDecoder.logStats();
                    }
                }
                return;
            case 6:
                View root = (LinearLayout) target;
                WindowInsets insets = root.getRootWindowInsets();
                // When insets are available they are dispatched at once. When the view has none,
                // for instance because it is not attached yet, a fresh inset pass is requested
                // instead.
                if (insets != null)
                    root.dispatchApplyWindowInsets(insets);
                else
                    root.requestApplyInsets();
                return;
            case 7:
                String message = (String) target;
                MainActivity activity = Logger.activeActivity;
                // The message is shown only for a signed-in target session that is outside profile
                // mode, login in progress and the login screen. In access code mode the status
                // text is left as it is, but refreshStatus still runs. The last argument is true
                // when no network is available.
                if (activity != null && activity.session.isSignedIn() && activity.session.isTarget && !activity.profileMode && !activity.loginInProgress && !activity.loginScreen) {
                    if (!activity.accessCodeMode)
                        activity.setStatusText(activity.statusText, NetworkUtils.sanitizeErrorMessage(activity, message), !NetworkMonitor.isNetworkAvailable(activity));
                    activity.refreshStatus();
                    return;
                }
                return;
            default:
                Socket socket = (Socket) target;
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
        }
    }
}
