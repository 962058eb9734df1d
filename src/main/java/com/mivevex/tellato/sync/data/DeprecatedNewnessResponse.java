/*
 * Response model for a newness sync, filled by Gson from the server's JSON and read back only
 * through getters. It carries collection newness, fan info, feed counts, server info, social
 * counts, top tokens and a wishlist count. The feed section is parsed by DeprecatedFeedNewCounts'
 * own adapter rather than Gson's default field mapping.
 */
package com.mivevex.tellato.sync.data;

import app.download.ErrorResponse;

import com.mivevex.tellato.user.data.FanInfo;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

@Deprecated
public class DeprecatedNewnessResponse extends ErrorResponse {
    private DeprecatedNewnessResponse() {}
    @SerializedName("collection_newness") private CollectionNewness mCollectionNewness;
    private FanInfo mFanInfo;
    /**
     * Gson reads this field through GsonTypeAdapter, which maps each group id to a story count and
     * a commented-story count. Writing this response with Gson reaches that adapter's write
     * method, which throws UnsupportedOperationException.
     */
    @JsonAdapter(DeprecatedFeedNewCounts.GsonTypeAdapter.class)
    @SerializedName("feed") private DeprecatedFeedNewCounts mFeedNewCounts;
    private ServerInfo mServerInfo;
    @SerializedName("social") private SocialNewCounts mSocialNewCounts;
    @SerializedName("top_tokens") private TopTokens mTopTokens;
    @SerializedName("wishlist") private int mWishlistNewness;

    /**
     * Fan info and server info stay null here. The feed part holds zero counts for the featured,
     * feed and messages groups.
     */
    public static DeprecatedNewnessResponse empty() {
        DeprecatedNewnessResponse empty = new DeprecatedNewnessResponse();
        empty.mFeedNewCounts = DeprecatedFeedNewCounts.empty();
        empty.mSocialNewCounts = SocialNewCounts.empty();
        empty.mCollectionNewness = CollectionNewness.empty();
        empty.mTopTokens = TopTokens.empty();
        empty.mWishlistNewness = 0;
        return empty;
    }

    public CollectionNewness getCollectionNewness() {
        return mCollectionNewness;
    }

    public FanInfo getFanInfo() {
        return mFanInfo;
    }

    public DeprecatedFeedNewCounts getFeedNewCounts() {
        return mFeedNewCounts;
    }

    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    public SocialNewCounts getSocialNewCounts() {
        return mSocialNewCounts;
    }

    public TopTokens getTopTokens() {
        return mTopTokens;
    }

    public int getWishlistNewness() {
        return mWishlistNewness;
    }
}
