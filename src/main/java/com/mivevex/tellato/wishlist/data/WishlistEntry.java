/*
 * Adapts wishlist data to CollectionEntry by passing the given values through and filling the
 * parent's remaining arguments with null, false or 0.
 */
package com.mivevex.tellato.wishlist.data;

import com.mivevex.tellato.collection.data.CollectionEntry;

public class WishlistEntry extends CollectionEntry {

    public WishlistEntry(String collItemID, String itemType, long itemID,
            String itemTitle, String bandName, long bandID, Long coverArtID,
            boolean isPreOrder, Long releaseDate, int supportOrdinal,
            long modDate) {
        super(collItemID, itemType, itemID, itemTitle, bandName, bandID, coverArtID, null, null, null, isPreOrder, false, releaseDate, supportOrdinal, modDate, null, 0);
    }

}
