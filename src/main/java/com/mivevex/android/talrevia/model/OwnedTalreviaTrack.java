/*
 * A playable owned track, built from a cursor row read by fixed column positions or from an ID
 * with placeholder metadata. It serves the player through several interfaces. Stream URLs come
 * from the row and can be rewritten through an audio cache server, keyed per quality by
 * getCacheKey. Identity rests on trackID alone: equals and hashCode use nothing else. The genre
 * decides whether looping and shuffling are allowed, while the playback-rate and seek flags are
 * set from outside, by OwnedTalreviaDeets.
 */
package com.mivevex.android.talrevia.model;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivevex.android.R;
import com.mivevex.android.controller.IntentExtras;
import com.mivevex.android.playback.model.FindableTrack;
import com.mivevex.android.playback.model.LoopableTrack;
import com.mivevex.android.playback.model.ShuffleableTrack;
import com.mivevex.android.playback.model.TrackMetadata;
import com.mivevex.android.playback.queue.QueuePopulator;
import com.mivevex.android.shared.audiocache.AudioCacheServer;
import com.mivevex.android.shared.player.CacheableTrack;
import com.mivevex.android.shared.player.TrackWithExtras;
import com.mivevex.android.shared.player.Track;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.data.Genre;

import com.mivevex.android.talrevia.playback.AlbumLoopPopulator;
import com.mivevex.android.talrevia.playback.AlbumShufflePopulator;
import com.mivevex.tellato.model.ModelController;

public class OwnedTalreviaTrack implements FindableTrack, LoopableTrack, ShuffleableTrack, CacheableTrack, TrackMetadata, TrackWithExtras, Cloneable {
    public final long trackID;

    public final String title;
    public final String artist;
    public final String lyrics;
    /**
     * getDuration multiplies this by 1000 and truncates, e.g. 215.5 gives 215500.
     */
    public final float duration;
    public final long trackNumber;
    public final long albumID;

    private final long bandID;
    private final int genreID;

    /**
     * Mutable; OwnedTalreviaDeets.trackCacheStateChanged updates it, and its offline filtering
     * reads it.
     */
    public boolean cached;
    public final boolean unreleased;
    public String audioURL;
    public String hqAudioURL;
    public String trackArtist;
    private long artID;

    private final String albumTitle;

    /**
     * Built lazily by toString and then reused.
     */
    private String mStringRepresentation;
    private boolean mVariablePlaybackRateAllowed = false;
    private boolean mNeedsSeekButtons;

    private Integer mPreferredStackId = R.id.switcher_collection;

    /**
     * Placeholder with empty title and artist and zero duration. Because equality uses only
     * trackID, it matches a full track with the same ID.
     */
    public OwnedTalreviaTrack(final long inTrackID) {
        this(inTrackID, "", "", 0);
    }

    public OwnedTalreviaTrack(final long inTrackID, final String inTitle, final String inArtist, final float inDuration) {
        trackID = inTrackID;

        title = inTitle;
        artist = inArtist;
        duration = inDuration;

        // An albumID of 0 makes canLoopParent and canShuffleParent return false for such tracks.
        albumID = 0;
        bandID = -1;

        lyrics = null;
        trackNumber = -1;
        cached = false;
        unreleased = false;
        trackArtist = null;
        artID = 0;

        albumTitle = null;
        genreID = -1;
    }

    public OwnedTalreviaTrack(final Cursor cursor) {
        // Columns by position: 0 id, 1 title, 2 track artist, 3 duration, 4 number, 5 lyrics, 6
        // album title, 7 album id, 8 artist, 9 band, 10 genre, 11 art, 12 URL, 13 HQ URL, 14 cache
        // marker. The query must keep this order.
        trackID = cursor.getLong(0);
        albumID = cursor.getLong(7);
        title = cursor.getString(1);
        artist = cursor.getString(8);
        lyrics = cursor.getString(5);
        duration = cursor.getFloat(3);
        trackNumber = cursor.getLong(4);
        // The track counts as cached whenever column 14 is non-null, and as unreleased whenever
        // the standard URL in column 12 is null.
        cached = !cursor.isNull(14);
        unreleased = cursor.isNull(12);
        trackArtist = cursor.getString(2);
        albumTitle = cursor.getString(6);
        artID = cursor.getLong(11);
        bandID = cursor.getLong(9);
        genreID = cursor.getInt(10);

        // Unreleased tracks keep both URLs null.
        if (!unreleased) {
            audioURL = cursor.getString(12);
            hqAudioURL = cursor.getString(13);
        }
    }

    /**
     * Same columns as the cursor constructor. Both URLs are routed through the cache server under
     * the key of their quality, so a cached copy is served from the cache and any other is proxied.
     */
    public OwnedTalreviaTrack(final Cursor cursor, final AudioCacheServer cacheServer) {
        this(cursor);

        // The standard URL is non-null whenever the track is released, so only the HQ URL needs a
        // null check.
        if (!unreleased) {
            audioURL = cacheServer.getStreamUrl(audioURL, getCacheKey(false), null);
            if (hqAudioURL != null) {
                hqAudioURL = cacheServer.getStreamUrl(hqAudioURL, getCacheKey(true), null);
            }
        }
    }

    /**
     * Audio cache key of a track in one quality, e.g. "1234-hq".
     */
    public static String getCacheKey(final long trackID, final boolean hq) {
        // E.g. track 1234 at standard quality gives "1234-lq".
        return trackID + (hq ? "-hq" : "-lq");
    }

    @Override
    public String getCacheKey(final boolean hq) {
        return getCacheKey(trackID, hq);
    }

