/*
 * Receives wishlist sync callbacks and supplies the page size used for every fetch.
 */
package com.mivevex.tellato.wishlist;

import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.tellato.wishlist.exception.WishlistSyncError;

import java.util.List;

public interface SyncStore {

    void onSyncBegin();

    void onSyncComplete();

    void onItems(List<WishlistItem> items);

    void onSyncError(WishlistSyncError error);

    int getPageSize();

}
