/*
 * Response model for a newness sync with the same sections as DeprecatedNewnessResponse. Here the
 * feed section is a FeedNewCounts handled by Gson without a field-level adapter. Instances come
 * either from Gson or from empty().
 */
package com.mivevex.tellato.sync.data;

import com.mivevex.tellato.feed.data.FeedNewCounts;
import com.mivevex.tellato.user.data.FanInfo;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

public class NewnessResponse extends ErrorResponse {
    /**
     * The private constructor leaves creation to Gson's reflection and to empty().
     */
    private NewnessResponse() {}
    @SerializedName("collection_newness") private CollectionNewness collectionNewness;
    private FanInfo fanInfo;
    @SerializedName("feed") private FeedNewCounts feedNewCounts;
    private ServerInfo serverInfo;
    @SerializedName("social") private SocialNewCounts socialNewCounts;
    @SerializedName("top_tokens") private TopTokens topTokens;
    @SerializedName("wishlist") private int wishlistNewness;

    /**
     * Only fan info and server info are left null. Feed, social, collection and token sections
     * come from their own empty() factories, and the wishlist count is zero.
     */
    public static NewnessResponse empty() {
        NewnessResponse empty = new NewnessResponse();
        empty.feedNewCounts = FeedNewCounts.empty();
        empty.socialNewCounts = SocialNewCounts.empty();
        empty.collectionNewness = CollectionNewness.empty();
        empty.topTokens = TopTokens.empty();
        empty.wishlistNewness = 0;
        return empty;
    }

    public CollectionNewness getCollectionNewness() {
        return collectionNewness;
    }

    public FanInfo getFanInfo() {
        return fanInfo;
    }

    public FeedNewCounts getFeedNewCounts() {
        return feedNewCounts;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public SocialNewCounts getSocialNewCounts() {
        return socialNewCounts;
    }

    public TopTokens getTopTokens() {
        return topTokens;
    }

    public int getWishlistNewness() {
        return wishlistNewness;
    }
}
