package com.mivevex.tellato.collection;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.tellato.collection.exception.CollectionSyncError;

/**
 * {@link SyncMechanism} performs synchronization operations through
 * the {@link SyncSource} interface, keeping track of state in the
 * given {@link SyncStore} interface.
 */
public class SyncMechanism {

    private final SyncSource mSource;
    private final SyncStore mStore;
    private final SyncOperations mOps;

    /**
     * @param source the SyncSource to use for API calls
     * @param store  the SyncStore to use to persist API response data
     */
    public SyncMechanism(SyncSource source, SyncStore store) {
        this(source, store, new SyncOperations(source, store));
    }

    SyncMechanism(SyncSource source, SyncStore store, SyncOperations ops) {
        mSource = source;
        mStore = store;
        mOps = ops;
    }

    @WorkerThread
    public synchronized void performInitialSync() throws CollectionSyncError {
        SyncResult result = mOps.performInitial();
        // Throws before anything is stored, so a failed sync leaves the stored date and token
        // untouched.
        maybeThrow(result);

        // If there were any items synced, store the sync date
        // and most recent item token.
        if (result.getFirstItemToken() != null) {
            mStore.storeSyncDateMillis(result.getSyncDateMillis());
            mStore.storeNewestItemToken(result.getFirstItemToken());
        }
    }

    @WorkerThread
    public synchronized void performSubsequentSync() throws CollectionSyncError {
        // First, pull in new items.
        SyncResult newItemsSyncResult = mOps.performNewItems();
        maybeThrow(newItemsSyncResult);

        // Store the most recent item token.
        if (newItemsSyncResult.getFirstItemToken() != null) {
            // Stored before updates and deletions run. If either of those fails, the new token is
            // kept while the sync date keeps its old value.
            mStore.storeNewestItemToken(newItemsSyncResult.getFirstItemToken());
        }

        // Next, perform updates and deletions.
        SyncResult updatesResult = mOps.performUpdates();
        maybeThrow(updatesResult);

        SyncResult deletionsResult = mOps.performDeletions();
        maybeThrow(deletionsResult);

        long newItemSyncDate = newItemsSyncResult.getSyncDateMillis();
        long updatesSyncDate = updatesResult.getSyncDateMillis();
        long deletionsSyncDate = deletionsResult.getSyncDateMillis();

        // The earliest of the three dates is stored, so 1000, 1200 and 1100 give 1000. The next
        // sync then starts from the earliest phase's date.
        long syncDate = Math.min(newItemSyncDate, Math.min(updatesSyncDate, deletionsSyncDate));
        mStore.storeSyncDateMillis(syncDate);
    }

    @WorkerThread
    public CollectionItem updateItem(CollectionToken itemToken) throws CollectionSyncError {
        SyncResult result = mOps.performSingleUpdate(itemToken);
        maybeThrow(result);
        return result.getUpdatedItem();
    }

    @WorkerThread
    public CollectionItem updateItem(char talreviaType, long talreviaId) throws CollectionSyncError {
        SyncResult result = mOps.performSingleUpdate(talreviaType, talreviaId);
        maybeThrow(result);
        return result.getUpdatedItem();
    }

    private void maybeThrow(@NonNull SyncResult result) throws CollectionSyncError {
        if (result.isError()) {
            // Rethrows the error object carried by the result, not a new one.
            throw result.getError();
        }
    }
}
