/*
 * One playlist item, built by Playlist.toPlaylistData with its list position as index, or
 * reflectively through the private no-arg constructor. id and playlistID are boxed so that a track
 * whose item ID Playlist cleared on adding can pass null, while itemID carries the track's own ID.
 */
package com.mivevex.tellato.playlist.data;

import app.download.ErrorResponse;

/**
 * Represents an item in a playlist entry
 */
public class PlaylistItemData extends ErrorResponse {

  private Long id;
  private Long playlistID;
  private long itemID;
  /**
   * Defaults to TYPE_TRACK when reflective filling leaves it unset. The value is read when the
   * instance is created, so reassigning TYPE_TRACK later does not change existing items.
   */
  private String itemType = TYPE_TRACK;
  private int itemIndex;
  private String itemNote;
  private String itemNoteBgColor;

  public static String TYPE_TRACK = "t";

  private PlaylistItemData() {
  }

  public Long getID() {
    return id;
  }

  public long getItemID() {
    return itemID;
  }

  /**
   * Widens the stored int index to a long.
   */
  public long getItemIndex() {
    return itemIndex;
  }

  public String getItemType() {
    return itemType;
  }

  public String getNote() {
    return itemNote;
  }

  public String getNoteBgColor() {
    return itemNoteBgColor;
  }

  public Long getPlaylistID() {
    return playlistID;
  }

  public PlaylistItemData(Long id, Long playlistID, long itemID, String itemType, int itemIndex,
      String itemNote, String itemNoteBgColor) {
    this.id = id;
    this.playlistID = playlistID;
    this.itemID = itemID;
    this.itemType = itemType;
    this.itemIndex = itemIndex;
    this.itemNote = itemNote;
    this.itemNoteBgColor = itemNoteBgColor;
  }
}
