/*
 * Receives channel lifecycle, binary data, status and warning events; backlog drops default to
 * no-op.
 */
package app.remote;

public interface ChannelListener {
    default void onBacklogDropped() {}
    void onBinaryMessage(int length, byte[] data);
    void onConnected();
    void onDisconnected(String reason);
    void onStatus(String message);
    void onWarning(String message);
}
