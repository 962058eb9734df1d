package app.collection.model;

/**
 * Holder class for one timed entry. Maintains the key, start/stop timestamps, count, and
 * expiration info.
 */
public class TimedEntry {
    public final String key;
    public final long startTime;
    public final long endTime;
    /**
     * count is the only mutable field. Key, times and expiry stay fixed after construction.
     */
    public int count;
    public final long expiresAt;

    public TimedEntry(String key, long startTime, long endTime, int count, long expiresAt) {
        this.key = key;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.expiresAt = expiresAt;
    }

    public int getCount() {
        return count;
    }

    public long getEndTime() {
        return endTime;
    }
}
