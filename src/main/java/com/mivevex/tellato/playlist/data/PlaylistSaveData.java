/*
 * Save-request form of a playlist, built by Playlist.toPlaylistSaveData. Unlike PlaylistData, it
 * carries the boxed playlist_id as its id (null for a playlist from Playlist.empty) along with the
 * image hash, and it has no dates or URL. Items hold no index, so list order is their only record
 * of position. The public no-arg constructor also allows reflective creation, and imageID and
 * imageHash are read through getUserImageID and getUserImageHash.
 */
package com.mivevex.tellato.playlist.data;

import app.download.ErrorResponse;

import java.util.List;

/**
 * Represents a playlist entry used in a save request
 */
public class PlaylistSaveData extends ErrorResponse {

  private Long id;
  private String title;
  private String description;
  private Long imageID;
  private String imageHash;
  private boolean isPrivate;
  private List<PlaylistItemSaveData> items;

  public PlaylistSaveData() {
  }

  public String getDescription() {
    return description;
  }

  public Long getID() {
    return id;
  }

  public List<PlaylistItemSaveData> getItems() {
    return items;
  }

  public String getTitle() {
    return title;
  }

  public String getUserImageHash() {
    return imageHash;
  }

  public Long getUserImageID() {
    return imageID;
  }

  public boolean isPrivate() {
    return isPrivate;
  }

  public PlaylistSaveData(Long id, String title, String description, Long imageID,
      String imageHash, boolean isPrivate, List<PlaylistItemSaveData> items) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.imageID = imageID;
    this.imageHash = imageHash;
    this.isPrivate = isPrivate;
    this.items = items;
  }
}
