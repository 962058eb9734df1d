/*
 * Defines the tracks table, version 7, as the shared Talrevia columns plus audio, album and lyrics
 * columns.
 */
package com.mivevex.android.model;

import com.mivevex.tellato.model.Schema;

import android.database.sqlite.SQLiteDatabase;

import com.mivevex.android.util.Utils;

public class Track extends Talrevia {
	private static final String[] TRACK_COLUMNS = {
		"duration FLOAT NOT NULL DEFAULT 0.0",
		"audio_url TEXT",
		"hq_audio_url TEXT",
		"album_id INTEGER",
		"track_number INTEGER",
		"lyrics TEXT",
	};

	public static final Schema SCHEMA = new Schema(7, "tracks", Utils.concatArrays(COMMON_COLUMNS, TRACK_COLUMNS), null);

	@Override public Schema schema() {
		return SCHEMA;
	}

	public static void deleteWhereAlbumIdIn(SQLiteDatabase db, long[] albumIds) {
		// An empty array runs no statement. Otherwise the ids are joined with commas, so {3, 8}
		// deletes rows matching "album_id IN (3,8)".
		if (albumIds.length != 0) {
			db.execSQL("DELETE FROM tracks WHERE album_id IN (" + Utils.join(albumIds, ",") + ")");
		}
	}
}
