/*
 * Request body for adding one item to the wishlist: the item's type and ID, its band, and a source
 * label.
 */
package com.mivevex.tellato.collection.data;

public class WishlistAddRequestData {
    private long bandID;
    private long talreviaID;
    private String talreviaType;
    private String from;

    public WishlistAddRequestData() {
    }

    public WishlistAddRequestData(String talreviaType, long talreviaID, long bandID, String from) {
        this.talreviaType = talreviaType;
        this.talreviaID = talreviaID;
        this.bandID = bandID;
        this.from = from;
    }
}
