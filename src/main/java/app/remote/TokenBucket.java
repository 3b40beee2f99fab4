/*
 * Holds a token bucket sized from a bitrate, starting at its low-water level.
 */
package app.remote;

public final class TokenBucket {

    public final double capacity;
    public final double lowWater;
    public double tokens;
    public long lastRefill;

    public TokenBucket(int bitrate, long now) {
        // Bits become bytes, times 1.5: a bitrate of 8000 gives 1500; a bitrate below 1 counts as
        // 1.
        this.capacity = Math.max(1, bitrate) / 8.0 * 1.5;
        this.lowWater = this.capacity * 0.3;
        this.tokens = this.lowWater;
        this.lastRefill = now;
    }
}
