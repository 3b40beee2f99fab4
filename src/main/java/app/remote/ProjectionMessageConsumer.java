/*
 * Forwards each String message to the service's current WebSocket client. Messages are dropped
 * while the service is stopped or has no client.
 */
package app.remote;

import com.daldalia.airmirror.ProjectionService;

import java.util.function.Consumer;

public final class ProjectionMessageConsumer
    implements Consumer {
    public final ProjectionService service;

    public ProjectionMessageConsumer(ProjectionService service) {
        this.service = service;
    }

    @Override
    public final void accept(Object message) {
        String text = (String) message;
        WebSocketClient client = service.wsClient;
        if (!ProjectionService.running || client == null) return;
        client.sendText(text);
    }
}
