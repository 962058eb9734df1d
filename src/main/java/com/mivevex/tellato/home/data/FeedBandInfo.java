/*
 * Describes a band as it appears in feed data, read from JSON with its id under "band_id". Two
 * instances are equal and hash alike whenever their ids match, whatever their name, image or art,
 * so sets and maps keep one entry per band.
 */
package com.mivevex.tellato.home.data;

import com.mivevex.shared.util.HashUtils;

import com.google.gson.annotations.SerializedName;

public class FeedBandInfo {
  @SerializedName("band_id")
  private long mId;

  private Long mImageId;
  private String mName;
  private Long mLatestArtId;

  FeedBandInfo() {}

  public long getId() {
    return mId;
  }

  public Long getImageId() {
    return mImageId;
  }

  public String getName() {
    return mName;
  }

  public Long getLatestArtId() {
    return mLatestArtId;
  }

  // --- Object overrides ---
  @Override
  public int hashCode() {
    return HashUtils.hash(FeedBandInfo.class, getId());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof FeedBandInfo) {
      FeedBandInfo other = (FeedBandInfo)obj;
      // Compare ids only.
      if (other.getId() == getId()) {
        return true;
      }
    }
    return false;
  }
}
