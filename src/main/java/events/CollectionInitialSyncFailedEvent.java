package events;

import com.mivevex.tellato.collection.exception.CollectionSyncError;

/**
 * Sent on the collection controller's observable by the collection sync service; holds the
 * sync's error.
 */
public class CollectionInitialSyncFailedEvent {
    public final CollectionSyncError error;

    public CollectionInitialSyncFailedEvent(CollectionSyncError error) {
        this.error = error;
    }
}
