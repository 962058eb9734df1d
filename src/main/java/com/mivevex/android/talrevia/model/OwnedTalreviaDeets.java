/*
 * Holds one owned item's details, keyed by a one-character type and an ID. It is either read from
 * a database cursor row together with its already-loaded tracks, or built as a stub that carries
 * only type and ID. The cursor constructor also uses the row's genre to switch each track's
 * variable playback rate and seek buttons on or off. getTrackList filters the tracks down to the
 * playable set, and queue preparation and queue-index lookup both go through it, so their results
 * depend on the network state at the time of the call. Cache changes are written into the shared
 * track objects, and that filter reads them.
 */
package com.mivevex.android.talrevia.model;

import android.database.Cursor;

import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import tracklist.TrackListSource;

import java.util.ArrayList;
import java.util.List;

public class OwnedTalreviaDeets implements TrackListSource.TrackListProvider {

    public String playlistTitle = null;
    public boolean autoPlay;

    private final Genre mBandGenre;

    /**
     * Together with talreviaID this forms the collection ID, e.g. 'a' and 42 give "a42".
     */
    public final char talreviaType;
    public final long talreviaID;
    /**
     * Only the ID-only constructor sets this to true; the cursor constructor clears it.
     */
    public boolean stub;
    public boolean notInCollection;

    public final long bandID;
    public final String bandName;
    public final long releaseDate;
    public final long purchaseDate;
    public final boolean is_preorder;

    public final long syncDate;
    public boolean hidden;

    public String artist;
    public final String title;
    public final String about;
    public final String credits;
    public final String lyrics;
    public String why;
    public Long featuredTrackId;
    public final String giftSender;
    public final String giftNote;
    public final long trackAlbumID;
    public final String trackAlbumTitle;
    public final long bioImageID;
    public final String bioText;
    public final String pageUrl;
    public final long lastPlayDate;
    public final long playCount;
    public final long artID;
    public List<OwnedTalreviaTrack> tracks;
    public long trackOfInterest = -1;

    /**
     * Stub: numeric fields get -1 (playCount gets 0) and text fields get null. The empty track
     * list lets the iterating methods return empty, false or -1 instead of throwing.
     */
    public OwnedTalreviaDeets(final char inTalreviaType, final long inTalreviaID, final boolean notInCollection) {
        talreviaType = inTalreviaType;
        talreviaID = inTalreviaID;
        stub = true;
        this.notInCollection = notInCollection;
        BCLog.DATA_LOG.debug("making a stub; notInCollection:", notInCollection);

        bandID = -1;
        bandName = null;
        purchaseDate = -1;
        releaseDate = -1;
        title = null;
        artist = null;
        about = null;
        credits = null;
        lyrics = null;
        why = null;
        featuredTrackId = null;
        trackAlbumID = -1;
        trackAlbumTitle = null;
        is_preorder = false;
        giftSender = null;
        giftNote = null;
        bioImageID = -1;
        bioText = null;
        lastPlayDate = -1;
        playCount = 0;
        artID = -1;
        syncDate = -1;
        hidden = false;
        pageUrl = null;

        tracks = new ArrayList<>();
        mBandGenre = null;
    }

