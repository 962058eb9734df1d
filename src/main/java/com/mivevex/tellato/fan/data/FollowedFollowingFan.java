package com.mivevex.tellato.fan.data;

import com.google.gson.annotations.SerializedName;

public class FollowedFollowingFan {
  // Fan id.
  @SerializedName("fan_id")
  private long mId;

  // Username.
  private String mUsername;

  // Name.
  private String mName;

  // Location (may be unset).
  private String mLocation;

  // Image id.
  private long mImageId;

  // Time of the follow, in seconds.
  @SerializedName("date_followed")
  private long mDateFollowedSeconds;

  // Whether this fan is followed by the current fan.
  private boolean mFollowedByFan;

  // --- Accessors. ---
  public long getId() {
    return mId;
  }

  public String getUsername() {
    return mUsername;
  }

  public String getName() {
    return mName;
  }

  public String getLocation() {
    return mLocation;
  }

  public long getImageId() {
    // Primitive field, so a missing image id reads as 0.
    return mImageId;
  }

  /**
   * Seconds, not milliseconds: multiply by 1000 before passing to Date, e.g. 1500000000 becomes
   * 1500000000000.
   */
  public long getDateFollowedSeconds() {
    return mDateFollowedSeconds;
  }

  public boolean isFollowedByFan() {
    return mFollowedByFan;
  }
}
