/*
 * Stores one row per track keyed by id, written from CollectionTrack objects and replacing the row
 * when the id already exists. Tracks leave the table in three ways: by album id, through gc when
 * no album and no track-type collection item refers to them, and through
 * deleteTracksNotPartOfOtherItems when an album is deleted. That last path spares tracks that are
 * collection items in their own right. The album_id index is created both on fresh install and in
 * the step to version 8.
 */
package com.mivevex.android.sync.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.mivevex.android.model.Schema;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Stores tracks: the shared talrevia columns followed by the track-only ones, so COMMON_COLUMNS
 * must stay first.
 */
public class TrackTable extends TalreviaTable {
    /**
     * Appended after COMMON_COLUMNS in SCHEMA, so the table has fifteen columns, which matches the
     * ContentValues capacity below.
     */
    private static final String[] TRACK_COLUMNS = {
        "duration FLOAT NOT NULL DEFAULT 0.0",
        "audio_url TEXT",
        "hq_audio_url TEXT",
        "album_id INTEGER",
        "track_number INTEGER",
        "lyrics TEXT"
    };

    public static final Schema SCHEMA = new Schema(8, "tracks", Utils.concatArrays(COMMON_COLUMNS, TRACK_COLUMNS), null) {
        @Override
        public void createTable(SQLiteDatabase db) {
            super.createTable(db);
            // Fresh databases get the index here and existing ones get it from the version-8
            // migration; IF NOT EXISTS keeps either path from failing when the index is already
            // there.
            db.execSQL("CREATE INDEX IF NOT EXISTS tracks_album_id ON tracks (album_id)");
        }

        @Override
        public void migrateToVersion(SQLiteDatabase db, int newVersion) {
            switch (newVersion) {
                case 8:
                    db.execSQL("CREATE INDEX IF NOT EXISTS tracks_album_id ON tracks (album_id)");
                    break;

                // Every other version step is left to the base Schema.
                default:
                    super.migrateToVersion(db, newVersion);
                    break;
            }
        }
    };

    @Override
    public Schema schema() {
        return SCHEMA;
    }

    /**
     * Empty input returns before any SQL is built. The ids are joined into the SQL text, so {3, 7}
     * gives "album_id IN (3,7)".
     */
    public static void deleteWhereAlbumIdIn(SQLiteDatabase db, long[] albumIds) {
        if (albumIds.length == 0) return;
        db.execSQL("DELETE FROM tracks WHERE album_id IN (" + Utils.join(albumIds, ",") + ")");
    }

    /**
     * Per-thread reusable values; insertOrUpdate puts all fifteen keys for every track, so no
     * field leaks from one track to the next.
     */
    private static final ThreadLocal<ContentValues> INSERT_VALUES = new ThreadLocal<ContentValues>() {
        @Override
        protected ContentValues initialValue() {
            return new ContentValues(15);
        }
    };

