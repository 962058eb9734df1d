package events;

import com.mivevex.tellato.collection.exception.CollectionSyncError;

/**
 * Sent on the collection controller's observable by the collection sync service; holds the
 * sync's error.
 */
public class CollectionResyncFailedEvent {
    public final CollectionSyncError error;

    public CollectionResyncFailedEvent(CollectionSyncError error) {
        this.error = error;
    }
}
