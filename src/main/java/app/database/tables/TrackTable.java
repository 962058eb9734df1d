/*
 * Maps collection tracks to the tracks table, whose layout is the shared talrevia base columns
 * followed by track-specific ones, plus an index on album_id. saveTracks writes tracks with INSERT
 * OR REPLACE by id. getTracks reads them back by track id or album id, joined with album, band,
 * collection and talrevia_stats data, so a track is returned only once its 't' stats row exists.
 * removeMissingAlbumTracks and deleteOrphanedTracks delete track rows that are not 't' collection
 * items: the first limits this to one album and the tracks passed in, and the second also requires
 * that the track's album row is gone.
 */
package app.database.tables;

import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.Schema;
import com.mivevex.shared.util.BCLog;
import app.database.Database;
import util.ArrayUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** Tracks database representation */
public class TrackTable extends TalreviaTable {

    /**
     * is_visible_in_public_playlists defaults to 1, so rows written without a value count as
     * visible.
     */
    public static final String[] extraColumns = new String[]{
            "duration FLOAT NOT NULL DEFAULT 0.0",
            "album_id INTEGER",
            "track_number INTEGER",
            "audio_url TEXT",
            "hq_audio_url TEXT",
            "lyrics TEXT",
            "is_visible_in_public_playlists INTEGER NOT NULL DEFAULT 1"
    };

    /**
     * The id column from baseColumns is the INTEGER PRIMARY KEY here, and no key column list is
     * passed, unlike the stats and wishlist schemas.
     */
    public static final Schema schema = new Schema(9, "tracks", ArrayUtils.concat(baseColumns, extraColumns), null) {
        @Override
        public void createTable(Database.Connection aDB) {
            super.createTable(aDB);
            // The version 8 upgrade creates the same index. IF NOT EXISTS keeps either path from
            // failing when the index is already there.
            aDB.execSQL("CREATE INDEX IF NOT EXISTS tracks_album_id ON tracks (album_id)");
        }

        @Override
        public void failIncompatible(Database.Connection aDB, int aOldVersion) {
            // Old version 8 gets the album_id index. Version 9 gets the public playlist visibility
            // column with default 1, so existing tracks read back as visible. Other versions go to
            // Schema's own handling.
            switch (aOldVersion) {
                case 8:
                    aDB.execSQL("CREATE INDEX IF NOT EXISTS tracks_album_id ON tracks (album_id)");
                    break;
                case 9:
                    aDB.execSQL("ALTER TABLE tracks ADD COLUMN is_visible_in_public_playlists INTEGER NOT NULL DEFAULT 1");
                    break;
                default:
                    super.failIncompatible(aDB, aOldVersion);
                    break;
            }
        }
    };

