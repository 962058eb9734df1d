package com.mivevex.tellato.wishlist;

import com.mivevex.tellato.wishlist.data.WishlistInfoResponse;
import com.mivevex.tellato.wishlist.data.WishlistToken;

/**
 * Source of wishlist pages for SyncMechanism. The first page is fetched without an offset, and
 * each later page uses the last token of the page before it.
 */
public interface SyncSource {

    /**
     * Requests the first page of results.
     *
     * @return The response from the server
     * @throws Exception If something went wrong.
     */
    WishlistInfoResponse fetchItems(int pageSize) throws Exception;

    /**
     * Requests subsequent pages of results.
     *
     * @param offset The offset returned by the server in the previous request. To keep iterating
     *               throughout the results, this should be the last token from the previous page's
     *               response.
     * @return The next response from the server
     * @throws Exception If anything goes wrong.
     */
    WishlistInfoResponse fetchItems(int pageSize, WishlistToken offset) throws Exception;

}
