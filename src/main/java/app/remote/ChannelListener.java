package app.remote;

public interface ChannelListener {
    /**
     * The default does nothing, so implementers override it only if they need it.
     */
    default void onBacklogDropped() {}
    void sendFrame(int opcode, byte[] payload);
    void onConnected();
    void onDisconnected(String reason);
    void onStatus(String message);
    void onWarning(String message);
}
