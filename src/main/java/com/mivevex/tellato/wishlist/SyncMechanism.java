/*
 * Pulls the whole wishlist from a SyncSource page by page and passes each page to a SyncStore. The
 * store gets onSyncBegin first, then onItems for each non-empty page, and finally exactly one of
 * onSyncComplete or onSyncError.
 */
package com.mivevex.tellato.wishlist;

import com.mivevex.tellato.wishlist.data.WishlistInfoResponse;
import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.tellato.wishlist.data.WishlistToken;
import com.mivevex.tellato.wishlist.exception.WishlistSyncError;

import java.util.ArrayList;
import java.util.List;

public class SyncMechanism {

    private final SyncSource mSource;
    private final SyncStore mStore;

    public SyncMechanism(SyncSource source, SyncStore store) {
        mSource = source;
        mStore = store;
    }

    public void performSync() throws WishlistSyncError {
        final int pageSize = mStore.getPageSize();
        // Null means the next request is the first page.
        WishlistToken lastPageLastToken = null;
        WishlistSyncError error = null;
        List<WishlistItem> items = new ArrayList<>(0);

        mStore.onSyncBegin();
        do {
            try {
                WishlistInfoResponse response;
                if (lastPageLastToken == null) {
                    response = mSource.fetchItems(pageSize);
                } else {
                    response = mSource.fetchItems(pageSize, lastPageLastToken);
                }

                items = response.getItems();
            } catch (Exception e) {
                error = new WishlistSyncError("Error during fetch.", e);
            }

            if (error != null) {
                break;
            } else if (!items.isEmpty()) {
                mStore.onItems(items);
                // The next page starts after the last item of this one.
                lastPageLastToken = new WishlistToken(items.get(items.size() - 1).getToken());
            }
        } while (items.size() == pageSize);

        if (error == null) {
            mStore.onSyncComplete();
        } else {
            mStore.onSyncError(error);
        }
    }

}
