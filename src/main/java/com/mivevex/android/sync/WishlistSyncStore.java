/*
 * Applies wishlist sync callbacks to storage and reports each one as an event. onSyncBegin posts a
 * start event, resets the page counter and empties the wishlist table; each onItems stores a page
 * and posts its page number; onSyncComplete posts the finished event and then runs the wishlist
 * gc. Because the table is emptied first, until the sync ends it holds only the pages received so
 * far.
 */
package com.mivevex.android.sync;

import com.mivevex.android.sync.event.WishlistSyncErrored;
import com.mivevex.android.sync.event.WishlistSyncFinished;
import com.mivevex.android.sync.event.WishlistSyncPageReceived;
import com.mivevex.android.sync.event.WishlistSyncStarted;
import com.mivevex.tellato.wishlist.SyncStore;
import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.tellato.wishlist.exception.WishlistSyncError;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.util.List;
import java.util.Observable;

class WishlistSyncStore implements SyncStore {

    private final WishlistPersistenceLayer mPersistenceLayer;
    private final int mPageSize;
    private final BCLog mLog;
    private final Observable mEventTarget;

    /**
     * Zero-based number of the next page; the controller resolves a waiting caller on page 0.
     */
    private int mCurrentPage;

    private WishlistSyncStore(Builder builder) {
        mLog = builder.mLog;
        mEventTarget = builder.mEventTarget;
        mPersistenceLayer = builder.mPersistenceLayer;
        mPageSize = builder.mPageSize;
    }

    @Override
    public int getPageSize() {
        return mPageSize;
    }

    @Override
    public void onSyncBegin() {
        mLog.info("Wishlist Sync: beginning");
        mEventTarget.notifyObservers(new WishlistSyncStarted());
        mCurrentPage = 0;
        // Cleared at the start, so a sync that fails partway leaves only the pages stored before
        // the error.
        mPersistenceLayer.clearWishlist();
    }

    @Override
    public void onItems(List<WishlistItem> items) {
        mLog.info("Wishlist Sync: received", items.size(), "items on page", mCurrentPage);
        // The rows are stored before the page event is posted, so a waiter resolved on page 0
        // finds them.
        mPersistenceLayer.storeWishlistItems(items);
        mEventTarget.notifyObservers(new WishlistSyncPageReceived(mCurrentPage));
        mCurrentPage++;
    }

    @Override
    public void onSyncError(WishlistSyncError wishlistSyncError) {
        mLog.errorException(wishlistSyncError, "Wishlist Sync: encountered an error at page", mCurrentPage);
        mEventTarget.notifyObservers(new WishlistSyncErrored(wishlistSyncError, mCurrentPage));
    }

    @Override
    public void onSyncComplete() {
        mLog.info("Wishlist Sync: completed after", mCurrentPage, "pages");
        // Posted before gc, so observers see the finish before the gc step runs.
        mEventTarget.notifyObservers(new WishlistSyncFinished());
        mPersistenceLayer.gcWishlist();

    }

    static class Builder {
        /**
         * Every page asks for 300 items unless overridden; there is no separate first-page size.
         */
        private int mPageSize = 300;
        private BCLog mLog = BCLog.DATA_LOG;
        private Observable mEventTarget;
        private WishlistPersistenceLayer mPersistenceLayer;

        /**
         * The defaults come from the wishlist sync controller, so Controllers must be set up
         * before a Builder is made.
         */
        Builder() {
            mEventTarget = Controllers.wishlistSync().getEventTarget();
            mPersistenceLayer = Controllers.wishlistSync().getPersistenceLayer();
        }

        Builder setLog(BCLog val) { mLog = val; return this; }
        Builder setEventTarget(Observable val) { mEventTarget = val; return this; }
        Builder setPageSize(int val) { mPageSize = val; return this; }
        Builder setPersistenceLayer(WishlistPersistenceLayer persistenceLayer) { mPersistenceLayer = persistenceLayer; return this; }

        WishlistSyncStore build() {
            return new WishlistSyncStore(this);
        }
    }
}
