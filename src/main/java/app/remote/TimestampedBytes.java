/*
 * Pairs a byte array with the System.nanoTime reading taken when it was wrapped.
 */
package app.remote;

public final class TimestampedBytes {

    public final byte[] data;

    public final long createdNanos = System.nanoTime();

    public TimestampedBytes(byte[] data) {
        this.data = data;
    }
}