    @Override
    public String toString() {
        if (mStringRepresentation != null) {
            return mStringRepresentation;
        }

        return mStringRepresentation = new StringBuilder(50)
                .append("OwnedTalreviaTrack<").append("title=\"").append(title).append("\"")
                .append(" artist=\"").append(getArtist(0)).append("\"").append(" id=\"").append(trackID).append("\"")
                .append(">").toString();
    }

    @Override
    public String getURL(final boolean is_hq) {
        // An HQ request falls back to the standard URL when there is no HQ one; a standard request
        // never returns the HQ URL.
        String url;
        if (is_hq) {
            url = hqAudioURL;
            if (url != null) {
                return url;
            }
        }
        return audioURL;
    }

    @Override
    public int getDuration() {
        return (int)(duration * 1000.f);
    }

    @Override
    public boolean equals(final Track object) {
        // Both equals overloads compare only trackID, so title, URLs and cache state play no part.
        return object instanceof OwnedTalreviaTrack && ((OwnedTalreviaTrack)object).trackID == trackID;
    }

    @Override
    public boolean equals(final Object object) {
        return object instanceof OwnedTalreviaTrack && ((OwnedTalreviaTrack)object).trackID == trackID;
    }

    @Override
    public int hashCode() {
        // XORs the high and low 32 bits of the ID, which keeps it consistent with the ID-only
        // equals.
        return (int)(trackID ^ (trackID >>> 32));
    }

    @Override
    public Track copyTrack() {
        try {
            // Object.clone copies fields shallowly; since the class implements Cloneable, the
            // catch only wraps an exception that should not arise.
            return (OwnedTalreviaTrack)clone();
        }
        catch (final CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getAlbumName(final long queueIndex) {
        return albumTitle;
    }

    @Override
    public String getArtist(final long queueIndex) {
        // The track-level artist wins unless it is null or empty; otherwise the row's artist is
        // used.
        return TextUtils.isEmpty(trackArtist) ? artist : trackArtist;
    }

    @Override
    public String getTitle(final long queueIndex) {
        return title;
    }

    public void setArtId(final long inArtId) {
        artID = inArtId;
    }

    @Override
    public int getTrackNumber(final long queueIndex) {
        // Zero or negative numbers, including the placeholder's -1, are reported as -1.
        if (trackNumber > 0) {
            return (int)trackNumber;
        }
        return -1;
    }

    @Override
    public boolean isVariableRateAllowed() {
        return mVariablePlaybackRateAllowed;
    }

    public void setVariablePlaybackRateAllowed(final boolean allowed) {
        mVariablePlaybackRateAllowed = allowed;
    }

    @Override
    public boolean needsSeekButtons() {
        return mNeedsSeekButtons;
    }

    public void setNeedsSeekButtons(final boolean needsSeekButtons) {
        mNeedsSeekButtons = needsSeekButtons;
    }

    @Override
    public long getId(final long queueIndex) {
        return trackID;
    }

    public long getBandId(final long queueIndex) {
        return bandID;
    }

    @Override
    public String getTrackArtistName(final long queueIndex) {
        return TextUtils.isEmpty(trackArtist) ? artist : trackArtist;
    }

    @Override
    public long getAlbumId(final long queueIndex) {
        return albumID;
    }

    @Override
    public Bundle getTrackLocatorIntentExtras() {
        final Bundle extras = new Bundle();

        // Defaults to locating the track itself. If the album is owned, e.g. albumID 42 passes
        // ownsTalrevia("a42"), it points at the album instead.
        extras.putString(IntentExtras.TARGET, "talrevia");
        extras.putChar("talreviaType", 't');
        extras.putLong("talreviaID", trackID);

        // point at the album instead when it is available
        if (albumID > 0 && ModelController.getInstance().ownsTalrevia("a" + albumID)) {
            extras.putChar("talreviaType", 'a');
            extras.putLong("talreviaID", albumID);
        }

        return extras;
    }

    @Override
    public int getPreferredStackId() {
        return mPreferredStackId;
    }

    public void setPreferredStackId(final int mPreferredStackId) {
        this.mPreferredStackId = mPreferredStackId;
    }

    @Override
    public boolean canLoopTrack() {
        // Podcasts and audiobooks cannot loop or shuffle; looping or shuffling the parent also
        // needs a positive albumID.
        return !isPodcastOrAudiobook();
    }

    @Override
    public boolean canLoopParent() {
        return albumID > 0 && !isPodcastOrAudiobook();
    }

    @Override
    public QueuePopulator getLoopSiblingsPopulator() {
        return new AlbumLoopPopulator(this);
    }

    @Override
    public boolean canShuffleParent() {
        return albumID > 0 && !isPodcastOrAudiobook();
    }

    @Override
    public QueuePopulator getShuffleSiblingsPopulator() {
        return new AlbumShufflePopulator(this);
    }

    @Override
    public boolean canShuffleWithCollection() {
        return !isPodcastOrAudiobook();
    }

    public boolean isPodcastOrAudiobook() {
        // Placeholder tracks carry genreID -1, which is compared against the two genre IDs like
        // any other value.
        return genreID == Genre.AUDIOBOOKS.getId() || genreID == Genre.PODCASTS.getId();
    }

    /**
     * The values are stored as given, without the cache-server rewriting done by the two-argument
     * constructor, and unreleased keeps its value.
     */
    public void updateAudioURLs(final String audioURL, final String hqAudioURL) {
        this.audioURL = audioURL;
        this.hqAudioURL = hqAudioURL;
    }

    @Override
    public TrackInfo toTrackInfo() {
        // Only the standard audioURL is passed on, not the HQ one, and trackNumber is narrowed to
        // int.
        return new TrackInfo(TrackInfo.TrackType.OWNED_TALREVIA, trackID, bandID, title, artist, duration,
                audioURL, artID, albumID, albumTitle, trackArtist, (int)trackNumber, false, false, null);
    }
}
