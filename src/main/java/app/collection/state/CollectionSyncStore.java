/*
 * Keeps collection sync cursors in platform preferences and applies received pages to
 * ModelController. The sync date and the oldest item token live under CollectionSync keys; the
 * newest token lives under a ModelController key. Each page is routed by SyncType to delete,
 * update one item at a time, or store items. pageIndex counts pages within one run for the log
 * lines; beginPage resets it and onPageReceived advances it.
 */
package app.collection.state;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.exception.CollectionSyncError;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.List;

import app.sync.SyncController;

public class CollectionSyncStore implements SyncStore {
    public final BCLog log = BCLog.DATA_LOG;
    /**
     * Page size for INITIAL and NEW in getDefaultPageSize; getPageSize uses newPageSize for the
     * same types.
     */
    public final int defaultPageSize = 20;
    public final int newPageSize = 200;
    public final int updatePageSize = 200;
    public final int deletionPageSize = 200;
    /**
     * Count of pages applied in the current run; it is read only for logging.
     */
    public int pageIndex;

    @Override
    public void reset() {
        // Cursors are cleared before the collection itself, so a later sync finds no sync date or
        // tokens and starts from empty.
        clearSyncState();
        ModelController.getInstance().clearCollection();
    }

    @Override
    public void storeSyncDate(long lastSyncDate) {
        this.log.debug("CollectionSyncStore: storeSyncDate:", lastSyncDate);
        Platform.getPreferences().putLong("com.mivevex.CollectionSync.last_sync_date", lastSyncDate);
    }

    @Override
    public void clearSyncState() {
        // NOT_SET is also the default retrieveSyncDate returns when nothing is stored, so clearing
        // and never storing read back the same way.
        storeSyncDate(SyncController.NOT_SET);
        storeNewestItemToken(null);
        storeOldestItemToken(null);
    }

    @Override
    public long retrieveSyncDate() {
        // Reads the preference once to log it and again to return it; both reads use the same
        // default.
        this.log.debug("CollectionSyncStore: retrieveSyncDate:", Platform.getPreferences().getLong("com.mivevex.CollectionSync.last_sync_date", SyncController.NOT_SET));
        return Platform.getPreferences().getLong("com.mivevex.CollectionSync.last_sync_date", SyncController.NOT_SET);
    }

    @Override
    public String retrieveNewestItemToken() {
        this.log.debug("CollectionSyncStore: retrieveNewestItemToken:", Platform.getPreferences().getString("ModelController.latest_collection_token"));
        // Uses the same key that storeNewestItemToken writes.
        return Platform.getPreferences().getString("ModelController.latest_collection_token");
    }

    @Override
    public void storeOldestItemToken(String token) {
        this.log.debug("CollectionSyncStore: storeOldestItemToken:", token);
        Platform.getPreferences().putString("com.mivevex.CollectionSync.oldest_collection_token", token);
    }

    @Override
    public void storeNewestItemToken(String token) {
        this.log.debug("CollectionSyncStore: storeNewestItemToken:", token);
        Platform.getPreferences().putString("ModelController.latest_collection_token", token);
    }

    @Override
    public String retrieveOldestItemToken() {
        this.log.debug("CollectionSyncStore: retrieveOldestItemToken:", Platform.getPreferences().getString("com.mivevex.CollectionSync.oldest_collection_token"));
        return Platform.getPreferences().getString("com.mivevex.CollectionSync.oldest_collection_token");
    }

    @Override
    public void logSyncError(SyncType syncType, CollectionSyncError error) {
        this.log.errorException(error, "CollectionSyncStore:", syncType, "encountered an error at page", this.pageIndex);
    }

    @Override
    public void beginPage(SyncType syncType) {
        this.log.info("CollectionSyncStore:", syncType, "beginning");
        // An INDIVIDUAL_UPDATE does not reset the page count.
        if (syncType != SyncType.INDIVIDUAL_UPDATE) {
            this.pageIndex = 0;
        }
    }

    @Override
    public int getDefaultPageSize(SyncType syncType) {
        // UPDATES and INDIVIDUAL_UPDATE share the update size; INITIAL and NEW fall to default,
        // which gives 20 here but 200 in getPageSize.
        switch (syncType) {
            case UPDATES:
            case INDIVIDUAL_UPDATE:
                return this.updatePageSize;
            case DELETIONS:
                return this.deletionPageSize;
            default:
                return this.defaultPageSize;
        }
    }

    @Override
    public boolean onPageReceived(SyncType syncType, List<CollectionItem> items) {
        this.log.info("CollectionSyncStore:", syncType, ", received", items.size(), "items on page", this.pageIndex);
        // DELETIONS removes the page's items, INDIVIDUAL_UPDATE updates each item on its own, and
        // INITIAL, NEW and UPDATES all store the page in bulk.
        if (syncType == SyncType.DELETIONS) {
            ModelController.getInstance().deleteCollectionItems(items);
        } else if (syncType == SyncType.INDIVIDUAL_UPDATE) {
            for (CollectionItem item : items) {
                ModelController.getInstance().updateIndividualItem(item);
            }
        } else {
            ModelController.getInstance().storeCollectionItems(items);
        }
        // Only non-individual pages advance pageIndex. Both branches return true, so this store
        // never asks to stop paging.
        if (syncType != SyncType.INDIVIDUAL_UPDATE) {
            this.pageIndex++;
            return true;
        }
        return true;
    }

    @Override
    public int getPageSize(SyncType syncType) {
        switch (syncType) {
            case UPDATES:
            case INDIVIDUAL_UPDATE:
                return this.updatePageSize;
            case DELETIONS:
                return this.deletionPageSize;
            default:
                // INITIAL and NEW get 200 here against 20 from getDefaultPageSize.
                return this.newPageSize;
        }
    }

    @Override
    public void onSyncCompleted(SyncType syncType) {
        this.log.info("CollectionSyncStore:", syncType, "completed after", this.pageIndex, "pages");
        // Notifies for every sync type, including DELETIONS and INDIVIDUAL_UPDATE.
        ModelController.getInstance().notifyCollectionSynced();
    }
}