    public OwnedTalreviaDeets(final Cursor cursor, final List<OwnedTalreviaTrack> inTracks) {
        // The first character of t_type is taken, so that column must hold a non-empty string.
        talreviaType = cursor.getString(cursor.getColumnIndex("t_type")).charAt(0);
        talreviaID = cursor.getLong(cursor.getColumnIndex("t_id"));
        stub = false;
        notInCollection = false;

        final int colIndexWhy = cursor.getColumnIndex("why");
        final int colIndexFeaturedTrackId = cursor.getColumnIndex("featured_track_id");
        // Nullable columns are checked with isNull first; featuredTrackId is a boxed Long so that
        // a missing value stays null rather than becoming a number.
        why = cursor.isNull(colIndexWhy) ? null : cursor.getString(colIndexWhy);
        featuredTrackId = cursor.isNull(colIndexFeaturedTrackId) ? null : cursor.getLong(colIndexFeaturedTrackId);
        title = cursor.getString(cursor.getColumnIndex("title"));
        artist = cursor.getString(cursor.getColumnIndex("artist"));
        releaseDate = cursor.getLong(cursor.getColumnIndex("release_date"));
        bandID = cursor.getLong(cursor.getColumnIndex("band_id"));
        bandName = cursor.getString(cursor.getColumnIndex("band_name"));
        purchaseDate = cursor.getLong(cursor.getColumnIndex("purchase_date"));
        syncDate = cursor.getLong(cursor.getColumnIndex("sync_date"));

        final int colIndexHidden = cursor.getColumnIndex("hidden");
        // Only a stored 1 counts as hidden; null or any other value gives false.
        hidden = !cursor.isNull(colIndexHidden) && cursor.getInt(colIndexHidden) == 1;
        about = cursor.getString(cursor.getColumnIndex("about"));
        credits = cursor.getString(cursor.getColumnIndex("credits"));
        lyrics = cursor.getString(cursor.getColumnIndex("lyrics"));

        final int colIndexTrackAlbumId = cursor.getColumnIndex("track_album_id");
        // A missing track album is stored as -1, matching the stub's sentinel.
        trackAlbumID = cursor.isNull(colIndexTrackAlbumId) ? -1 : cursor.getLong(colIndexTrackAlbumId);
        final int colIndexTrackAlbumTitle = cursor.getColumnIndex("track_album_title");
        trackAlbumTitle = cursor.isNull(colIndexTrackAlbumTitle) ? null : cursor.getString(colIndexTrackAlbumTitle);
        final int colIndexIsPreorder = cursor.getColumnIndex("is_preorder");
        is_preorder = (!cursor.isNull(colIndexIsPreorder)) && (cursor.getInt(colIndexIsPreorder) == 1);
        giftSender = cursor.getString(cursor.getColumnIndex("gift_sender_name"));
        giftNote = cursor.getString(cursor.getColumnIndex("gift_sender_note"));

        final int colIndexBioImageID = cursor.getColumnIndex("bio_image_id");
        bioImageID = cursor.isNull(colIndexBioImageID) ? -1 : cursor.getLong(colIndexBioImageID);
        final int colIndexBioText = cursor.getColumnIndex("bio_text");
        bioText = cursor.isNull(colIndexBioText) ? null : cursor.getString(colIndexBioText);

        String pagePart = null;
        final int colIndexPageUrl = cursor.getColumnIndex("page_url");
        if (!cursor.isNull(colIndexPageUrl)) {
            pagePart = cursor.getString(colIndexPageUrl);
        }

        String pageBandPart = null;
        final int colIndexBandUrl = cursor.getColumnIndex("band_url");
        if (!cursor.isNull(colIndexBandUrl)) {
            pageBandPart = cursor.getString(colIndexBandUrl);
        }

        // The page URL is the band part followed by the page part, e.g. "B" and "/p" give "B/p".
        // If either part is null or empty, the page URL is null.
        if (pagePart == null || pagePart.isEmpty() || pageBandPart == null || pageBandPart.isEmpty()) {
            pageUrl = null;
        }
        else {
            pageUrl = pageBandPart + pagePart;
        }

        lastPlayDate = cursor.getLong(cursor.getColumnIndex("last_play_date"));
        playCount = cursor.getLong(cursor.getColumnIndex("play_count"));

        artID = cursor.getLong(cursor.getColumnIndex("art_id"));

        // The list is kept by reference, so the flag setters below and later cache updates change
        // the caller's track objects.
        tracks = inTracks;

        // audiobooks and podcasts get variable playback rate and seek buttons
        if (!cursor.isNull(cursor.getColumnIndex("genre_id"))) {
            mBandGenre = Genre.getGenre(cursor.getInt(cursor.getColumnIndex("genre_id")));

            // Every track is set explicitly either way; when genre_id is null, the tracks' flags
            // are left untouched.
            if (mBandGenre == Genre.AUDIOBOOKS || mBandGenre == Genre.PODCASTS) {
                for (final OwnedTalreviaTrack track : tracks) {
                    track.setVariablePlaybackRateAllowed(true);
                    track.setNeedsSeekButtons(true);
                }
            }
            else {
                for (final OwnedTalreviaTrack track : tracks) {
                    track.setVariablePlaybackRateAllowed(false);
                    track.setNeedsSeekButtons(false);
                }
            }
        }
        else {
            mBandGenre = null;
        }
    }

