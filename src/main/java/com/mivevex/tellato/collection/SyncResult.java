/*
 * Carries the outcome of one sync run: the server sync date, a token, an optional error, and, for
 * individual updates, either the fetched item or the talreviaType and talreviaId that failed. Bulk
 * syncs use the three-argument constructor, and the static factories build single-item results.
 * Fields a given kind does not use keep neutral values: null objects, a space for the type and -1
 * for the id.
 */
package com.mivevex.tellato.collection;

import android.support.annotation.Nullable;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.tellato.collection.exception.CollectionSyncError;

/**
 * Result of a sync operation.
 */
class SyncResult {

    private final long mSyncDateMillis;
    private final CollectionToken mFirstItemToken;

    private final CollectionSyncError mError;

    private final CollectionItem mUpdatedItem;

    private final char mTalreviaType;
    private final long mTalreviaId;

    /**
     * Error-only result: the date is -1 and there is no token.
     */
    SyncResult(CollectionSyncError error) {
        this(-1, null, error);
    }

    SyncResult(long syncDateMillis, @Nullable CollectionToken firstItemToken) {
        this(syncDateMillis, firstItemToken, null);
    }

    SyncResult(long syncDateMillis, @Nullable CollectionToken firstItemToken,
               @Nullable CollectionSyncError error) {
        mSyncDateMillis = syncDateMillis;
        mFirstItemToken = firstItemToken;
        mError = error;
        mUpdatedItem = null;
        // A space and -1 mark that no talreviaType or talreviaId was given.
        mTalreviaType = ' ';
        mTalreviaId = -1L;
    }

    private SyncResult(long syncDateMillis, @Nullable CollectionToken itemToken,
                       @Nullable CollectionItem updatedItem, @Nullable CollectionSyncError error) {
        mSyncDateMillis = syncDateMillis;
        mFirstItemToken = itemToken;
        mError = error;
        mUpdatedItem = updatedItem;
        mTalreviaType = ' ';
        mTalreviaId = -1L;
    }

    /**
     * Used for a failed individual update by talreviaType and talreviaId. Neither a token nor an
     * item is set.
     */
    public SyncResult(long syncDateMillis, char talreviaType, long talreviaId,
             @Nullable CollectionSyncError error) {
        mFirstItemToken = null;
        mUpdatedItem = null;
        mError = error;
        mSyncDateMillis = syncDateMillis;
        mTalreviaType = talreviaType;
        mTalreviaId = talreviaId;
    }

    long getSyncDateMillis() {
        return mSyncDateMillis;
    }

    @Nullable
    CollectionToken getFirstItemToken() {
        return mFirstItemToken;
    }

    boolean isError() {
        return mError != null;
    }

    // may be null
    CollectionSyncError getError() {
        return mError;
    }

    /**
     * True only for results built by newUpdatedItemResult, since the other constructors leave the
     * item null.
     */
    boolean isUpdatedItem() {
        return mUpdatedItem != null;
    }

    CollectionItem getUpdatedItem() {
        return mUpdatedItem;
    }

    public char getTalreviaType() {
        return mTalreviaType;
    }

    public long getTalreviaId() {
        return mTalreviaId;
    }

    static SyncResult newUpdatedItemResult(long syncDateMillis, CollectionItem updatedItem) {
        // The token field is built from the item's own token, so getFirstItemToken refers to the
        // updated item.
        return new SyncResult(syncDateMillis, new CollectionToken(updatedItem.getToken()), updatedItem, null);
    }

    static SyncResult newUpdatedItemResultWithError(long syncDateMillis, CollectionToken itemToken,
                                         CollectionSyncError error) {
        // The item stays null, so isUpdatedItem is false. The token identifies the item that
        // failed.
        return new SyncResult(syncDateMillis, itemToken, null, error);
    }

    static SyncResult newUpdatedItemResultWithError(long syncDateMillis, char talreviaType,
                                                    long talreviaId, CollectionSyncError error) {
        return new SyncResult(syncDateMillis, talreviaType, talreviaId, error);
    }
}
