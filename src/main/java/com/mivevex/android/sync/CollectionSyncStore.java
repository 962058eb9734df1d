/*
 * Receives the callbacks of a paged collection sync and turns them into local state. onSyncBegin
 * resets the page counter and, for an initial sync, empties the collection tables; each onItems
 * posts a page event and then deletes, updates or stores that page through the persistence layer;
 * onSyncComplete posts a finished event and runs a gc pass after initial and deletion syncs. Page
 * sizes come from the builder's settings, and the last sync time and newest item token are kept in
 * a SharedPreferences file. The page counter is shared state, so the callbacks of one sync must
 * arrive in order and syncs must not overlap.
 */
package com.mivevex.android.sync;

import android.content.SharedPreferences;

import com.mivevex.android.sync.event.CollectionSyncErrored;
import com.mivevex.android.sync.event.CollectionSyncFinished;
import com.mivevex.android.sync.event.CollectionSyncPageReceived;
import com.mivevex.android.sync.event.CollectionSyncStarted;
import com.mivevex.tellato.collection.SyncStore;
import com.mivevex.tellato.collection.SyncType;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.tellato.collection.exception.CollectionSyncError;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.util.List;
import java.util.Observable;

class CollectionSyncStore implements SyncStore {

    private final SharedPreferences mPrefs;
    private final CollectionPersistenceLayer mPersistenceLayer;

    private final int mCollectionFirstPageSize;
    private final int mCollectionPageSize;
    private final int mUpdatesPageSize;
    private final int mDeletionsPageSize;
    private final BCLog mLog;
    private final Observable mEventTarget;

    /**
     * Zero-based number of the next page expected; onSyncBegin resets it and each stored page
     * advances it, so at completion or error it equals the number of pages received.
     */
    private int mCurrentPage;

    private CollectionSyncStore(Builder builder) {
        mLog = builder.mLog;
        mEventTarget = builder.mEventTarget;
        mPrefs = builder.mPrefs;
        mPersistenceLayer = builder.mPersistenceLayer;
        mCollectionFirstPageSize = builder.mCollectionFirstPageSize;
        mCollectionPageSize = builder.mCollectionPageSize;
        mUpdatesPageSize = builder.mUpdatesPageSize;
        mDeletionsPageSize = builder.mDeletionsPageSize;
    }

    @Override
    public int getFirstPageSize(SyncType syncType) {
        switch (syncType) {
            case INITIAL:
                return mCollectionFirstPageSize;
            case UPDATES:
            case INDIVIDUAL_UPDATE:
                return mUpdatesPageSize;
            case DELETIONS:
                return mDeletionsPageSize;
            default:
                return mCollectionFirstPageSize;
        }
    }

    @Override
    public int getPageSize(SyncType syncType) {
        switch (syncType) {
            case INITIAL:
                return mCollectionPageSize;
            case UPDATES:
            case INDIVIDUAL_UPDATE:
                return mUpdatesPageSize;
            case DELETIONS:
                return mDeletionsPageSize;
            default:
                return mCollectionPageSize;
        }
    }

    @Override
    public void storeSyncDateMillis(long syncDateMillis) {
        mLog.d("Storing sync date:", syncDateMillis);
        mPrefs.edit().putLong(PrefsKeys.COLLECTION_LAST_SYNC_DATE, syncDateMillis).apply();
    }

    @Override
    public long retrieveSyncDateMillis() {
        return mPrefs.getLong(PrefsKeys.COLLECTION_LAST_SYNC_DATE, -1);
    }

    @Override
    public void storeNewestItemToken(CollectionToken token) {
        mLog.d("Storing newest item token:", token);
        mPrefs.edit().putString(PrefsKeys.COLLECTION_TOKEN, token.getTokenString()).apply();
    }

    @Override
    public CollectionToken retrieveNewestItemToken() {
        if (mPrefs.contains(PrefsKeys.COLLECTION_TOKEN)) {
            return new CollectionToken(mPrefs.getString(PrefsKeys.COLLECTION_TOKEN, null));
        } else {
            return null;
        }
    }

