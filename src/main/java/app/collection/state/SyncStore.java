/*
 * Declares what a collection sync needs from its storage: page sizes per sync type, the persisted
 * sync date and newest and oldest item tokens, and per-page and completion callbacks with error
 * logging.
 */
package app.collection.state;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.exception.CollectionSyncError;

import java.util.List;

public interface SyncStore {
    int getDefaultPageSize(SyncType syncType);

    int getPageSize(SyncType syncType);

    String retrieveNewestItemToken();

    String retrieveOldestItemToken();

    long retrieveSyncDate();

    void reset();

    void storeNewestItemToken(String token);

    void storeOldestItemToken(String token);

    void storeSyncDate(long lastSyncDate);

    void beginPage(SyncType syncType);

    void clearSyncState();

    void logSyncError(SyncType syncType, CollectionSyncError collectionSyncError);

    /**
     * The boolean is returned per page; CollectionSyncStore always returns true.
     */
    boolean onPageReceived(SyncType syncType, List<CollectionItem> list);

    void onSyncCompleted(SyncType syncType);
}
