/*
 * Holds one band's entry in the feed, filled either by Gson from JSON or by copying a
 * FeedBandInfo, and treats two entries as the same band when their ids match, whatever their other
 * fields hold.
 */
package com.mivevex.tellato.home.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.feed.data.FeedBandInfo;

import util.ObjectUtils;

@Deprecated
public class DeprecatedFeedBandInfo {
    private Long mImageId;

    private int mGenreId;
    private String mName;
    /**
     * Read and written under the JSON key band_id; setId overwrites it directly.
     */
    @SerializedName("band_id")
    private long mId;
    public void setId(long value) {
        mId = value;
    }
    @SerializedName("followed")
    private boolean mIsFollowed;

    private boolean mNoIndex;

    private Long mLatestArtId;

    public DeprecatedFeedBandInfo() {
    }

    public DeprecatedFeedBandInfo(FeedBandInfo feedBandInfo) {
        mId = feedBandInfo.getID();
        mIsFollowed = feedBandInfo.isFollowed();
        mNoIndex = feedBandInfo.isNoIndex();
        // Image and latest-art ids stay boxed, so a missing value is kept as null and returned as
        // null by the getters.
        mImageId = feedBandInfo.getImageID();
        mGenreId = feedBandInfo.getGenreID();
        mName = feedBandInfo.getName();
        mLatestArtId = feedBandInfo.getLatestArtID();
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id is compared, so entries that differ only in name, genre or follow state are
        // equal.
        return obj instanceof DeprecatedFeedBandInfo && ((DeprecatedFeedBandInfo) obj).getId() == getId();
    }

    public int getGenreId() {
        return mGenreId;
    }

    public long getId() {
        return mId;
    }

    public Long getImageId() {
        return mImageId;
    }

    public Long getLatestArtId() { return mLatestArtId; }

    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        // Hashes the class together with the id, in step with equals, so map and set lookups match
        // on id alone.
        return ObjectUtils.hashAll(DeprecatedFeedBandInfo.class, getId());
    }

    public boolean isFollowed() {
        return mIsFollowed;
    }

    public boolean isNoIndex(){ return mNoIndex; }
}
