package app.remote;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Supplies the single-use upgrade ticket for a WebSocket. WsConnectTask asks for one only when the
 * client was given a TicketSource, and sends it with a proof signed by the device key.
 */
public interface TicketSource {
    String fetchTicket(String url, String bearer) throws IOException, GeneralSecurityException, JSONException;
}
