package com.mivevex.tellato.collection;

import android.support.annotation.IntRange;
import android.support.annotation.Nullable;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.tellato.collection.exception.CollectionSyncError;

import java.util.List;

/**
 * Persistence support for a collection sync.
 */
public interface SyncStore {

    /**
     * Mark the beginning of the sync.
     */
    void onSyncBegin(SyncType type);

    /**
     * Commit an updated chunk of items.
     *
     * @param items Items to commit.
     * @return Whether or not the commit was successful.
     */
    boolean onItems(SyncType type, List<CollectionItem> items);

    /**
     * Sync completed successfully.
     */
    void onSyncComplete(SyncType type);

    /**
     * Sync completed with error.
     */
    void onSyncError(SyncType type, CollectionSyncError error);

    /**
     * Store the newest item from the initial sync. This is used
     * to compare against during syncs for new items. The first item
     * returned in the response is used as the CollectionToken for
     * this item.
     */
    void storeNewestItemToken(CollectionToken token);

    /**
     * @return Stored token of the newest item otherwise null if there is none.
     */
    @Nullable
    CollectionToken retrieveNewestItemToken();

    /**
     * The retrieved value is the base date passed to update and deletion fetches.
     */
    void storeSyncDateMillis(long millis);
    long retrieveSyncDateMillis();

    /**
     * This size is used for every UPDATES and DELETIONS page, and for INITIAL and NEW pages after
     * the first.
     */
    @IntRange(from = 1)
    int getPageSize(SyncType type);

    /**
     * Read only for INITIAL and NEW, for their first request.
     */
    @IntRange(from = 1)
    int getFirstPageSize(SyncType type);
}
