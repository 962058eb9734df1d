/*
 * Holds one track as the collection screens see it: identity, band and album details, audio links,
 * cache progress, text extras and, when the track sits in a playlist, that entry's ID, note and
 * colour. Instances come from one of two value constructors or from the copy constructor, and only
 * cache state, playlist IDs, track number and track type can change afterwards. Getters add
 * fallbacks: missing HQ audio falls back to the normal URL, and a missing type reads as owned.
 * toTrackInfo turns the track into the player's TrackInfo. Two static helpers count tracks hidden
 * from public playlists.
 */
package com.mivevex.tellato.collection.data;

import com.mivevex.tellato.player.data.TrackInfo;

import java.util.List;
import java.util.Objects;

import util.StringUtils;

public class CollectionTrack {

    private long trackID;
    private String title;
    private String artist;
    private long bandID;
    private String bandName;
    /**
     * Null means no artwork; the full value constructor turns an incoming 0 into null.
     */
    private Long artID;
    private Long releaseDate;

    private Long playlistID;
    private Long playlistItemID;
    private String playlistItemNote;
    private String playlistItemNoteBgColor;
    private boolean isVisibleInPublicPlaylists;

    private Long albumID;
    private String albumTitle;
    private String albumArtist;
    /**
     * 0 when the caller passed no number.
     */
    private int trackNumber;
    private boolean isOrphanedTrack;

    private float duration;
    private String audioURL;
    private String hqAudioURL;
    /**
     * Only exactly 1 counts as cached in isCached; anything lower, such as 0.5, does not.
     */
    private float cacheState;
    private long cacheSize;

    private String about;
    private String credits;
    private String lyrics;

    private String pageURL;

    private Long audioNewDate;

    private TrackInfo.TrackType trackType;

    /**
     * No-argument constructor reachable only inside this class or through reflection; it leaves
     * every field at its Java default.
     */
    private CollectionTrack() {

    }

    /**
     * This is a copy constructor that creates a copy of a track
     * @param track The track to copy
     */
    public CollectionTrack(CollectionTrack track) {
        // Copies every field, including audioNewDate and trackType, which the value constructors
        // never set.
        trackID = track.trackID;
        title = track.title;
        artist = track.artist;
        bandID = track.bandID;
        bandName = track.bandName;
        artID = track.artID;
        releaseDate = track.releaseDate;
        playlistID = track.playlistID;
        playlistItemID = track.playlistItemID;
        playlistItemNote = track.playlistItemNote;
        playlistItemNoteBgColor = track.playlistItemNoteBgColor;
        isVisibleInPublicPlaylists = track.isVisibleInPublicPlaylists;
        albumID = track.albumID;
        albumTitle = track.albumTitle;
        albumArtist = track.albumArtist;
        trackNumber = track.trackNumber;
        isOrphanedTrack = track.isOrphanedTrack;
        duration = track.duration;
        audioURL = track.audioURL;
        audioNewDate = track.audioNewDate;
        hqAudioURL = track.hqAudioURL;
        cacheState = track.cacheState;
        cacheSize = track.cacheSize;
        about = track.about;
        credits = track.credits;
        lyrics = track.lyrics;
        pageURL = track.pageURL;
        trackType = track.trackType;
    }

    /**
     * Shortcut for tracks outside a playlist: passes null for the four playlist-item values and
     * forwards everything else unchanged.
     */
    public CollectionTrack(long trackID, String title, String artist, long bandID, String bandName, Long artID, Long releaseDate,
                           Long albumID, String albumTitle, String albumArtist, Integer trackNumber, boolean isOrphanedTrack, float duration,
                           String audioURL, String hqAudioURL, float cacheState, long cacheSize, String about, String credits,
                           String lyrics, String pageURL, boolean isVisibleInPublicPlaylists) {
        this(trackID, title, artist, bandID, bandName, artID, releaseDate, null, null, null, null, albumID, albumTitle, albumArtist,
                trackNumber, isOrphanedTrack, duration, audioURL, hqAudioURL, cacheState, cacheSize, about, credits, lyrics, pageURL,
                isVisibleInPublicPlaylists);
    }

    public CollectionTrack(long trackID, String title, String artist, long bandID, String bandName, Long artID, Long releaseDate,
                           Long playlistID, Long playlistItemID, String playlistItemNote, String playlistItemNoteBgColor, Long albumID,
                           String albumTitle, String albumArtist, Integer trackNumber, boolean isOrphanedTrack, float duration, String audioURL,
                           String hqAudioURL, float cacheState, long cacheSize, String about, String credits,
                           String lyrics, String pageURL, boolean isVisibleInPublicPlaylists) {
        this.trackID = trackID;
        this.title = title;
        this.artist = artist;
        this.bandID = bandID;
        this.bandName = bandName;
        // A 0 art ID is stored as null, so getArtID never returns 0 from this constructor; for
        // example, 0 gives null and 42 stays 42.
        this.artID = (artID != null && artID == 0) ? null : artID;

        this.releaseDate = releaseDate;

        this.playlistID = playlistID;
        this.playlistItemID = playlistItemID;
        this.playlistItemNote = playlistItemNote;
        this.playlistItemNoteBgColor = playlistItemNoteBgColor;
        this.isVisibleInPublicPlaylists = isVisibleInPublicPlaylists;

        this.albumID = albumID;
        this.albumTitle = albumTitle;
        this.albumArtist = albumArtist;
        // A null track number unboxes to 0 here rather than throwing.
        this.trackNumber = (trackNumber != null) ? trackNumber : 0;
        this.isOrphanedTrack = isOrphanedTrack;
        this.duration = duration;
        this.audioURL = audioURL;
        this.hqAudioURL = hqAudioURL;
        this.cacheState = cacheState;
        this.cacheSize = cacheSize;
        this.about = about;
        this.credits = credits;
        this.lyrics = lyrics;
        this.pageURL = pageURL;
    }

