/*
 * Keeps one stats row per track or album, keyed by type ('t' or 'a') plus id, holding a play
 * count, a last play date and audio cache fields. insertOrUpdate seeds rows with a zero count and
 * null cache fields without touching rows that already exist. updateCacheStats checks the cache
 * fields against an AudioCache and nulls them for tracks whose audio is cached in neither quality.
 * gc drops rows whose track or album no longer exists in the tracks or albums tables. The clear
 * methods reset only the three audio cache columns and leave play_count and last_play_date alone.
 */
package com.mivevex.android.sync.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.WorkerThread;

import com.mivevex.android.model.ModelItem;
import com.mivevex.android.model.Schema;
import com.mivevex.android.shared.audiocache.AudioCache;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TalreviaStatsTable extends ModelItem {
    /**
     * Version 2 of talrevia_stats; the second array names talrevia_id and talrevia_type, the pair
     * that every row is addressed by in the updates and deletes below.
     */
    public static final Schema SCHEMA = new Schema(2, "talrevia_stats", new String[] {
        "talrevia_type TEXT NOT NULL",
        "talrevia_id INTEGER NOT NULL",
        "last_play_date INTEGER",
        "play_count INTEGER NOT NULL DEFAULT 0",
        "audio_cache_date INTEGER",
        "audio_cache_size INTEGER",
        "is_audio_cache_hq INTEGER",
    }, new String[] { "talrevia_id", "talrevia_type" });

    @Override
    public Schema schema() { return SCHEMA; }

    /**
     * Sets the three audio cache columns to NULL on every row, whatever its type, and leaves
     * play_count and last_play_date untouched.
     */
    public static void clearNonStats(final SQLiteDatabase db) {
        db.execSQL("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL");
    }

    /**
     * Has no WHERE clause, so album rows are reset as well as track rows, unlike the list
     * overload.
     */
    public static void clearCacheStats(final SQLiteDatabase db) {
        db.execSQL("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL");
    }

    /**
     * Touches only track rows ('t') whose id is in ids. The ids are joined straight into the SQL
     * text, so [4, 9] gives "IN (4, 9)"; updateCacheStats only calls this with a non-empty list.
     */
    public static void clearCacheStats(final SQLiteDatabase db, final List<Long> ids) {
        final String idsCommaified = TextUtils.join(", ", ids);
        db.execSQL("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL"
                + " WHERE talrevia_type='t' AND talrevia_id IN (" + idsCommaified + ")");
    }

    /**
     * Runs a query, cache lookups and an update, so it is marked for a worker thread. A track
     * keeps its cache fields if either quality is cached: for id 5 with only the HQ key present,
     * contains(keyHq) is true and 5 is not cleared.
     */
    @WorkerThread
    public static void updateCacheStats(final SQLiteDatabase db, final AudioCache audioCache) {
        // Find all tracks that we think have cache stats
        final List<Long> cacheFlaggedTrackIds = new LinkedList<>();
        // Only track rows are checked, so album rows with cache fields are never cleared here; all
        // ids are read before any update runs.
        try (Cursor cursor = db.rawQuery("SELECT talrevia_id FROM talrevia_stats"
                + " WHERE audio_cache_date IS NOT NULL AND talrevia_type = ?", new String[] { "t" }))
        {
            while (cursor.moveToNext()) {
                cacheFlaggedTrackIds.add(cursor.getLong(0));
            }
        }

        // Unflag the tracks that are in the audio cache in neither quality
        List<Long> toClearCacheStats = new ArrayList<>(cacheFlaggedTrackIds.size());
        for (Long id : cacheFlaggedTrackIds) {
            final String keyLq = OwnedTalreviaTrack.getCacheKey(id, /* hq: */ false);
            final String keyHq = OwnedTalreviaTrack.getCacheKey(id, /* hq: */ true);
            if (!audioCache.contains(keyLq) && !audioCache.contains(keyHq)) {
                toClearCacheStats.add(id);
            }
        }

        // Skips both the log line and the UPDATE when nothing was flagged or every flagged track
        // is still cached.
        if (!toClearCacheStats.isEmpty()) {
            BCLog.audiocacheLog.i("TalreviaStats: Clearing cache stats for", toClearCacheStats.size(), "tracks in the database.");
            clearCacheStats(db, toClearCacheStats);
        }
    }

    /**
     * One ContentValues per thread, reused across calls; insertOrUpdate puts all seven keys for
     * each track, so nothing from the previous row carries over.
     */
    private static final ThreadLocal<ContentValues> INSERT_VALUES = new ThreadLocal<ContentValues>() {
        @Override
        protected ContentValues initialValue() {
            return new ContentValues(7);
        }
    };

    /**
     * Seeds a default row for each track. With CONFLICT_IGNORE, an insert that conflicts with an
     * existing row leaves that row unchanged, so its play count and cache fields survive repeated
     * syncs. Null or empty input does nothing.
     */
    public static void insertOrUpdate(SQLiteDatabase db, List<CollectionTrack> trackItems) {
        if (trackItems == null || trackItems.isEmpty()) return;

        ContentValues trackStatsValues = INSERT_VALUES.get();
        for (CollectionTrack track : trackItems) {
            trackStatsValues.put("talrevia_type", "t");
            trackStatsValues.put("talrevia_id", track.getId());
            trackStatsValues.putNull("last_play_date");
            trackStatsValues.put("play_count", 0);
            trackStatsValues.putNull("audio_cache_date");
            trackStatsValues.putNull("audio_cache_size");
            trackStatsValues.putNull("is_audio_cache_hq");

            db.insertWithOnConflict("talrevia_stats", null, trackStatsValues, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Only album items (type 'a') get a row here; tracks come in through the list overload. It
     * uses a fresh ContentValues rather than the thread-local one.
     */
    public static void insertOrUpdate(final SQLiteDatabase db, final CollectionItem item) {
        if (item.getTalreviaType() != 'a') return;

        ContentValues trackStatsValues = new ContentValues(7);
        trackStatsValues.put("talrevia_type", "a");
        trackStatsValues.put("talrevia_id", item.getTalreviaId());
        trackStatsValues.putNull("last_play_date");
        trackStatsValues.put("play_count", 0);
        trackStatsValues.putNull("audio_cache_date");
        trackStatsValues.putNull("audio_cache_size");
        trackStatsValues.putNull("is_audio_cache_hq");

        db.insertWithOnConflict("talrevia_stats", null, trackStatsValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static void gc(SQLiteDatabase db) {
        // Stats rows whose track or album no longer exists
        List<String[]> badValues = new ArrayList<>(100);
        // The type test sits in each ON clause, so a 't' row can match only tracks and an 'a' row
        // only albums. For example, ('t', 42) with no track 42 leaves both t.id and a.id NULL and
        // is selected, as is a row of any other type.
        try (Cursor cursor = db.rawQuery("SELECT ts.talrevia_type AS talrevia_type, ts.talrevia_id AS talrevia_id"
                + " FROM talrevia_stats AS ts"
                + " LEFT JOIN albums AS a ON a.id = ts.talrevia_id AND ts.talrevia_type = 'a'"
                + " LEFT JOIN tracks AS t ON t.id = ts.talrevia_id AND ts.talrevia_type = 't'"
                + " WHERE t.id IS NULL AND a.id IS NULL", null))
        {
            int typeIndex = cursor.getColumnIndex("talrevia_type");
            int idIndex = cursor.getColumnIndex("talrevia_id");

            while (cursor.moveToNext()) {
                String type = cursor.getString(typeIndex);
                long id = cursor.getLong(idIndex);
                String[] params = {type, String.valueOf(id)};
                badValues.add(params);
            }
        }

        // Keys are gathered first and deleted only after the cursor is closed, one delete per
        // (type, id) pair.
        if (!badValues.isEmpty()) {
            BCLog.dataLog.w("GCing", badValues.size(), "talrevia stats items");
            for (String[] params : badValues) {
                db.delete("talrevia_stats", "talrevia_type = ? AND talrevia_id = ?", params);
            }
        }
    }
}
