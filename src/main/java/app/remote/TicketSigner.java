package app.remote;

import java.security.GeneralSecurityException;

/** Proves that the device holding the ticket also holds its registered key. */
public abstract class TicketSigner {

    /**
     * Signs the ticket together with this upgrade's Sec-WebSocket-Key, so a proof cannot be
     * replayed on another handshake.
     */
    public static String signUpgrade(String ticket, String nonce) throws GeneralSecurityException {
        return ConnectionUtils.sign("ws-upgrade-v1\n" + ticket + "\n" + nonce);
    }
}
