/*
 * Holds a suggested fan read from JSON, plus a viewed flag kept only in memory. Equality and
 * hashing use the fan id alone.
 */
package com.mivevex.tellato.home.data;

import com.mivevex.shared.util.HashUtils;
import com.mivevex.shared.util.StringUtils;

import com.google.gson.annotations.SerializedName;

public class SuggestedFan {
  private long mFanId;
  private String mUsername;
  private String mName;
  /**
   * If the JSON omits the image id this stays -1, because instances are built through the
   * no-argument constructor, which runs field initializers.
   */
  private long mImageId = -1;
  /**
   * Either JSON name fills this field; if neither is present it stays 0.
   */
  @SerializedName(value = "banner_mobile_image_id", alternate = "banner_image_id")
  private long mBannerMobileImageId;
  @SerializedName(value = "fav_genre_name")
  private String mFavoriteGenreName;
  private String mLocation;
  private int mFollowsInCommon;
  // How many items you have in common.
  private int mNumItemsInCommon;
  /**
   * The field starts as an empty array, so getCollectionImages returns no images rather than null
   * when the JSON omits the list.
   */
  private long [] mCollectionImages = new long[0];
  /**
   * Transient keeps the flag out of JSON, and the synchronized accessors let threads set and read
   * it consistently.
   */
  private transient boolean mViewed;

  protected SuggestedFan() {}

  public long getFanId() {
    return mFanId;
  }

  public String getName() {
    return mName;
  }

  public String getUsername() {
    return mUsername;
  }

  public String getDisplayName() {
    String name = getName();
    // Falls back to the username when StringUtils.isEmpty reports the name as empty.
    return StringUtils.isEmpty(name) ? getUsername() : name;
  }

  public long getImageId() {
    return mImageId;
  }

  public long getBannerImageId() {
    return mBannerMobileImageId;
  }

  public long[] getCollectionImages() {
    return mCollectionImages;
  }

  public String getFavoriteGenreName() {
    return mFavoriteGenreName;
  }

  public String getLocation() {
    return mLocation;
  }

  public int getFollowsInCommon() {
    return mFollowsInCommon;
  }

  public int getNumItemsInCommon() {
    return mNumItemsInCommon;
  }

  public synchronized void setViewed(boolean viewed) {
    mViewed = viewed;
  }

  public synchronized boolean hasBeenViewed() {
    return mViewed;
  }

  // --- Object overrides ---
  @Override
  public int hashCode() {
    return HashUtils.hash(SuggestedFan.class, getFanId());
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof SuggestedFan && ((SuggestedFan)obj).getFanId() == getFanId();
  }
}