    /**
     * Collects the ids of the given tracks plus every track stored under aAlbumId, drops those
     * that are 't' collection items, and deletes the rest. A passed track is therefore deleted as
     * well unless it is a collection item. A null list is a no-op that returns true, while an
     * empty list still checks the album's stored tracks.
     */
    public static boolean removeMissingAlbumTracks(Database.Connection aDB, long aAlbumId, List<CollectionTrack> aTracks) {
        if(aTracks == null) {
            return true;
        }

        //Limit on number of expressions is 999. Process these in 600 chunks first then the rest of the functionality will work with the smaller set
        if (aTracks.size() > 999) {
            // Example: 1500 tracks recurse on indices 600 to 1499, which is 900 tracks, under the
            // limit and handled in one pass. This call then continues with the first 600. A
            // failure in the recursive part returns false before the first chunk is touched.
            if(!removeMissingAlbumTracks(aDB, aAlbumId, aTracks.subList(600, aTracks.size()))) {
                return false;
            }
            aTracks = aTracks.subList(0, 600);
        }

        StringBuilder whereClause = new StringBuilder(100);
        List<String> whereArgs = new ArrayList<>(aTracks.size());
        Set<Long> trackIDs = new HashSet<>(aTracks.size());

        // Placeholders and string arguments grow together, so the n-th "?" binds the n-th entry of
        // whereArgs. trackIDs holds the same ids as longs for the delete step.
        for (CollectionTrack track : aTracks) {
            if (!whereArgs.isEmpty()) {
                whereClause.append(", ");
            }
            whereClause.append("?");
            whereArgs.add(String.valueOf(track.getID()));
            trackIDs.add(track.getID());
        }

        try (Database.Cursor allTracks = aDB.query("SELECT t.id AS id FROM tracks AS t WHERE t.album_id = ?", String.valueOf(aAlbumId))) {
            while (allTracks != null && allTracks.next()) {
                String trackIdString = allTracks.getString(0);
                // Ids are compared as decimal strings, so a stored id matches when its text equals
                // String.valueOf of a passed id. Ids already in the list are not added twice.
                if (!whereArgs.contains(trackIdString)) {
                    if (!whereArgs.isEmpty()) {
                        whereClause.append(", ");
                    }
                    whereClause.append("?");
                    whereArgs.add(trackIdString);
                    trackIDs.add(allTracks.getLong(0));
                }
            }
        }


        String[] tmpArgs = new String[whereArgs.size()];
        whereArgs.toArray(tmpArgs);
        // Any id that is also a 't' collection item is taken out of trackIDs, so standalone
        // collection tracks are kept even when they belong to this album.
        try (Database.Cursor keepTracks = aDB.query("SELECT t.id AS id FROM tracks AS t JOIN collection_items AS ci ON ci.talrevia_type = 't' AND ci.talrevia_id = t.id WHERE t.id IN (" + whereClause + ")", tmpArgs)) {
            while (keepTracks != null && keepTracks.next()) {
                trackIDs.remove(keepTracks.getLong(0));
            }
        }

        // finally delete any remaining tracks
        for (Long id : trackIDs) {
            // The loop stops at the first failed delete and returns false. Deletes already done
            // are not undone here, and the order follows the HashSet, not the track list.
            if(!aDB.execute("DELETE FROM tracks WHERE id = ?", String.valueOf(id))) {
                return false;
            }
        }

        return true;
    }

    /**
     * A track counts as orphaned when no albums row matches its album_id, which includes a null
     * album_id, and it is not a 't' collection item.
     */
    private static List<Long> findOrphanedTrackIds(Database.Connection aDB) {
        List<Long> trackIds = new LinkedList<>();
        String findOrphanedQuery = "SELECT t.id AS id" +
                " FROM tracks AS t" +
                " LEFT JOIN albums AS a ON a.id = t.album_id" +
                " LEFT JOIN collection_items AS ci ON ci.talrevia_type = 't' AND ci.talrevia_id = t.id" +
                " WHERE ci.talrevia_id IS NULL AND a.id IS NULL";

        try (Database.Cursor trackCursor = aDB.rawQuery(findOrphanedQuery)) {
            if (trackCursor != null) {
                int idCol = trackCursor.getColumnIndex("id");
                while (trackCursor.next()) {
                    trackIds.add(trackCursor.getLong(idCol));
                }
            }
        }
        return trackIds;
    }

    public static void deleteOrphanedTracks(Database.Connection aDB) {
        // All ids are gathered and the cursor is closed before any delete runs.
        List<Long> tracksToDelete = findOrphanedTrackIds(aDB);
        if (!tracksToDelete.isEmpty()) {
            BCLog.DATA_LOG.warn("GCing", tracksToDelete.size(), "tracks");
            for (long trackID : tracksToDelete) {
                // Delete results are ignored, so every orphan is attempted.
                aDB.execute("DELETE FROM tracks WHERE id = ?", String.valueOf(trackID));
            }
        }
    }

