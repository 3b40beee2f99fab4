package app.remote;

/**
 * Mutable pair of a timestamp and an int value.
 */
public final class StateHolder {
    public long timestamp;
    public int value;
}
