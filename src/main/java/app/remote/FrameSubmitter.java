package app.remote;

/**
 * Takes each complete video frame that FrameParser's frame assembly (mode 3) cuts from the view
 * socket's binary stream. Called on the socket's reader thread.
 */
public interface FrameSubmitter {
    void submitFrame(byte[] payload, int width, int height, long timestamp, boolean keyFrame);
}
