/*
 * Read-only playlist summary with no public constructor and no setters, so its fields can only be
 * set reflectively, as by Gson, whose SerializedName annotations map the two JSON keys here.
 * getCreateDate exposes the newDate field.
 */
package com.mivevex.tellato.playlist.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FanPlaylistData {

  private long newDate;
  private float duration;
  private long id;
  private long modDate;
  private String title;
  private String token;
  private int trackCount;

  /**
   * Filled from the spine_art_ids key, and left null when the key is absent.
   */
  @SerializedName("spine_art_ids")
  private List<Long> trackArtIDs;

  /**
   * Boxed, so an absent custom image stays null rather than becoming 0.
   */
  @SerializedName("playlist_custom_img_id")
  private Long customImageID;

  private FanPlaylistData() {}

  public long getCreateDate() {
    return newDate;
  }

  public Long getCustomImageID() {
    return customImageID;
  }

  public float getDuration() {
    return duration;
  }

  public long getID() {
    return id;
  }

  public long getModDate() {
    return modDate;
  }

  public String getTitle() {
    return title;
  }

  public String getToken() {
    return token;
  }

  public List<Long> getTrackArtIDs() {
    return trackArtIDs;
  }

  public int getTrackCount() {
    return trackCount;
  }
}
