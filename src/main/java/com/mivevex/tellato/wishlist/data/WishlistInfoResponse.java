/*
 * Wishlist response with items and a sync date; the date is returned as stored, with no unit
 * conversion, unlike the deprecated form.
 */
package com.mivevex.tellato.wishlist.data;

import app.download.ErrorResponse;

import java.util.List;

public class WishlistInfoResponse extends ErrorResponse {
    
    private List<WishlistItem> mItems;
    private long syncDate;
    
    private WishlistInfoResponse() {
    }
    
    public List<WishlistItem> getItems() {
        return mItems;
    }
    
    public long getSyncDate() {
        return syncDate;
    }
}