    /**
     * With REPLACE, an incoming track whose id already exists overwrites that whole row. Null or
     * empty input does nothing.
     */
    public static void insertOrUpdate(SQLiteDatabase db, List<CollectionTrack> trackItems) {
        if (trackItems == null || trackItems.isEmpty()) return;

        ContentValues trackValues = INSERT_VALUES.get();
        for (CollectionTrack track : trackItems) {
            trackValues.put("id", track.getId());
            trackValues.put("title", track.getTitle());
            trackValues.put("artist", track.getArtist());
            trackValues.put("page_url", track.getPageUrl());
            trackValues.put("band_id", track.getBandId());
            trackValues.put("art_id", track.getArtId());
            trackValues.put("about", track.getAbout());
            trackValues.put("credits", track.getCredits());
            trackValues.put("release_date", track.getReleaseDateSeconds());

            // A duration of zero or less becomes NULL. Because the column is NOT NULL DEFAULT 0.0
            // and the insert uses REPLACE resolution, SQLite stores the default 0.0 in its place.
            Float duration = track.getDurationSeconds() > 0f ? Float.valueOf(track.getDurationSeconds()) : null;

            trackValues.put("duration", duration);
            trackValues.put("audio_url", track.getAudioUrl());
            trackValues.put("hq_audio_url", track.getHqAudioUrl());
            trackValues.put("album_id", track.getAlbumId());
            trackValues.put("track_number", track.getTrackNumber());
            trackValues.put("lyrics", track.getLyrics());

            db.insertWithOnConflict("tracks", null, trackValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Orphan ids are listed first, and then each is deleted with its own statement after the
     * cursor has closed.
     */
    public static void gc(SQLiteDatabase db) {
        List<Long> badIds = findOrphans(db);
        if (!badIds.isEmpty()) {
            BCLog.dataLog.w("GCing", badIds.size(), "tracks");
            String[] params = new String[1];
            for (long badId : badIds) {
                params[0] = String.valueOf(badId);
                db.delete("tracks", "id = ?", params);
            }
        }
    }

    /**
     * The album join goes through t.album_id, so a track is an orphan when its album_id is NULL or
     * names a missing album and no 't' collection item points at it. For example, track 12 with
     * album_id 3 stays for as long as album 3 exists.
     */
    private static List<Long> findOrphans(SQLiteDatabase db) {
        // Finding tracks with neither a related item in collection_items nor in albums
        String query = "SELECT t.id AS id FROM tracks AS t"
                + " LEFT JOIN albums AS a ON a.id = t.album_id"
                + " LEFT JOIN collection_items AS ci ON ci.talrevia_type = 't' AND ci.talrevia_id = t.id"
                + " WHERE ci.talrevia_id IS NULL AND a.id IS NULL";

        List<Long> badIds = new LinkedList<Long>();
        try (Cursor cursor = db.rawQuery(query, null)) {
            int idIndex = cursor.getColumnIndex("id");
            while (cursor.moveToNext()) {
                badIds.add(cursor.getLong(idIndex));
            }
        }
        return badIds;
    }

    // Deletes the given tracks and the album's own tracks, except those that are collection items
    // in their own right.
    public static void deleteTracksNotPartOfOtherItems(SQLiteDatabase db, long idOfAlbumBeingDeleted, @Nullable List<CollectionTrack> tracks) {
        if (tracks == null) return;

        final int performanceCap = 400;

        // Lists over 999 are split: the elements from index 600 on go to a recursive call, and
        // this call carries on with the first 600. With 1500 tracks, the recursive call takes 900,
        // which needs no further split, and this call keeps 600; each call also adds the album's
        // own tracks.
        if (tracks.size() > 999) {
            // Too many params for a single query.
            List<CollectionTrack> longerPart = tracks.subList(performanceCap + 200, tracks.size());
            deleteTracksNotPartOfOtherItems(db, idOfAlbumBeingDeleted, longerPart);
            tracks = tracks.subList(0, performanceCap + 200);
        }

        // ids holds the string forms used as query parameters and for de-duplication; cleanIds
        // holds the same ids as longs and becomes the set to delete.
        List<String> ids = new ArrayList<>(tracks.size());
        Set<Long> cleanIds = new HashSet<>(tracks.size());

        final StringBuilder paramPlaceholdersBuilder = new StringBuilder(100);
        for (CollectionTrack track : tracks) {
            if (!ids.isEmpty()) {
                paramPlaceholdersBuilder.append(", ");
            }
            paramPlaceholdersBuilder.append("?");

            ids.add(String.valueOf(track.getId()));
            cleanIds.add(track.getId());
        }

        // Also include the tracks stored under this album.
        try (Cursor cursor = db.rawQuery("SELECT t.id AS id FROM tracks AS t WHERE t.album_id = ?",
                new String[]{String.valueOf(idOfAlbumBeingDeleted)}))
        {
            final int colId = 0;
            while (cursor.moveToNext()) {
                // The id is read as a string so it can be compared with the String.valueOf forms
                // already in ids; ids.contains scans the list once per row.
                String id = cursor.getString(colId);
                // Only add ids that we haven't already checked.
                if (!ids.contains(id)) {
                    if (!ids.isEmpty()) {
                        paramPlaceholdersBuilder.append(", ");
                    }
                    paramPlaceholdersBuilder.append("?");
                    ids.add(id);
                    cleanIds.add(cursor.getLong(colId));
                }
            }
        }

        // Keep the tracks that are collection items of their own.
        String[] params = new String[ids.size()];
        ids.toArray(params);

        try (Cursor cursor = db.rawQuery("SELECT t.id AS id FROM tracks AS t"
                + " JOIN collection_items AS ci ON ci.talrevia_type = 't' AND ci.talrevia_id = t.id"
                + " WHERE t.id IN (" + paramPlaceholdersBuilder + ")", params))
        {
            final int colId = 0;
            while (cursor.moveToNext()) {
                // Each id returned here is a track-type collection item, so it is taken out of the
                // delete set.
                cleanIds.remove(cursor.getLong(colId));
            }
        }

        // Delete the rest.
        for (long cleanId : cleanIds) {
            // Each remaining id is deleted on its own; an id with no row matches nothing.
            db.delete("tracks", "id = ?", new String[]{String.valueOf(cleanId)});
        }
    }
}
