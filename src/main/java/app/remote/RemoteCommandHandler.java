/*
 * Listener of the target's share socket. Text messages are JSON for UiEventTask mode 11; binary
 * messages are controller commands: [4] asks for a key frame, the rest go to the accessibility
 * service. A lost socket is reopened after 3 s unless the server said the session is gone (401 or
 * 已失效), which signs the device out and ends sharing.
 */
package app.remote;

import com.daldalia.airmirror.ControlAccessibilityService;
import com.daldalia.airmirror.ProjectionService;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteCommandHandler implements ChannelListener {
    public final ProjectionService service;

    public RemoteCommandHandler(ProjectionService service) {
        this.service = service;
    }

    @Override
    public void onBinaryMessage(int length, byte[] data) {
        if (length <= 0 || !ProjectionService.running) {
            return;
        }
        if (data[0] == 4) {
            service.requestKeyFrame();
            return;
        }
        ControlAccessibilityService accessibility = ConnectionUtils.accessibilityService;
        if (accessibility == null || !accessibility.execute(data)) {
            Logger.log("远程控制未开启，已忽略对方操作");
        }
    }

    @Override
    public void onConnected() {
        Logger.log("屏幕共享已连接中继");
        WebSocketClient client = service.wsClient;
        try {
            boolean enabled = ConnectionUtils.accessibilityService != null
                    && service.getSharedPreferences("family_session", 0).getBoolean("remote_control_enabled", true);
            if (client != null) {
                client.sendText(new JSONObject().put("type", "control_state").put("enabled", enabled).toString());
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onDisconnected(String reason) {
        service.mainHandler.post(new DeferredAction(this, 3));
        if (reason.contains("401") || reason.contains("已失效")) {
            service.mainHandler.post(new UiEventTask(this, new DeviceSession(service), 12));
            return;
        }
        Logger.log("屏幕共享连接中断，3 秒后重连：" + reason);
        service.mainHandler.postDelayed(new ProjectionServiceTask(service, 6), 3000L);
    }

    @Override
    public void onStatus(String message) {
        try {
            service.mainHandler.post(new UiEventTask(this, new JSONObject(message), 11));
        } catch (JSONException notJson) {
            // The socket's own status lines are not messages.
        }
    }

    @Override
    public void onWarning(String message) {
        Logger.log(message);
    }

    @Override
    public void onBacklogDropped() {
        service.requestKeyFrame();
    }
}
