/*
 * Older wishlist payload read through Gson, holding the items and a sync date sent in seconds
 * under the key sync_date.
 */
package com.mivevex.tellato.wishlist.data;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import java.util.List;

@Deprecated
public class DeprecatedWishlistInfoResponse extends ErrorResponse {
    
    public static final int VERSION = 1;

    private List<WishlistItem> mItems;
    @SerializedName("sync_date")
    private long mSyncDateSeconds;
    
    private DeprecatedWishlistInfoResponse() {
    }
    
    public List<WishlistItem> getItems() {
        return mItems;
    }
    /**
     * Converts seconds to milliseconds; for example, 1500 becomes 1500000.
     */
    public long getSyncDateMillis() {
        return mSyncDateSeconds * 1000;
    }

}