    // Retrieve all the existing tracks that match the supplied parameters
    public static List<CollectionTrack> getTracks(Database.Connection aDB, String aTalreviaType, Long... aKnownTrackIDs) {
        List<CollectionTrack> result = new ArrayList<>(10);
        // The ids are written into the SQL text with the ", " separator rather than bound as
        // arguments. With type "a", these values are matched against album_id instead of the track
        // id.
        String trackIds = StringUtils.join(", ", Arrays.asList(aKnownTrackIDs));
        String whereFilter;
        // Switching on a null aTalreviaType throws NullPointerException, as for any string switch.
        // Any value other than "a" or "t" is logged as an error and handled as "t".
        switch (aTalreviaType) {
            case "a":
                whereFilter = "t.album_id IN ("+ trackIds +")";
                break;
            case "t":
            //$FALL-THROUGH$
            default:
                if (!aTalreviaType.equals("t")) {
                    BCLog.DATA_LOG.error("bad talreviaType", aTalreviaType, ", using 't' for track");
                }
                whereFilter = "t.id IN ("+ trackIds +")";
                break;
        }

        // The inner JOIN on talrevia_stats drops tracks with no 't' stats row. Track artist and art
        // fall back to the album's values. is_orphaned_track is 1 only when the track has an
        // album_id but that album is not an 'a' collection item.
        String trackQuery = "SELECT" +
                "     t.id, t.title, t.band_id, t.release_date," +
                "     COALESCE(t.artist, a.artist) AS artist, COALESCE(t.art_id, a.art_id) AS art_id," +
                "     t.album_id, t.track_number, t.duration, t.audio_url, t.hq_audio_url," +
                "     t.about, t.credits, t.lyrics, t.page_url," +
                "     a.title AS album_title," +
                "     COALESCE(a.artist, ab.name) AS album_artist," +
                "     b.name AS band_name," +
                "     CASE WHEN collection_album.talrevia_id IS NULL AND t.album_id IS NOT NULL THEN 1 ELSE 0 END AS is_orphaned_track," +
                "     tstats.audio_cache_date IS NOT NULL AS cache_state," +
                "     COALESCE(tstats.audio_cache_size, 0) AS cache_size," +
                "     t.is_visible_in_public_playlists" +
                " FROM tracks AS t" +
                " LEFT JOIN albums AS a ON a.id = t.album_id" +
                " LEFT JOIN bands AS b ON b.id = t.band_id" +
                " LEFT JOIN bands AS ab ON a.band_id = ab.id" +
                " LEFT JOIN collection_items AS collection_album ON collection_album.talrevia_type = 'a' AND collection_album.talrevia_id = t.album_id" +
                " JOIN talrevia_stats AS tstats ON tstats.talrevia_type = 't' AND tstats.talrevia_id = t.id" +
                " WHERE " + whereFilter +
                "ORDER BY t.track_number";

        // A null cursor yields an empty list. Rows come back ordered by track_number.
        try (Database.Cursor trackCursor = aDB.rawQuery(trackQuery)) {
            if (trackCursor != null) {
                int idCol = trackCursor.getColumnIndex("id");
                int titleCol = trackCursor.getColumnIndex("title");
                int artistCol = trackCursor.getColumnIndex("artist");
                int bandIdCol = trackCursor.getColumnIndex("band_id");
                int bandNameCol = trackCursor.getColumnIndex("band_name");

                int artIdCol = trackCursor.getColumnIndex("art_id");
                int releaseDateCol = trackCursor.getColumnIndex("release_date");

                int albumIdCol = trackCursor.getColumnIndex("album_id");
                int albumTitleCol = trackCursor.getColumnIndex("album_title");
                int albumArtistCol = trackCursor.getColumnIndex("album_artist");

                int trackNumberCol = trackCursor.getColumnIndex("track_number");
                int isOrphanedTrackCol = trackCursor.getColumnIndex("is_orphaned_track");

                int durationCol = trackCursor.getColumnIndex("duration");

                int urlCol = trackCursor.getColumnIndex("audio_url");
                int hqUrlCol = trackCursor.getColumnIndex("hq_audio_url");

                int isAudioCacheCol = trackCursor.getColumnIndex("cache_state");
                int audioCacheSizeCol = trackCursor.getColumnIndex("cache_size");

                int aboutCol = trackCursor.getColumnIndex("about");
                int creditsCol = trackCursor.getColumnIndex("credits");
                int lyricsCol = trackCursor.getColumnIndex("lyrics");
                int pageURLCol = trackCursor.getColumnIndex("page_url");
                int visibleInPublicPlaylistsCol = trackCursor.getColumnIndex("is_visible_in_public_playlists");

                while (trackCursor.next()) {
                    long id = trackCursor.getLong(idCol);
                    String title = trackCursor.getString(titleCol);
                    String artist = trackCursor.getString(artistCol);
                    long bandId = trackCursor.getLong(bandIdCol);
                    String bandName = trackCursor.getString(bandNameCol);
                    Long artId = trackCursor.getNullableLong(artIdCol);
                    Long releaseDate = trackCursor.getNullableLong(releaseDateCol);

                    Long albumId = trackCursor.getNullableLong(albumIdCol);
                    String albumTitle = trackCursor.getString(albumTitleCol);
                    String albumArtist = trackCursor.getString(albumArtistCol);

                    // track_number may be NULL, for example when saveTracks was given a number of
                    // zero or less, so it is read into an Integer.
                    Integer oTrackNumber = trackCursor.getNullableInt(trackNumberCol);
                    // is_orphaned_track is always 0 or 1 from the CASE expression, and it becomes
                    // a boolean by comparison with 1.
                    int oIsOrphan = trackCursor.getInt(isOrphanedTrackCol);

                    float duration = trackCursor.getFloat(durationCol);

                    String trackURL = trackCursor.getString(urlCol);
                    String trackHqURL = trackCursor.getString(hqUrlCol);

                    // cache_state holds 1 when audio_cache_date is set and 0 otherwise, and this
                    // float carries that 0 or 1.
                    float audioCacheDate = trackCursor.getFloat(isAudioCacheCol);
                    // cache_size is 0 when no size was recorded, because of the COALESCE in the
                    // query.
                    long audioCacheSize = trackCursor.getLong(audioCacheSizeCol);

                    String about = trackCursor.getString(aboutCol);
                    String credits = trackCursor.getString(creditsCol);
                    String lyrics = trackCursor.getString(lyricsCol);
                    String pageURL = trackCursor.getString(pageURLCol);
                    int isVisibleInPublicPlaylists = trackCursor.getInt(visibleInPublicPlaylistsCol);

                    result.add(new CollectionTrack(id, title, artist, bandId, bandName, artId, releaseDate, albumId, albumTitle, albumArtist, oTrackNumber, oIsOrphan == 1, duration, trackURL, trackHqURL, audioCacheDate, audioCacheSize, about, credits, lyrics, pageURL, isVisibleInPublicPlaylists == 1));
                }
            }
        }
        return result;
    }

