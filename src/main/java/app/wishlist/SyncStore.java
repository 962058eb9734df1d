package app.wishlist;

import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.tellato.wishlist.exception.WishlistSyncError;

import java.util.List;

/**
 * Where WishlistSyncController keeps the synced items and the state it needs to carry on: the
 * sync date, the token of the newest item, and the token to resume a paused full sync from.
 */
public interface SyncStore {

    /** Drops the sync state and the stored items. */
    void clear();

    /** Drops the sync state and the stored items before a fresh full sync. */
    void reset();

    long getSyncDate();

    void setSyncDate(long syncDate);

    String getSyncToken();

    void setSyncToken(String syncToken);

    String getResumeToken();

    void setResumeToken(String resumeToken);

    /** The size of the first page of a phase. */
    int getPageSize(SyncPhase phase);

    /** The size of each page after the first. */
    int getOffsetPageSize(SyncPhase phase);

    void startPhase(SyncPhase phase);

    void appendItems(SyncPhase phase, List<WishlistItem> items);

    void markFailed(SyncPhase phase, WishlistSyncError error);

    void markComplete(SyncPhase phase);
}
