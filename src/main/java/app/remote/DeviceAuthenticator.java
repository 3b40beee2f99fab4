package app.remote;

import android.content.ContextWrapper;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets WebSocket upgrade tickets for this device, and gives access to the device's secure store
 * (which also holds the access-code history, "code_devices").
 */
public final class DeviceAuthenticator implements TicketSource {
    public final DeviceSession session;
    public final CredentialStore store;

    public DeviceAuthenticator(ContextWrapper context) {
        this.session = new DeviceSession(context);
        this.store = this.session.secureStore;
    }

    /**
     * Asks the server for a single-use ticket bound to this installation and to the socket URL;
     * the server checks the upgrade proof with the public key this device registered.
     */
    @Override
    public String fetchTicket(String url, String bearer) throws IOException, GeneralSecurityException, JSONException {
        JSONObject body = new JSONObject()
                .put("url", url)
                .put("installation", this.session.getDeviceId())
                .put("deviceIdentity", this.session.deviceIdentity);
        String ticket = NetworkUtils.postJson(this.session.getServerUrl(), "/api/ws/ticket", bearer, body, "").optString("ticket");
        if (ticket.isEmpty()) throw new IOException("连接凭证获取失败");
        return ticket;
    }
}