    /**
     * Writes each track with INSERT OR REPLACE keyed by id, so an existing row with the same id is
     * replaced as a whole. A null or empty list writes nothing and returns true.
     */
    public static boolean saveTracks(Database.Connection aDB, List<CollectionTrack> aTracks) {
        boolean result = true;
        if(aTracks != null && !aTracks.isEmpty()) {
            String insertTrack = "INSERT OR REPLACE INTO tracks " +
                    "(id, title, artist, page_url, band_id, art_id, about, credits, release_date, duration, " +
                    "audio_url, hq_audio_url, album_id, track_number, lyrics, is_visible_in_public_playlists) " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            for (CollectionTrack track: aTracks) {
                Long trackId = track.getID(),
                        bandId = track.getBandID(),
                        artId = track.getArtID(),
                        releaseDate = track.getReleaseDate(),
                        trackAlbumId = track.getAlbumId();
                String trackTitle = track.getTitle(),
                        trackArtist = track.getArtist(),
                        trackPageURL = track.getPageURL(),
                        trackAbout = track.getAbout(),
                        trackCredits = track.getCredits(),
                        trackAudioURL = track.getAudioURL(),
                        trackHqAudioURL = track.getHqAudioURL();
                Float trackDuration = null;
                Integer trackNumber = null;
                // A duration of zero or less is bound as NULL. For the NOT NULL duration column,
                // SQLite's REPLACE conflict handling then stores the column default 0.0. A track
                // number of zero or less likewise becomes NULL.
                if (track.getDuration() > 0) {
                    trackDuration = (track.getDuration());
                }
                if (track.getTrackNumber() > 0) {
                    trackNumber = track.getTrackNumber();
                }

                // Visibility is stored as 1 or 0, matching the == 1 test in getTracks.
                if (!aDB.execute(insertTrack,
                        trackId, trackTitle, trackArtist, trackPageURL, bandId,
                        artId, trackAbout, trackCredits, releaseDate, trackDuration,
                        trackAudioURL, trackHqAudioURL, trackAlbumId, trackNumber,
                        track.getLyrics(),
                        track.isVisibleInPublicPlaylists() ? 1 : 0)) {

                    // The first failed write ends the loop, and tracks written before it stay
                    // written.
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

}
