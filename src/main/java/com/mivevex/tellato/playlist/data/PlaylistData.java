/*
 * Playlist payload that is filled either reflectively through the public no-arg constructor, with
 * SerializedName keys for the image, creation date and items, or through the full constructor,
 * which Playlist.toPlaylistData uses. token has no constructor parameter or setter, so only
 * reflective filling sets it.
 */
package com.mivevex.tellato.playlist.data;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import java.util.List;

public class PlaylistData extends ErrorResponse {
  private String token;
  private long id;
  private String title;
  private String description;
  @SerializedName("image_id")
  private Long userImageID;
  @SerializedName("new_date")
  private long createDate;
  private long modDate;
  @SerializedName("items")
  private List<PlaylistItemData> items;
  private boolean isPrivate;
  private String url;

  /**
   * Holds the same value as PlaylistItemData.TYPE_TRACK, which Playlist uses as the type of each
   * item.
   */
  public static String TRACK = "t";

  public PlaylistData() {}

  public long getCreateDate() {
    return createDate;
  }

  public String getDescription() {
    return description;
  }

  public long getID() {
    return id;
  }

  public boolean getIsPrivate() {
    return isPrivate;
  }

  public List<PlaylistItemData> getItems() {
    return items;
  }

  /**
   * Boxes the primitive modDate, so the result is never null.
   */
  public Long getModDate() {
    return modDate;
  }

  public String getTitle() {
    return title;
  }

  public String getToken() {
    return token;
  }

  public String getURL() {
    return url;
  }

  public Long getUserImageID() {
    return userImageID;
  }

  public PlaylistData(long id, String title, String description, Long userImageID, long createDate, long modDate,
      List<PlaylistItemData> items, boolean isPrivate, String url) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.userImageID = userImageID;
    this.createDate = createDate;
    this.modDate = modDate;
    this.items = items;
    this.isPrivate = isPrivate;
    this.url = url;
  }
}
