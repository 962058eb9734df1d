/*
 * Holds a curator's profile, read through getters, plus a follow flag that setFollowing can change
 * after creation. getDisplayName, hasBio and hasLocation each decide emptiness through
 * StringUtils.isEmpty, so all three treat values the same way.
 */
package com.mivevex.tellato.playlist.data;

import com.mivevex.shared.image.ImageId;

import app.download.ErrorResponse;

import util.StringUtils;

public class CuratorInfo extends ErrorResponse {

  private String bio;
  private int collectionSize;
  private String location;
  private String username;
  private String name;
  private ImageId imageID;
  /**
   * This is the only field with a setter, so the follow state is the one value that can change
   * after deserialization.
   */
  private boolean isFollowing;

  public String getBio() {
    return bio;
  }

  public int getCollectionSize() {
    return collectionSize;
  }

  /**
   * Falls back to the username, which may itself be empty, when the name is empty; e.g. name ""
   * with username "dj" returns "dj".
   */
  public String getDisplayName() {
    if (StringUtils.isEmpty(getName())) {
      return getUsername();
    } else {
      return getName();
    }
  }

  public ImageId getImageID() {
    return imageID;
  }

  public String getLocation() {
    return location;
  }

  public String getName() {
    return name;
  }

  public String getUsername() {
    return username;
  }

  public boolean hasBio() {
    return !StringUtils.isEmpty(this.bio);
  }

  public boolean hasLocation() {
    return !StringUtils.isEmpty(this.location);
  }

  public boolean isFollowing() {
    return isFollowing;
  }

  public void setFollowing(boolean isFollowing) {
    this.isFollowing = isFollowing;
  }
}