    private String getCustomArtist() {
        // Prefers the track's own artist, then the album artist; null only if both are null.
        return (artist != null) ? artist : (albumArtist != null) ? albumArtist : null;
    }

    /**
     * Stops at the first track hidden from public playlists; an empty list gives false.
     */
    public static boolean hasPrivateTracks(List<CollectionTrack> tracks) {
        for (CollectionTrack t : tracks) {
            if (!t.isVisibleInPublicPlaylists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the whole list; for three tracks with one hidden, the result is 1.
     */
    public static int privateTrackCount(List<CollectionTrack> tracks) {
        int count = 0;
        for (CollectionTrack t : tracks) {
            if (!t.isVisibleInPublicPlaylists()) {
                ++count;
            }
        }

        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CollectionTrack track = (CollectionTrack)o;
        // Equality and hashCode use only trackID, so the same track in two playlist entries, or at
        // two cache states, counts as equal and shares a hash bucket.
        return trackID == track.trackID;
    }

    public String getAbout() {
        return about;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public Long getAlbumId() {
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

    public Long getAudioNewDate() {
        return audioNewDate;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public long getBandID() {
        return bandID;
    }

    public String getBandName() {
        return bandName;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public float getCacheState() {
        return cacheState;
    }

    public String getCredits() {
        return credits;
    }

    public float getDuration() {
        return duration;
    }

    public String getHqAudioURL() {
        // Returns the normal audio URL when no HQ URL was given, so it is null only when both are
        // null.
        return (hqAudioURL != null) ? hqAudioURL : getAudioURL();
    }

    public long getID() {
        return trackID;
    }

    public String getLyrics() {
        return lyrics;
    }

    public String getPageURL() {
        return pageURL;
    }

    public Long getPlaylistID() {
        return playlistID;
    }

    public Long getPlaylistItemID() {
        return playlistItemID;
    }

    public String getPlaylistItemNote() {
        return playlistItemNote;
    }

    public String getPlaylistItemNoteBgColor() {
        return playlistItemNoteBgColor;
    }

    public Long getReleaseDate() {
        return releaseDate;
    }

    public String getShareURL(CollectionBandInfo bandInfo) {
        // Joins the band page URL and the track page path by plain concatenation; for example,
        // band "B" with track "/t" gives "B/t". Returns null if either part fails the
        // StringUtils.isEmpty check or bandInfo is null.
        return (!StringUtils.isEmpty(pageURL) && bandInfo != null && !StringUtils.isEmpty(bandInfo.getPageURL())) ?
            bandInfo.getPageURL() + pageURL :
            null;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public TrackInfo.TrackType getTrackType() {
        // An unset type reads as OWNED_TALREVIA. The value constructors leave it unset.
        return (trackType != null) ? trackType : TrackInfo.TrackType.OWNED_TALREVIA;
    }

    public boolean hasLyrics() {
        return !StringUtils.isEmpty(lyrics);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trackID);
    }

    public boolean isCached() {
        return cacheState == 1;
    }

    /**
     * Uses getHqAudioURL, so either audio URL is enough; a duration of 0 or less still makes the
     * track not downloadable.
     */
    public boolean isDownloadable() {
        return getHqAudioURL() != null && duration > 0;
    }

    public boolean isVisibleInPublicPlaylists() {
        return isVisibleInPublicPlaylists;
    }

    public void setCacheState(float cacheState) {
        this.cacheState = cacheState;
    }

    public void setPlaylistID(Long playlistID) {
        this.playlistID = playlistID;
    }

    public void setPlaylistItemID(Long playlistItemID) {
        this.playlistItemID = playlistItemID;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setTrackType(TrackInfo.TrackType trackType) {
        this.trackType = trackType;
    }

    public TrackInfo toTrackInfo(String collectionScreen) {
        // Passes the artist fallback and the defaulted track type instead of the raw fields.
        return new TrackInfo(getTrackType(), trackID, bandID, title, bandName, duration, audioURL, artID, albumID, albumTitle,
            getCustomArtist(), trackNumber, isOrphanedTrack, isVisibleInPublicPlaylists, collectionScreen);
    }

    public boolean trackArtistMatchesAlbumArtist() {
        // A null artist is compared as "", so it matches an album artist of "" but not a null one;
        // both null gives false.
        String trackArtist = artist != null ? artist : "";
        return trackArtist.equals(albumArtist);
    }
}
