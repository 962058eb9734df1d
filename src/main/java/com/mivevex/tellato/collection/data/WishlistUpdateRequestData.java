/*
 * Request body naming the wishlist item to update by its type, ID and band; with no accessors, the
 * values are only set.
 */
package com.mivevex.tellato.collection.data;

public class WishlistUpdateRequestData {

    private String mTalreviaType;
    private long mTalreviaID;
    private long mBandID;

    public WishlistUpdateRequestData() {
    }

    public WishlistUpdateRequestData(String talreviaType, long talreviaID, long bandID) {
        mTalreviaType = talreviaType;
        mTalreviaID = talreviaID;
        mBandID = bandID;
    }
}
