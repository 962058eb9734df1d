/*
 * Wishlist storage operations: wipe every row, write one page, run gc.
 */
package com.mivevex.android.sync;

import com.mivevex.tellato.wishlist.data.WishlistItem;

import java.util.List;

interface WishlistPersistenceLayer {
    void clearWishlist();
    void storeWishlistItems(List<WishlistItem> items);
    void gcWishlist();
}
