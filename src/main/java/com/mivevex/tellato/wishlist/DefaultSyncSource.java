/*
 * Fetches wishlist pages from the versioned collectionsync endpoint, one OAuth-authenticated GET
 * per page. The first-page call sends only the page size; later calls also send the previous
 * page's last token as the offset. A ParamsModifier runs last on each request's params so callers
 * can add values; the default one does nothing. The constructor ties VERSION to
 * WishlistInfoResponse through checkVersion.
 */
package com.mivevex.tellato.wishlist;

import android.annotation.SuppressLint;

import com.mivevex.tellato.wishlist.data.WishlistInfoResponse;
import com.mivevex.tellato.wishlist.data.WishlistToken;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.ParamsModifier;
import com.google.gson.reflect.TypeToken;

public class DefaultSyncSource implements SyncSource {

    private static final String BASE_PATH = "api/collectionsync/";

    public static final int VERSION = 1;

    /**
     * With VERSION 1 this becomes "api/collectionsync/1/wishlist"; changing VERSION changes both
     * this path and the value checked in the constructor.
     */
    private static final String PATH_WISHLIST = BASE_PATH + VERSION + "/wishlist";

    private static final String PARAM_PAGE_SIZE = "page_size";
    private static final String PARAM_OFFSET = "offset";

    private final API mApi;
    private final ParamsModifier mParamsModifier;

    public DefaultSyncSource() {
        // Uses the shared API instance and the no-op modifier.
        this(API.getInstance());
    }

    public DefaultSyncSource(API api) {
        this(api, new ParamsModifier() {
            @Override
            public void onModifyParams(HttpRequest.Params params) {

            }
        });
    }

    @SuppressLint("Assert")
    public DefaultSyncSource(API api, ParamsModifier paramsModifier) {
        mApi = api;
        mParamsModifier = paramsModifier;

        // Make sure we're in sync with WishlistInfoResponse
        WishlistInfoResponse.checkVersion(VERSION);
    }

    @Override
    public WishlistInfoResponse fetchItems(int pageSize) throws Exception {
        GsonRequest<WishlistInfoResponse> req = mApi.makeGSONRequest(
                PATH_WISHLIST,
                TypeToken.get(WishlistInfoResponse.class)
        );
        req.setRequiresOAuth(true);
        HttpRequest.Params params = req.sendGetParams();
        params.put(PARAM_PAGE_SIZE, pageSize);
        // Runs after the standard parameters are set, so the modifier sees them.
        mParamsModifier.onModifyParams(params);

        // Returns the parsed response directly, so this blocks the calling thread, and any failure
        // propagates as the declared Exception.
        return req.call();
    }

    @Override
    public WishlistInfoResponse fetchItems(int pageSize, WishlistToken offset) throws Exception {
        GsonRequest<WishlistInfoResponse> req = mApi.makeGSONRequest(
                PATH_WISHLIST,
                TypeToken.get(WishlistInfoResponse.class)
        );
        req.setRequiresOAuth(true);
        HttpRequest.Params params = req.sendGetParams();
        params.put(PARAM_PAGE_SIZE, pageSize);
        // The offset must not be null, or getTokenString() throws NullPointerException before any
        // request is made.
        params.put(PARAM_OFFSET, offset.getTokenString());
        mParamsModifier.onModifyParams(params);
        return req.call();
    }

}
