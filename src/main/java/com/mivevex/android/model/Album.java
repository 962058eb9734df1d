/*
 * Defines the albums table as the shared Talrevia columns plus featured_track_id and is_preorder,
 * at schema version 7.
 */
package com.mivevex.android.model;

import com.mivevex.tellato.model.Schema;

import android.database.sqlite.SQLiteDatabase;

import com.mivevex.android.util.Utils;

import org.json.JSONArray;

public class Album extends Talrevia {
	private static final String[] ALBUM_COLUMNS = {
		"featured_track_id INTEGER",
		"is_preorder INTEGER NOT NULL DEFAULT 0",	// OMG: version 5 => 6!
	};

	public static final Schema SCHEMA = new Schema(7, "albums", Utils.concatArrays(COMMON_COLUMNS, ALBUM_COLUMNS), null) {
		@Override public void migrateToVersion(SQLiteDatabase db, int toVersion) {
			switch (toVersion) {
			case 5:
				break;
			case 6:
				// Step 6 adds is_preorder. Step 5 changes nothing, and every other step goes to
				// the base schema.
				db.execSQL("ALTER TABLE albums ADD COLUMN is_preorder INTEGER NOT NULL DEFAULT 0", new Object[0]);
				break;
			default:
				super.migrateToVersion(db, toVersion);
			}
		}
	};

	public Schema schema() {
		return SCHEMA;
	}

	public static void wipeoutTracks(SQLiteDatabase db, JSONArray albums) {
		long[] albumIds = new long[albums.length()];
		for (int i = 0; i < albumIds.length; ++i) {
			// Each array entry must be an object. An entry without an id gives 0, which then joins
			// the delete list.
			albumIds[i] = albums.optJSONObject(i).optLong("id");
		}
		Track.deleteWhereAlbumIdIn(db, albumIds);
	}
}