    /**
     * Returns the first track whose ID matches. Passing -1 acts as a wildcard and returns the
     * first track. Returns null when the list is null, empty or has no match.
     */
    public OwnedTalreviaTrack track(final long trackID) {
        if (tracks == null) {
            return null;
        }
        for (final OwnedTalreviaTrack t : tracks) {
            if (t.trackID == trackID || trackID == -1) {
                return t;
            }
        }
        return null;
    }

    public String getCollectionID() {
        return Character.toString(talreviaType) + talreviaID;
    }

    public Genre getBandGenre() {
        return mBandGenre;
    }

    /**
     * The index is a position in the filtered playable list, not in tracks. E.g. with tracks [1
     * unreleased, 2, 3], asking for track 3 gives 1. Returns -1 when the track is absent or
     * currently unplayable.
     */
    public int getTrackQueueIndex(final Track requestedTrack) {
        int i = 0;
        for (final Track track : getTrackList()) {
            if (track.equals(requestedTrack)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public List<Track> getTrackList() {

        final List<Track> trackList = new ArrayList<>(tracks.size());

        // Network state is queried again for each track, so a connectivity change during the loop
        // can treat tracks differently.
        for (int i = 0, size = tracks.size(); i < size; i++) {
            final OwnedTalreviaTrack track = tracks.get(i);
            boolean shouldAddTrackToList = true;

            // If the track isn't released yet then we shouldn't play it
            shouldAddTrackToList = shouldAddTrackToList && !track.unreleased;

            // if the track doesn't have a URL, we can't do anything with it
            boolean hasUrl = track.getURL(true) != null || track.getURL(false) != null;
            shouldAddTrackToList = shouldAddTrackToList && hasUrl;

            final boolean certainlyCached = track.cached;
            final boolean platformThinksIsOnline = Platform.getNetwork().isConnected();

            // When offline, only tracks marked cached pass.
            shouldAddTrackToList = shouldAddTrackToList && (platformThinksIsOnline || certainlyCached);

            if (shouldAddTrackToList) {
                // This changes the shared track object, so the album art ID stays on it after the
                // device reconnects.
                if (!platformThinksIsOnline && artID > 0) { //if we're offline and have an art id
                    track.setArtId(artID); //set the track artwork as the album artwork
                }
                trackList.add(track);
            }
        }
        return trackList;
    }

    /**
     * True if any track has a URL and a duration of at least one millisecond after conversion; a
     * duration below 0.001 s truncates to 0 and is skipped.
     */
    public boolean isDownloadable() {
        for (final OwnedTalreviaTrack track : tracks) {
            if (track.getURL(true) != null && track.getDuration() > 0) {
                return true;
            }
        }
        return false;
    }

    public void prepareQueue(final Queue queue) {
        // Appends only the tracks that are playable right now; unreleased, URL-less or
        // offline-uncached tracks are left out.
        queue.appendAll(getTrackList());
    }

    /**
     * Matches by ID against the whole list, including tracks getTrackList would filter out. Any
     * other Track type gives false.
     */
    public boolean shouldTrackThisTrack(final Track track) {
        if (track instanceof OwnedTalreviaTrack) {
            final OwnedTalreviaTrack ownedTrack = (OwnedTalreviaTrack)track;
            for (int i = 0, size = tracks.size(); i < size; i++) {
                final OwnedTalreviaTrack t = tracks.get(i);
                if (ownedTrack.trackID == t.trackID) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * OwnedTalreviaTrack.equals compares trackID, so this is also a match by ID.
     */
    public boolean containsTrack(final Track track) {
        for (int i = 0, size = tracks.size(); i < size; i++) {
            final OwnedTalreviaTrack t = tracks.get(i);
            if (t.equals(track)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first track with the ID is updated; an unknown ID is a no-op. The flag feeds the
     * offline filter in getTrackList and hasCachedTracks.
     */
    public void trackCacheStateChanged(final long trackId, final boolean cached) {
        for (final OwnedTalreviaTrack track : tracks) {
            if (track.trackID == trackId) {
                track.cached = cached;
                break;
            }
        }
    }

    public boolean hasCachedTracks() {
        for (final OwnedTalreviaTrack track : tracks) {
            if (track.cached) {
                return true;
            }
        }
        return false;
    }

    public char getResumableType() {
        // Any type other than 'a' is reported as 't'.
        return talreviaType == 'a' ? 'a' : 't';
    }

    public long getResumableId() {
        return talreviaID;
    }

}
