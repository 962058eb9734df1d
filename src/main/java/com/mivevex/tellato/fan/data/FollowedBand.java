package com.mivevex.tellato.fan.data;

/**
 * Image ids are boxed and may be null, unlike the primitive band id.
 */
public class FollowedBand {
  // Band id.
  private long mBandId;

  // Image id.
  private Long mImageId;

  // Optional image id of the latest art.
  private Long mLatestArtId;

  // Location (may be unset).
  private String mLocation;

  // Band name.
  private String mName;

  // Whether the band is followed by the fan.
  private boolean mFollowedByFan;

  // --- Accessors. ---
  public long getId() {
    return mBandId;
  }

  public Long getImageId() {
    return mImageId;
  }

  public Long getLatestArtId() {
    return mLatestArtId;
  }

  public String getLocation() {
    return mLocation;
  }

  public String getName() {
    return mName;
  }

  public boolean isFollowedByFan() {
    return mFollowedByFan;
  }
}
