/*
 * Collection-list entry for a playlist. It passes the shared values to CollectionEntry and keeps
 * playlist-only values such as description, art IDs, image, track count, duration and privacy in
 * final fields. Sorting by added date uses createDate, and getPurchaseDate always returns null.
 */
package com.mivevex.tellato.playlist.data;

import com.mivevex.tellato.collection.data.CollectionEntry;

import java.util.List;

public class PlaylistEntry extends CollectionEntry {

  private final long createDate;
  private final List<Long> artIDs;
  private final String description;
  private final int trackCount;
  private final float duration;
  private final Long userImageID;
  private final boolean isPrivate;

  public PlaylistEntry(long id, String title, String description, List<Long> artIDs, Long userImageID, long createDate,
      long modDate, int trackCount, float duration, int playCount, Long lastPlayDate, int indexSortOrder,
      boolean isPrivate) {
    // Passes "q", the same type Playlist.getTalreviaType returns. modDate, playCount, lastPlayDate
    // and indexSortOrder go to the superclass, and the other fields are held here.
    super(null,
      "q",
      id,
      title,
      null,
      0L,
      null,
      null,
      null,
      null,
      false,
      false,
      modDate,
      playCount,
      lastPlayDate,
      null,
      indexSortOrder);
    // Track count and duration are stored as given, not derived from any track list, unlike
    // Playlist.getDuration.
    this.description = description;
    // The list is held as passed, so later changes to the caller's list show through getArtIDs.
    this.artIDs = artIDs;
    this.userImageID = userImageID;
    this.createDate = createDate;
    this.trackCount = trackCount;
    this.duration = duration;
    this.isPrivate = isPrivate;
  }

  @Override
  public Long getAddedDateForSorting() {
    return createDate;
  }

  public List<Long> getArtIDs() {
    return artIDs;
  }

  public long getCreateDate() {
    return createDate;
  }

  public String getDescription() {
    return description;
  }

  public float getDuration() {
    return duration;
  }

  @Override
  public Long getPurchaseDate() {
    return null;
  }

  public int getTrackCount() {
    return trackCount;
  }

  public Long getUserImageID() {
    return userImageID;
  }

  public boolean isPrivate() {
    return isPrivate;
  }
}
