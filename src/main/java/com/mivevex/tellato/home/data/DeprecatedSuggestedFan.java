/*
 * Holds one suggested fan as Gson reads it from JSON, with two annotations mapping differing JSON
 * keys onto the banner and genre fields. Equality and hashing rest on the fan id alone, so two
 * objects with the same id count as one suggestion in sets and maps. The viewed flag is transient,
 * so it is never read from or written to JSON, and it is guarded by the object's lock.
 */
package com.mivevex.tellato.home.data;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;
import util.StringUtils;

@Deprecated
public class DeprecatedSuggestedFan {

    /**
     * Either JSON key fills this field, so responses using either name give the same banner id.
     */
    @SerializedName(value = "banner_mobile_image_id", alternate = "banner_image_id")
    private long mBannerMobileImageId;
    private long mFanId;
    @SerializedName("fav_genre_name")
    private String mFavoriteGenreName;
    private int mFollowsInCommon;
    private String mLocation;
    private String mName;
    /**
     * Stays -1 when the JSON has no image id, because Gson builds the object through the
     * no-argument constructor, which runs this initializer.
     */
    private long mImageId = -1;
    /**
     * Starts as an empty array rather than null, so a response without collection images still
     * gives callers an array to loop over.
     */
    private long[] mCollectionImages = {};
    private int mNumItemsInCommon;
    private String mUsername;
    private boolean mBannerIsCustom;
    private boolean mIsMontageImage;

    // Used for tracking suggestions that have been displayed.
    private transient boolean mViewed;


    /**
     * Gson uses this constructor, which is why the field defaults above survive keys missing from
     * the JSON.
     */
    public DeprecatedSuggestedFan() {
    }

    @Override
    public boolean equals(Object o) {
        // Compares only fan ids, so a re-fetched copy of a fan equals the earlier one; a null
        // argument fails the instanceof test and gives false.
        return (o instanceof DeprecatedSuggestedFan) && ((DeprecatedSuggestedFan)o).getFanId() == this.getFanId();
    }

    public long getBannerImageId() {
        return mBannerMobileImageId;
    }

    public long[] getCollectionImages() {
        return mCollectionImages;
    }

    /**
     * Falls back to the username when StringUtils.isEmpty reports the name as empty.
     */
    public String getDisplayName() {
        if(StringUtils.isEmpty(getName())) {
            return getUsername();
        }

        return getName();
    }

    public long getFanId() {
        return mFanId;
    }

    public String getFavoriteGenreName() {
        return mFavoriteGenreName;
    }

    public int getFollowsInCommon() {
        return mFollowsInCommon;
    }

    public long getImageId() {
        return mImageId;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getName() {
        return mName;
    }

    public int getNumItemsInCommon() {
        return mNumItemsInCommon;
    }

    public String getUsername() {
        return mUsername;
    }

    public synchronized boolean hasBeenViewed() {
        return mViewed;
    }

    @Override
    public int hashCode() {
        // Hashes the class with the fan id only, which keeps equal fans in the same hash bucket as
        // equals requires.
        return ObjectUtils.hashAll(DeprecatedSuggestedFan.class, getFanId());
    }

    public boolean isBannerCustom() {
        return mBannerIsCustom;
    }

    public boolean isMontageImage() {
        return mIsMontageImage;
    }

    /**
     * Synchronized with hasBeenViewed, so a flag set on one thread is seen by a reader on another.
     */
    public synchronized void setViewed(boolean viewed) {
        mViewed = viewed;
    }
}
