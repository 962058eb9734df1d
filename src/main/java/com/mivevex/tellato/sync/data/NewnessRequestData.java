/*
 * Request body for a newness sync, built through the full constructor and holding platform,
 * version, requested story groups, two timestamps and the collection and wishlist tokens.
 */
package com.mivevex.tellato.sync.data;

import auth.FanRequestSigner;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class NewnessRequestData {
    public NewnessRequestData() {}
    public NewnessRequestData(
            String platform,
            int version,
            String storyGroups,
            Long followersSince,
            Long lastSyncDate,
            String collectionToken,
            String wishlistToken) {
        this.mPlatform = platform;
        this.mVersion = version;
        this.mStoryGroups = storyGroups;
        this.mFollowersSince = followersSince;
        this.mLastSyncDate = lastSyncDate;
        this.mCollectionToken = collectionToken;
        this.mWishlistToken = wishlistToken;
        // The impersonated fan is read from the FanRequestSigner singleton at construction time,
        // so a later change of impersonation does not alter an already built request.
        this.mAdminImpersonateFan = FanRequestSigner.getInstance().getImpersonatedFan();
    }
    private String mPlatform;
    private int mVersion;
    private String mStoryGroups;
    /**
     * Boxed Longs, so either timestamp may be null.
     */
    private Long mFollowersSince;
    private Long mLastSyncDate;
    private String mCollectionToken;
    private String mWishlistToken;
    @SerializedName("admin_impersonate_fan") private String mAdminImpersonateFan;
}
