/*
 * Runs one projection-service step chosen by mode. Mode 0 updates the capture session's dialog
 * with false and 1 reports the control state. Modes 2 and 3 drain the encoder and adjust quality.
 * Mode 4 renews the wake lock, 5 reapplies config and resolution, and any other mode reconnects to
 * the remote.
 */
package app.remote;

import com.daldalia.airmirror.ProjectionService;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProjectionServiceTask
    implements Runnable {
    public final int mode;

    public final ProjectionService service;

    public ProjectionServiceTask(ProjectionService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                CaptureSession link = this.service.signalingLink;
                if (link != null) {
                    link.updateDialog(false);
                }
                return;
            }
            case 1: {
                ProjectionService projectionService = this.service;
                try {
                    WebSocketClient client = projectionService.wsClient;
                    // Control counts as enabled only when the accessibility service is live and
                    // the device session allows it. The toast still shows when there is no client
                    // to tell.
                    boolean enabled = ConnectionUtils.accessibilityService != null && new DeviceSession(projectionService).isRemoteControlEnabled();
                    if (client != null) {
                        client.sendText(new JSONObject().put("type", "control_state").put("enabled", enabled).toString());
                    }
                    ToastHelper.show(enabled ? "远程控制已开启" : "远程控制已关闭，仍可共享屏幕");
                }
                catch (JSONException ignored) {}
                return;
            }
            case 2: {
                ProjectionService.drainEncoder(this.service);
                return;
            }
            case 3: {
                ProjectionService.adjustQuality(this.service);
                return;
            }
            case 4: {
                ProjectionService projectionService = this.service;
                if (!ProjectionService.running) {
                    return;
                }
                // renew the wake lock shortly before it times out
                if (projectionService.wakeLock != null) {
                    projectionService.wakeLock.acquire(900_000L);
                    projectionService.mainHandler.postDelayed(new ProjectionServiceTask(projectionService, 4), 840_000L);
                }
                return;
            }
            case 5: {
                ProjectionService projectionService = this.service;
                projectionService.applyConfig(new DeviceSession(projectionService));
                projectionService.adjustResolution();
                return;
            }
        }
        this.service.connectRemote();
    }
}
