package events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An event of the audio cache, sent to the observers of AudioCache.getObservableEvents(): a track
 * download started, progressed, finished or failed, tracks were purged, or the whole cache was
 * reset.
 */
public class CacheEvent {

    public enum Type {
        STARTED, PROGRESS, CACHED, ERROR, PURGED, RESET
    }

    private final Type type;
    private final long trackId;
    private final long bytesCached;
    private final long totalBytes;
    private final List<Long> purgedTrackIds;
    private final String errorMessage;

    private CacheEvent(Type type, long trackId, long bytesCached, long totalBytes, List<Long> purgedTrackIds, String errorMessage) {
        this.type = type;
        this.trackId = trackId;
        this.bytesCached = bytesCached;
        this.totalBytes = totalBytes;
        this.purgedTrackIds = purgedTrackIds;
        this.errorMessage = errorMessage;
    }

    public static CacheEvent cacheCleared() {
        return new CacheEvent(Type.RESET, 0, 0, 0, Collections.<Long>emptyList(), null);
    }

    public static CacheEvent tracksPurged(List<Long> trackIds) {
        return new CacheEvent(Type.PURGED, 0, 0, 0, new ArrayList<>(trackIds), null);
    }

    public static CacheEvent downloadStarted(long trackId) {
        return new CacheEvent(Type.STARTED, trackId, 0, 0, Collections.<Long>emptyList(), null);
    }

    public static CacheEvent downloadProgress(long trackId, long receivedBytes, long totalBytes) {
        return new CacheEvent(Type.PROGRESS, trackId, receivedBytes, totalBytes, Collections.<Long>emptyList(), null);
    }

    public static CacheEvent downloadFinished(long trackId, long totalBytes) {
        return new CacheEvent(Type.CACHED, trackId, totalBytes, totalBytes, Collections.<Long>emptyList(), null);
    }

    public static CacheEvent downloadFailed(long trackId, String errorMessage) {
        return new CacheEvent(Type.ERROR, trackId, 0, 0, Collections.<Long>emptyList(), errorMessage);
    }

    public Type getType() {
        return type;
    }

    public long getTrackId() {
        return trackId;
    }

    public long getBytesCached() {
        return bytesCached;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public List<Long> getPurgedTrackIds() {
        return purgedTrackIds;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
