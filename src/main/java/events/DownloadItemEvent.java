package events;

import com.mivevex.tellato.player.cache.DownloadItem;

/**
 * An event about one user download (an album, track or playlist, named by its key), sent to the
 * observers of AudioCache.getObservableEvents().
 */
public class DownloadItemEvent {

    public enum Type {
        ADDED, STARTED, PROGRESS, DOWNLOADED, FAILED, REMOVED
    }

    private final Type type;
    private final String key;
    private final DownloadItem item;
    private final String errorMessage;

    private DownloadItemEvent(Type type, String key, DownloadItem item, String errorMessage) {
        this.type = type;
        this.key = key;
        this.item = item;
        this.errorMessage = errorMessage;
    }

    public static DownloadItemEvent itemAdded(String key) {
        return new DownloadItemEvent(Type.ADDED, key, null, null);
    }

    public static DownloadItemEvent itemStarted(String key) {
        return new DownloadItemEvent(Type.STARTED, key, null, null);
    }

    public static DownloadItemEvent itemProgress(String key, DownloadItem item) {
        return new DownloadItemEvent(Type.PROGRESS, key, item, null);
    }

    public static DownloadItemEvent itemCompleted(String key, DownloadItem item) {
        return new DownloadItemEvent(Type.DOWNLOADED, key, item, null);
    }

    public static DownloadItemEvent itemFailed(String key, String errorMessage) {
        return new DownloadItemEvent(Type.FAILED, key, null, errorMessage);
    }

    public static DownloadItemEvent itemRemoved(String key) {
        return new DownloadItemEvent(Type.REMOVED, key, null, null);
    }

    public Type getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public DownloadItem getItem() {
        return item;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
