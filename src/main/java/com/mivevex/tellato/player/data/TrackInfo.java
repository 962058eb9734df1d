/*
 * Describes one playable queue entry: display fields, identifiers, a TrackType and one attached
 * TrackMetadata subtype that gives the entry its context. Every instance built through the full
 * constructor takes a queueItemID from a shared static counter. Equality and hashing use only that
 * ID, so two entries for the same track stay distinct in a queue. The typed metadata getters all
 * cast the single metadata field, so callers must use the getter that matches the subtype passed
 * to setMetadata. RADIO entries hand chapter lookups to their Radio metadata, and the ID and key
 * methods prefer the playlist ID, then the album ID, then the track ID.
 */
package com.mivevex.tellato.player.data;

import com.mivevex.tellato.model.ModelController;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class TrackInfo {

  /**
   * Each constant carries a fixed int code from 0 to 7 with no gaps, and fromInt maps a code back
   * to its constant.
   */
  public enum TrackType {
    OWNED_TALREVIA(  0),
    UNOWNED_TALREVIA(1),
    FEED(           2),
    RADIO(          3),
    MESSAGES(       4),
    FAN_PROFILE(    5),
    OWNED_PLAYLIST(   6),
    UNOWNED_PLAYLIST( 7);

    private final int value;

    TrackType(int type) { value = type; }

    public int getValue() { return value; }

    /**
     * Scans every constant in turn and returns null for a code with no match, such as 8, so
     * callers must handle a null result.
     */
    public static TrackType fromInt(int type) {
      for (TrackType trackType : TrackType.values()) {
        if (trackType.getValue() == type) {
          return trackType;
        }
      }
      return null;
    }
  }

  /**
   * Shared by all instances and threads; getAndIncrement gives each caller the next value, so IDs
   * stay distinct until reseedQueueItemIDs moves the counter back.
   */
  static final private AtomicLong queueItemIDSource = new AtomicLong(0);

  private String title;
  private String artist;
  private String customArtist;
  private float duration;
  private String url;
  private Long bandID;
  private Long albumID;
  private Long artID;
  private String shareURL;
  private TrackType trackType;
  private boolean hasChapters;
  private String albumTitle;
  private Integer trackNumber;
  private long trackID;

  private TrackMetadata metadata;

  /**
   * Identity of this queue entry; equals and hashCode read only this field.
   */
  private long queueItemID;

  /**
   * Leaves queueItemID at 0 and every other field at its default, since it draws nothing from the
   * counter.
   */
  private TrackInfo() {}

  /**
   * Reserves and returns the next ID from the same counter the constructor uses, so an ID can be
   * taken without building an instance; the counter advances by one either way.
   */
  public static long getQueueItemIDSeed() { return queueItemIDSource.getAndIncrement(); }

  /**
   * Builds a chaptered entry of the given type from only its ID, title and duration. It passes
   * isOrphanedTrack false, isVisibleInPublicPlaylist true and hasChapters true, and leaves every
   * other field null. Metadata is not set, so it must be attached before any chapter method is
   * called.
   */
  public static TrackInfo radioTrack(TrackType trackType, long trackID, String title, float duration) {
    return new TrackInfo(trackType, trackID, null, title, null, duration, null,
        null, null, null, null, null, false, true, true, null);
  }

  /**
   * Sets the next value to hand out; a value below IDs already issued lets new entries share an ID
   * with existing ones, and so compare equal to them.
   */
  public static void reseedQueueItemIDs(long queueItemID) { queueItemIDSource.set(queueItemID); }

  /**
   * Only RADIO entries report chapters, and for them metadata must be a Radio or the cast throws
   * ClassCastException; any other type returns 0 without reading metadata.
   */
  public int chapterCount() {
    return trackType == TrackType.RADIO ? getRadioMetadata().getChapters().size() : 0;
  }

  @Override
  public boolean equals(Object o) {

    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    TrackInfo trackInfo = (TrackInfo)o;
    // Compares queue item IDs only: the same track queued twice gives two unequal entries, while
    // an entry given another entry's ID through setQueueItemID equals it.
    return queueItemID == trackInfo.queueItemID;
  }

  public Long getAlbumID() {
    return albumID;
  }

  public String getAlbumTitle() {
    return albumTitle;
  }

  public Long getArtID() {
    return artID;
  }

  public String getArtist() {
    return artist;
  }

  /**
   * Uses customArtist whenever it is non-null and otherwise falls back to artist, which may itself
   * be null.
   */
  public String getArtistDisplay() {
    return customArtist != null ? customArtist : artist;
  }

  public Long getBandID() {
    return bandID;
  }

  /**
   * Only RADIO entries can be asked; any other type throws RuntimeException instead of returning a
   * default.
   */
  public int getChapterIndexForPosition(float position) {
    if (trackType == TrackType.RADIO) {
      return getRadioMetadata().getChapterIndexForPosition(position);
    } else {
      throw new RuntimeException("Attempted to get chapter from non-chaptered track of type " + trackType);
    }
  }

  public TrackMetadata.Chapter getChapterMetadata() { return (TrackMetadata.Chapter)metadata; }

  public TrackInfo getChapterTrackInfo(float position) {
    if (trackType == TrackType.RADIO) {
      return getRadioMetadata().getChapterTrackInfo(position);
    } else {
      throw new RuntimeException("Attempted to get chapter from non-chaptered track of type " + trackType);
    }
  }

  /**
   * The index goes straight to the chapter list, so it is zero-based.
   */
  public TrackInfo getChapterTrackInfo(int index) {
    if (trackType == TrackType.RADIO) {
      return getRadioMetadata().getChapterTrackInfo(index);
    } else {
      throw new RuntimeException("Attempted to get chapter from non-chaptered track of type " + trackType);
    }
  }

  public String getCustomArtist() {
    return customArtist;
  }

  public float getDuration() {
    return duration;
  }

  public TrackMetadata.FanProfile getFanProfileMetadata() { return (TrackMetadata.FanProfile)metadata; }

  public TrackMetadata.Feed getFeedMetadata() { return (TrackMetadata.Feed)metadata; }

  public TrackMetadata getMetadata() { return metadata; }

  public TrackMetadata.Owned getOwnedMetadata() { return (TrackMetadata.Owned)metadata; }

  /**  @return  The playlist ID (if the track is a playlist). */
  public Long getPlaylistID() { return isPlaylist() ? getPlaylistMetadata().getPlaylistID() : null; }

  public TrackMetadata.Playlist getPlaylistMetadata() { return (TrackMetadata.Playlist)metadata; }

  public long getQueueItemID() { return queueItemID; }

  public TrackMetadata.Radio getRadioMetadata() { return (TrackMetadata.Radio)metadata; }

  /**  @return  The server ID for a playlist (if the track is a playlist).
   *            For owned playlists the ID is looked up through the ModelController,
   *            otherwise it is the same as  getPlaylistID().  */
  public Long getServerPlaylistID() {
    Long playlistID = getPlaylistID();
    // An UNOWNED_PLAYLIST keeps its local ID unchanged, and a null ID skips the lookup.
    if (playlistID != null && isOwnedPlaylist()) {
      playlistID = ModelController.getInstance().findPlaylistServerId(playlistID);
    }
    return playlistID;
  }

  public String getShareURL() {
    return shareURL;
  }

  public String getTitle() {
    return title;
  }

  public long getTrackID() {
    return trackID;
  }

  public Integer getTrackNumber() {
    return trackNumber;
  }

  public TrackType getTrackType() {
    return trackType;
  }

  /** The playlist ID, else the album ID, else the track ID. */
  public long getTalreviaID() {
    Long id;
    // Example: an entry of a non-playlist type with albumID 42 returns 42; with albumID null it
    // falls back to the primitive trackID, so the result is never null.
    if ((id = getPlaylistID()) != null) {
      return id;
    }
    if ((id = getAlbumID()) != null) {
      return id;
    }
    return getTrackID();
  }

  /** @return  The talrevia key for the track (type[q/a/t]+ID).  */
  public String getTalreviaKey() {
    // The prefix and the ID follow the same order of precedence, so a non-playlist entry with
    // albumID 42 gives "a42", and one with neither ID gives "t" followed by the track ID.
    return getTalreviaType() + getTalreviaID();
  }

  public String getTalreviaType() {
    // Checked in the same order as getTalreviaID, so the letter always matches the ID that method
    // picks.
    return getPlaylistID() != null ? "q" : getAlbumID() != null ? "a" : "t";
  }

  public TrackMetadata.Unowned getUnownedMetadata() { return (TrackMetadata.Unowned)metadata; }

  public String getUrl() {

    return url;
  }

  public boolean hasChapters() {
    return hasChapters;
  }

  @Override
  public int hashCode() {
    // Hashes only queueItemID so that it stays consistent with equals.
    return Objects.hash(queueItemID);
  }

  public boolean isFanProfile() {
    return trackType == TrackType.FAN_PROFILE;
  }

  public boolean isFeed() {
    return trackType == TrackType.FEED;
  }

  public boolean isMessages() {
    return trackType == TrackType.MESSAGES;
  }

  public boolean isOrphanedTrack() {
    return isOrphanedTrack;
  }

  public boolean isOwned() { return isOwnedPlaylist() || isOwnedTalrevia(); }

  public boolean isOwnedPlaylist() { return trackType == TrackType.OWNED_PLAYLIST; }

  public boolean isOwnedTalrevia() {
    return trackType == TrackType.OWNED_TALREVIA;
  }

  /**
   * Covers both OWNED_PLAYLIST and UNOWNED_PLAYLIST, and getPlaylistID casts metadata to Playlist
   * for either, so such entries need Playlist metadata.
   */
  public boolean isPlaylist() { return isOwnedPlaylist() || isWelleLia(); }

  public boolean isRadio() {
    return trackType == TrackType.RADIO;
  }

  /**
   * Anything not an owned playlist or owned talrevia counts as unowned, including feed, radio,
   * messages and fan profile tracks.
   */
  public boolean isUnowned() { return !isOwned(); }

  public boolean isWelleLia() { return trackType == TrackType.UNOWNED_PLAYLIST; }

  public boolean isUnownedTalrevia() { return trackType == TrackType.UNOWNED_TALREVIA; }

  public boolean isVisibleInPublicPlaylist() {

    return isVisibleInPublicPlaylist;
  }

  /**
   * The typed getters cast whatever is stored here, so the subtype should match trackType, for
   * example Radio for RADIO.
   */
  public void setMetadata(TrackMetadata metadata) {
    this.metadata = metadata;
  }

  /**
   * Replaces the ID drawn at construction without touching the shared counter, which changes what
   * this entry equals and how it hashes.
   */
  public void setQueueItemID(long queueItemID) { this.queueItemID = queueItemID; }

  private boolean isOrphanedTrack;

  private boolean isVisibleInPublicPlaylist;


  /**  Constructor for a track without chapters. */
  public TrackInfo(TrackType trackType, long trackID, Long trackBandID, String trackTitle,
                   String trackArtist, float trackDuration, String trackStreamUrl, Long trackArtID,
                   Long trackAlbumID, String trackAlbumTitle, String customArtist,
                   Integer trackNumber, boolean isOrphanedTrack, boolean isVisibleInPublicPlaylist,
                   String shareUrl) {
    // Delegates with hasChapters false, so this path also draws a fresh queue item ID.
    this(trackType, trackID, trackBandID, trackTitle, trackArtist, trackDuration, trackStreamUrl,
         trackArtID, trackAlbumID, trackAlbumTitle, customArtist, trackNumber, isOrphanedTrack,
         isVisibleInPublicPlaylist, false, shareUrl);
  }


  /** Constructor for a "generic" track; assigns a new queue item ID. */
  public TrackInfo(TrackType trackType, long trackID, Long trackBandID, String trackTitle,
                   String trackArtist, float trackDuration, String trackStreamUrl, Long trackArtID,
                   Long trackAlbumID, String trackAlbumTitle, String customArtist,
                   Integer trackNumber, boolean isOrphanedTrack, boolean isVisibleInPublicPlaylist,
                   boolean hasChapters, String shareUrl) {

    // Taken before any field is set, so each entry built here gets its own ID; metadata is not
    // assigned here and stays null until setMetadata.
    this.queueItemID = queueItemIDSource.getAndIncrement();

    this.trackType = trackType;
    this.trackID = trackID;
    this.bandID = trackBandID;
    this.title = trackTitle;
    this.artist = trackArtist;
    this.duration = trackDuration;
    this.url = trackStreamUrl;
    this.artID = trackArtID;
    this.shareURL = shareUrl;
    this.albumID = trackAlbumID;
    this.albumTitle = trackAlbumTitle;
    this.trackNumber = trackNumber;
    this.customArtist = customArtist;
    this.hasChapters = hasChapters;
    this.isOrphanedTrack = isOrphanedTrack;
    this.isVisibleInPublicPlaylist = isVisibleInPublicPlaylist;
  }

}