    @Override
    public void onSyncBegin(SyncType syncType) {
        mLog.i("Sync:", syncType, "beginning");

        mEventTarget.notifyObservers(new CollectionSyncStarted(syncType));

        // Reset before the initial clear, so this sync's events and logs count pages from 0.
        mCurrentPage = 0;

        // An initial sync rebuilds the collection from scratch, so the old rows are removed before
        // the first page is stored.
        if (syncType == SyncType.INITIAL) {
            mPersistenceLayer.clearCollection();
        }
    }

    @Override
    public boolean onItems(SyncType syncType, List<CollectionItem> items) {
        mLog.i("Sync:", syncType, ", received", items.size(), "items on page", mCurrentPage);

        // The page event is posted before the page is written, so observers can see it while those
        // rows are not yet stored.
        mEventTarget.notifyObservers(new CollectionSyncPageReceived(syncType, mCurrentPage));

        if (syncType == SyncType.DELETIONS) {
            mPersistenceLayer.deleteCollectionItems(items);
        } else if (syncType == SyncType.INDIVIDUAL_UPDATE && items.size() == 1) {
            mPersistenceLayer.updateIndividualItem(items.get(0));
        } else {
            mPersistenceLayer.storeCollectionItems(items);
        }
        mCurrentPage++;
        // Always true; no outcome of the store asks the sync to stop.
        return true;
    }

    @Override
    public void onSyncError(SyncType syncType, CollectionSyncError collectionSyncError) {
        mLog.e(collectionSyncError, "Sync:", syncType, "encountered an error at page", mCurrentPage);
        mEventTarget.notifyObservers(new CollectionSyncErrored(syncType, collectionSyncError, mCurrentPage));
    }

    @Override
    public void onSyncComplete(SyncType syncType) {
        mLog.i("Sync:", syncType, "completed after", mCurrentPage, "pages");
        mEventTarget.notifyObservers(new CollectionSyncFinished(syncType));

        // After initial and deletion syncs the gc pass runs over albums, tracks, stats, bands and
        // band sites; update syncs skip it here.
        if (syncType == SyncType.DELETIONS || syncType == SyncType.INITIAL) {
            mPersistenceLayer.gcCollection();
        }
    }

    /**
     * The constructor takes its defaults from the collection sync controller, so Controllers must
     * be ready before a Builder is made; each setter replaces one default.
     */
    static class Builder {
        private BCLog mLog = BCLog.dataLog;
        private SharedPreferences mPrefs;
        private CollectionPersistenceLayer mPersistenceLayer;
        private int mCollectionFirstPageSize = 20;
        private int mCollectionPageSize = 200;
        private int mUpdatesPageSize = 200;
        private int mDeletionsPageSize = 200;
        private Observable mEventTarget;

        Builder() {
            mPrefs = Controllers.collectionSync().getPreferences();
            mEventTarget = Controllers.collectionSync().getEventTarget();
            mPersistenceLayer = Controllers.collectionSync().getCollectionPersistenceLayer();
        }

        Builder setLog(BCLog val) { mLog = val; return this; }
        Builder setEventTarget(Observable val) { mEventTarget = val; return this; }
        Builder setPrefs(SharedPreferences prefs) { mPrefs = prefs; return this; }
        Builder setPersistenceLayer(CollectionPersistenceLayer persistenceLayer) { mPersistenceLayer = persistenceLayer; return this; }
        Builder setCollectionFirstPageSize(int val) { mCollectionFirstPageSize = val; return this; }
        Builder setCollectionPageSize(int val) { mCollectionPageSize = val; return this; }
        Builder setUpdatesPageSize(int val) { mUpdatesPageSize = val; return this; }
        Builder setDeletionsPageSize(int val) { mDeletionsPageSize = val; return this; }

        CollectionSyncStore build() {
            return new CollectionSyncStore(this);
        }
    }
}
