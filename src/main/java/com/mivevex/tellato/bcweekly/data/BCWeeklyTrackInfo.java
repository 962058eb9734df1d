/*
 * Holds one track from an episode's track list as parsed by Gson, with purchase, artwork and link
 * data behind read-only getters. Identity is the track id alone: equals and hashCode both use
 * getId, so two entries with the same id count as equal in sets and maps even if their other
 * fields differ. The track number does not come from the JSON; BCWeeklyEpisodeDetails sets it from
 * the track's list position.
 */
package com.mivevex.tellato.bcweekly.data;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;

// represents info about a track in a Bandcamp Weekly episode.

public class BCWeeklyTrackInfo {
    @SerializedName("track_id")
    private long mId;
    @SerializedName("timecode")
    private float mTimeCodeSeconds;
    private long mTrackArtId;
    private long mBioImageId;
    private String mTitle;
    @SerializedName("label")
    private String mLabelName;
    /**
     * A Long, so a track with no album can stay null.
     */
    private Long mAlbumId;
    private String mAlbumTitle;
    private long mBandId;
    private String mArtist;
    private String mLocationText;
    private String mUrl;
    private String mAlbumUrl;
    private String mTrackUrl;
    /**
     * The purchase flags and price default to false and 0 when absent from the JSON.
     */
    private boolean mIsPurchasable;
    private boolean mIsPreorder;
    private boolean mIsSetPrice;
    private boolean mRequireEmail;
    private String mCurrency;
    private long[] mMerchIds;
    private double mPrice;

    // client side stuff
    private int mTrackNumber;
    private boolean mHasBeenViewed = false;

    private BCWeeklyTrackInfo() { // blank for gson
    }

    public long getId() {
        return mId;
    }

    public float getTimeCodeSeconds() {
        return mTimeCodeSeconds;
    }

    public long getTrackArtId() {
        return mTrackArtId;
    }

    public long getBioImageId() {
        return mBioImageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLabelName() {
        return mLabelName;
    }

    public Long getAlbumId() {
        return mAlbumId;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public long getBandId() {
        return mBandId;
    }

    public String getArtist() {
        return mArtist;
    }

    public boolean isPurchasable() {
        return mIsPurchasable;
    }

    public boolean isPreorder() {
        return mIsPreorder;
    }

    public boolean isSetPrice() {
        return mIsSetPrice;
    }

    public boolean isRequireEmail() {
        return mRequireEmail;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public long[] getMerchIds() {
        return mMerchIds;
    }

    public String getAlbumUrl() {
        return mAlbumUrl;
    }

    public String getTrackUrl() {
        return mTrackUrl;
    }

    public String getLocationText() {
        return mLocationText;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Called by BCWeeklyEpisodeDetails with the track's 1-based list position.
     */
    public void setTrackNumber(int number) {
        mTrackNumber = number;
    }

    @Override
    public int hashCode() {
        // Hashes the class together with the id only, matching equals so that equal tracks hash
        // alike.
        return ObjectUtils.hashAll(BCWeeklyTrackInfo.class, getId());
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null. Comparing the primitive long ids makes two tracks with the
        // same id equal whatever their title, price or position.
        return other instanceof BCWeeklyTrackInfo && ((BCWeeklyTrackInfo)other).getId() == getId();
    }
}
