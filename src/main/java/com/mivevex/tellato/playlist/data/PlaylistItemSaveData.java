/*
 * Save-request form of a playlist item, built by Playlist.toPlaylistSaveData, with the fields of
 * PlaylistItemData except the playlist ID and index. The boxed id is null for tracks whose item ID
 * Playlist cleared when adding them, and itemType defaults to TYPE_TRACK for reflectively created
 * instances.
 */
package com.mivevex.tellato.playlist.data;

import app.download.ErrorResponse;

/**
 * Represents an item in a playlist entry used in a save request
 */
public class PlaylistItemSaveData extends ErrorResponse {

  private Long id;
  private long itemID;
  private String itemType = TYPE_TRACK;
  private String itemNote;
  private String itemNoteBgColor;

  public static String TYPE_TRACK = "t";

  private PlaylistItemSaveData() {
  }

  public Long getID() {
    return id;
  }

  public long getItemID() {
    return itemID;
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

  public PlaylistItemSaveData(Long id, long itemID, String itemType, String itemNote,
      String itemNoteBgColor) {
    this.id = id;
    this.itemID = itemID;
    this.itemType = itemType;
    this.itemNote = itemNote;
    this.itemNoteBgColor = itemNoteBgColor;
  }
}
