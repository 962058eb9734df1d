/*
 * Mutable in-memory playlist that owns a list of CollectionTrack and converts to PlaylistData and
 * PlaylistSaveData. The static checkDuplicates classifies how many candidate tracks are already
 * present. addTracks and addMissingTracks append new track objects stamped with this playlist's
 * id, and moveTrack and removeTrack edit the list in place while keeping track numbers in step.
 * Duration, art IDs and track IDs are recomputed from the current tracks on each call. The
 * constructor stores the caller's list without copying, so it is shared and must support add and
 * remove.
 */
package com.mivevex.tellato.playlist.data;

import com.mivevex.tellato.collection.data.CollectionOrderable;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Playlist implements CollectionOrderable {

  public static final int MAXIMUM_TRACK_COUNT = 500;

  /**
   * Mutable id, also returned by getLocalID, written into added tracks and sent by toPlaylistData.
   * It is 0 for a playlist from empty(), and setID logs when it replaces a non-zero value.
   */
  private long id;
  private String title;
  private String description;
  private Long userImageID;
  /**
   * No constructor parameter sets this; only setUserImageID does, so it starts null.
   */
  private String userImageHash;
  /**
   * Separate boxed id, null from empty(). Only toPlaylistSaveData sends it; toPlaylistData sends
   * id instead.
   */
  private final Long playlist_id;
  private final long createDate;
  private final long modDate;
  /**
   * Only getTrackArtIDs, getTrackIDs, isDownloadable and isEmpty (which moveTrack and removeTrack
   * call) check this for null. The adders, getDuration, getTrackByID, the converters and
   * countDuplicates require it to be non-null.
   */
  private final List<CollectionTrack> tracks;
  private final int playCount;
  private final Long lastPlayDate;
  private final boolean isPrivate;
  private final String url;

  public Playlist(
      long id, Long playlist_id, String title, String description, Long userImageID,
      long createDate, long modDate, List<CollectionTrack> tracks,
      int playCount, Long lastPlayDate, boolean isPrivate, String url) {
    this.id = id;
    this.playlist_id = playlist_id;
    this.title = title;
    this.description = description;
    this.userImageID = userImageID;
    this.createDate = createDate;
    this.modDate = modDate;
    this.tracks = tracks;
    this.playCount = playCount;
    this.lastPlayDate = lastPlayDate;
    this.isPrivate = isPrivate;
    this.url = url;
  }

  /**
   * SINGLE means a single candidate is present, MULTIPLE means all of several candidates are
   * present, and PARTIAL covers every other non-zero count.
   */
  public enum DuplicateCheckResult {
    SINGLE,
    PARTIAL,
    MULTIPLE;
  }

  /**
   * Check whether tracks in a list are present in a playlist.
   * The returned value indicates how many of the specified tracks are already in the playlist.
   * Null is returned if none of the tracks are already in the playlist
   */
  public static DuplicateCheckResult checkDuplicates(Playlist playlist,
      List<CollectionTrack> tracks) {
    // Stays null for a count of 0, which includes a null or empty playlist or candidate list, so
    // tracks.size() is never reached with null.
    DuplicateCheckResult duplicates = null;

    int count = countDuplicates(playlist, tracks);

    // A count can never exceed tracks.size(), because each candidate adds at most one. E.g. 3
    // candidates with 3 present gives MULTIPLE, with 2 present gives PARTIAL, and 1 candidate
    // present gives SINGLE.
    switch (count) {
      case 0:
        break;
      case 1:
        duplicates = tracks.size() == 1 ? DuplicateCheckResult.SINGLE : DuplicateCheckResult.PARTIAL;
        break;
      default:
        if (count == tracks.size()) {
          duplicates = DuplicateCheckResult.MULTIPLE;
        } else {
          duplicates = DuplicateCheckResult.PARTIAL;
        }
    }

    return duplicates;
  }

  private static int countDuplicates(Playlist playlist, List<CollectionTrack> tracks) {
    int count = 0;

    if (playlist != null
      && !playlist.getTracks().isEmpty()
      && tracks != null
      && !tracks.isEmpty()) {
      // Lookup uses CollectionTrack's equals and hashCode, and a candidate repeated in the list is
      // counted once per occurrence.
      Set<CollectionTrack> playlistTracks = new HashSet<>(playlist.getTracks());
      for (CollectionTrack track : tracks) {
        if (playlistTracks.contains(track)) {
          count++;
        }
      }
    }

    return count;
  }

  public static Playlist empty() {
    // Rounds milliseconds to whole seconds, e.g. 1500 ms becomes 2, so both dates are stored in
    // seconds.
    long now = Math.round(System.currentTimeMillis() / 1000d);
    String title = ModelController.getInstance().newMixPlaylistTitle();
    // Uses id 0, so a later setID does not log, a null playlist_id, private visibility and a fresh
    // mutable list.
    return new Playlist(
        0,
        null,
        title,
        null,
        null,
        now,
        now,
        new ArrayList<>(),
        0,
        null,
        true,
        null);
  }

  public void addMissingTracks(List<CollectionTrack> tracksToAdd) {
    // The set is built before anything is appended, so two equal absent entries in tracksToAdd are
    // both added.
    Set<CollectionTrack> trackSet = new HashSet<>(tracks);

    List<CollectionTrack> missingTracks = new ArrayList<>();

    for (CollectionTrack track : tracksToAdd) {
      if (!trackSet.contains(track)) {
        // Only the new CollectionTrack built here gets the cleared item ID and this playlist's id;
        // the caller's object is not touched by these setters.
        CollectionTrack copiedTrack = new CollectionTrack(track);
        // A null item ID also means moveTrack will skip this track until it gets one.
        copiedTrack.setPlaylistItemID(null); // new additions to an existing playlist
        copiedTrack.setPlaylistID(id);
        missingTracks.add(copiedTrack);
      }
    }

    if (!missingTracks.isEmpty()) {
      tracks.addAll(missingTracks);
    }
  }

  /**
   * Unlike addMissingTracks, this appends every given track even if it is already present, and it
   * does no renumbering.
   */
  public void addTracks(List<CollectionTrack> tracksToAdd) {
    for (CollectionTrack track : tracksToAdd) {
      CollectionTrack copiedTrack = new CollectionTrack(track);
      copiedTrack.setPlaylistItemID(null); // new additions to an existing playlist
      copiedTrack.setPlaylistID(id);
      tracks.add(copiedTrack);
    }
  }

  @Override public String getArtist() {
    return null;
  }

  @Override public Long getAddedDateForSorting() {
    return createDate;
  }

  public long getCreateDate() {
    return createDate;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String getTalreviaType() {
    // This is the same code PlaylistEntry passes to its superclass, and it prefixes
    // getTalreviaKey.
    return "q";
  }

  /**
   * Sums per-track durations as a float and returns 0 for an empty list; e.g. 180.5 and 200 give
   * 380.5.
   */
  public float getDuration() {
    float duration = 0;
    for (CollectionTrack track : tracks) {
      duration += track.getDuration();
    }
    return duration;
  }

  @Override
  public long getID() {
    return id;
  }

  @Override
  public Long getLastPlayDate() {
    return lastPlayDate;
  }

  public long getLocalID() {
    return getID();
  }

  @Override
  public Long getModDate() {
    return modDate;
  }

  @Override
  public int getPlayCount() {
    return playCount;
  }

  public Long getPlaylistID() {
    return playlist_id;
  }

  @Override
  public String getTitle() {
    return title;
  }

  /**
   * Keeps first-seen order and drops nulls and repeats through the set; e.g. art IDs 7, null, 7, 9
   * give [7, 9].
   */
  public List<Long> getTrackArtIDs() {
    List<Long> trackArtIDs = new ArrayList<>();
    if (tracks != null) {
      Set<Long> trackIds = new HashSet<>();
      for (CollectionTrack track : tracks) {
        Long trackArtId = track.getArtID();
        if (trackArtId != null && !trackIds.contains(trackArtId)) {
          trackIds.add(trackArtId);
          trackArtIDs.add(trackArtId);
        }
      }
    }
    return trackArtIDs;
  }

  /**
   * Returns the first track with that ID, or null; a track listed twice is found only at its first
   * position.
   */
  public CollectionTrack getTrackByID(long trackID) {
    for (CollectionTrack track : tracks) {
      if (track.getID() == trackID) {
        return track;
      }
    }
    return null;
  }

  /**
   * Duplicates collapse in the HashSet, and the list order follows set iteration rather than
   * playlist order, unlike getTrackArtIDs.
   */
  public ArrayList<Long> getTrackIDs() {
    if (tracks == null) {
      return new ArrayList<>();
    }
    Set<Long> trackIds = new HashSet<>();
    for (CollectionTrack track : tracks) {
      trackIds.add(track.getID());
    }
    return new ArrayList<>(trackIds);
  }

  public List<CollectionTrack> getTracks() {
    return tracks;
  }

  public String getTalreviaKey() {
    // Joins the type code and the current id, so the key changes after setID.
    return getTalreviaType() + id;
  }

  public String getURL() {
    return url;
  }

  public String getUserImageHash() {
    return userImageHash;
  }

  public Long getUserImageID() {
    return userImageID;
  }

  public boolean hasPrivateTracks() {
    return CollectionTrack.hasPrivateTracks(getTracks());
  }

  /**
   * Returns true as soon as any track is downloadable, and false for a null or empty list.
   */
  public boolean isDownloadable() {
    if (tracks == null) {
      return false;
    } else {
      for (CollectionTrack track : tracks) {
        if (track.isDownloadable()) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isEmpty() {
    return tracks == null || tracks.isEmpty();
  }

  public boolean isPrivate() {
    return isPrivate;
  }

  public boolean isPublic() {
    return !isPrivate;
  }

  /** moves a track to a new index and renumbers all tracks */
  public void moveTrack(CollectionTrack track, int newIndex) {
    // Tracks are matched by playlist item ID, so a track without one, such as one just added by
    // addTracks, cannot be moved.
    if (isEmpty()
        || track.getPlaylistItemID() == null) {
      return;
    }

    for (int i = 0; i < tracks.size(); i++) {
      CollectionTrack listTrack = tracks.get(i);
      if (Objects.equals(track.getPlaylistItemID(), listTrack.getPlaylistItemID())) {
        // Removes only the first match. If nothing matches, nothing is removed, but the track is
        // still inserted below and the list grows by one.
        tracks.remove(i);
        break;
      }

    }

    // newIndex counts against the list after removal, so it must be between 0 and size or List.add
    // throws; e.g. moving index 0 of 3 tracks to 2 puts it last. The passed object is inserted,
    // not the one that was removed.
    tracks.add(newIndex, track);

    // Renumbers every track from 1 by position, e.g. order C, A, B becomes 1, 2, 3, and this
    // closes any earlier gaps.
    for (int i = 0; i < tracks.size(); i++) {
      CollectionTrack listTrack = tracks.get(i);
      listTrack.setTrackNumber(i + 1);
    }
  }

  /** removes a track by playlist item id and returns its former index, or -1 */
  public int removeTrack(Long itemID) {
    if (isEmpty()) {
      return -1;
    }

    int removed = -1;
    for (int i = 0; i < tracks.size(); i++) {
      CollectionTrack track = tracks.get(i);
      // A null itemID matches the first track whose item ID is also null, because Objects.equals
      // treats two nulls as equal.
      if (Objects.equals(track.getPlaylistItemID(), itemID)) {
        tracks.remove(i);
        removed = i;
        break;
      }
    }

    if (removed != -1) {
      // adjust number of the remaining tracks, which have just
      // moved up from the removed track.
      for (int i = removed; i < tracks.size(); i++) {
        CollectionTrack track = tracks.get(i);
        // Decrements rather than renumbering, so numbers stay consecutive only if they were
        // before; e.g. removing index 1 from 1, 2, 3 leaves 1, 2.
        track.setTrackNumber(track.getTrackNumber() - 1);
      }
    }

    return removed;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setID(long id) {
    if (this.id != 0) {
      BCLog.DATA_LOG.warn("unexpectedly setting id of playlist with non-zero id",
          this.id, "to new id", id);
    }
    // Assigns even after the warning, but tracks added earlier keep the playlist ID they were
    // stamped with.
    this.id = id;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setUserImageID(Long userImageID, String userImageHash) {
    this.userImageID = userImageID;
    this.userImageHash = userImageHash;
  }

  public PlaylistData toPlaylistData() {
    // Each item's index is its list position from 0, not its track number; e.g. three tracks get
    // 0, 1, 2.
    List<PlaylistItemData> items = new ArrayList<>(tracks.size());
    int i = 0;
    for (CollectionTrack track : tracks) {
      items.add(new PlaylistItemData(track.getPlaylistItemID(),
          track.getPlaylistID(),
          track.getID(),
          PlaylistItemData.TYPE_TRACK,
          i++,
          track.getPlaylistItemNote(),
          track.getPlaylistItemNoteBgColor()));
    }

    // Sends id rather than playlist_id and leaves out the image hash, which is the reverse of
    // toPlaylistSaveData.
    return new PlaylistData(getID(),
        getTitle(),
        getDescription(),
        getUserImageID(),
        getCreateDate(),
        getModDate(),
        items,
        isPrivate(),
        getURL());
  }

  public PlaylistSaveData toPlaylistSaveData() {
    List<PlaylistItemSaveData> items = new ArrayList<>(tracks.size());
    for (CollectionTrack track : tracks) {
      // Items follow track order and carry no index or playlist ID.
      items.add(new PlaylistItemSaveData(track.getPlaylistItemID(),
          track.getID(),
          PlaylistItemData.TYPE_TRACK,
          track.getPlaylistItemNote(),
          track.getPlaylistItemNoteBgColor()));
    }

    return new PlaylistSaveData(
        getPlaylistID(),
        getTitle(),
        getDescription(),
        getUserImageID(),
        getUserImageHash(),
        isPrivate(),
        items);
  }
}
