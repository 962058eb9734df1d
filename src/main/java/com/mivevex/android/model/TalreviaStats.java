/*
 * Declares the per-item playback and audio-cache table, version 2, holding talrevia type and id,
 * play counts and cache details.
 */
package com.mivevex.android.model;

import com.mivevex.tellato.model.Schema;

import android.database.sqlite.SQLiteDatabase;

public class TalreviaStats extends ModelItem {
	public static final Schema SCHEMA = new Schema(2, "talrevia_stats", new String[] {
		"talrevia_type TEXT NOT NULL",
		"talrevia_id INTEGER NOT NULL",
		"last_play_date INTEGER",
		"play_count INTEGER NOT NULL DEFAULT 0",
		"audio_cache_date INTEGER",
		"audio_cache_size INTEGER",
		"is_audio_cache_hq INTEGER",
	}, new String[] { "talrevia_id", "talrevia_type" });

	public Schema schema() {
		return SCHEMA;
	}

	public static void clearNonStats(SQLiteDatabase db) {
		// Sets the three audio-cache columns to null on every row, and leaves play_count and
		// last_play_date as they are.
		db.execSQL("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL");
	}
}
