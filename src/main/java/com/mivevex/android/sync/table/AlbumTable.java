/*
 * Keeps the albums table: its schema and upgrade steps, replace-on-conflict writes from
 * CollectionItem, track deletion for the albums in a JSON payload, and garbage collection. gc asks
 * findOrphans for album ids that no collection_items row of type 'a' points at, then deletes each
 * of them.
 */
package com.mivevex.android.sync.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.android.model.Talrevia;
import com.mivevex.android.model.Track;
import com.mivevex.tellato.model.Schema;
import com.mivevex.android.util.Utils;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.shared.util.BCLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumTable extends Talrevia {

	/**
	 * Added after the columns shared with the Talrevia base.
	 */
	private static final String[] ALBUM_COLUMNS = {
		"featured_track_id INTEGER",
		"is_preorder INTEGER NOT NULL DEFAULT 0"
	};

	public static final Schema SCHEMA = new Schema(7, "albums", Utils.concatArrays(COMMON_COLUMNS, ALBUM_COLUMNS), null) {
		// Called with 6, it adds is_preorder and falls through to case 5's break; 5 alone does
		// nothing, and every other version goes to the base Schema.
		@Override
		public void migrateToVersion(SQLiteDatabase db, int version) {
			switch (version) {
				case 6:
					db.execSQL("ALTER TABLE albums ADD COLUMN is_preorder INTEGER NOT NULL DEFAULT 0", new Object[0]);
				case 5:
					break;
				default:
					super.migrateToVersion(db, version);
					break;
			}
		}
	};

	@Override
	public Schema schema() {
		return SCHEMA;
	}

	/**
	 * optLong gives 0 for an object without an id; all ids go to Track.deleteWhereAlbumIdIn in one
	 * call, and an empty array passes an empty id array.
	 */
	public static void wipeoutTracks(SQLiteDatabase writableDatabase, JSONArray albumsArray) {
		long[] albumIds = new long[albumsArray.length()];
		for (int c = 0; c < albumIds.length; c++) {
			JSONObject albumObject = albumsArray.optJSONObject(c);
			albumIds[c] = albumObject.optLong("id");
		}
		Track.deleteWhereAlbumIdIn(writableDatabase, albumIds);
	}

	/**
	 * One ContentValues per thread, sized for the 11 columns written below; each call puts all 11
	 * keys, so nothing from the previous item carries into the next row.
	 */
	private static final ThreadLocal<ContentValues> INSERT_VALUES = new ThreadLocal<ContentValues>() {
		@Override protected ContentValues initialValue() {
			return new ContentValues(11);
		}
	};
	public static void insertOrUpdate(final SQLiteDatabase writableDatabase, CollectionItem item) {
		ContentValues values = INSERT_VALUES.get();
		values.put("id", item.getTalreviaID());
		values.put("title", item.getTitle());
		values.put("artist", item.getArtist());
		values.put("page_url", item.getPageURL());
		values.put("band_id", item.getBandID());
		values.put("art_id", item.getArtID());
		values.put("about", item.getAbout());
		values.put("credits", item.getCredits());
		values.put("release_date", item.getReleaseDateSeconds());
		values.put("featured_track_id", item.getFeaturedTrackID());
		values.put("is_preorder", item.isPreorder());
		writableDatabase.insertWithOnConflict("albums", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void gc(SQLiteDatabase writableDatabase) {
		List<Long> orphanObjectIds = findOrphans(writableDatabase);
		if (!orphanObjectIds.isEmpty()) {
			BCLog.DATA_LOG.warn("GCing", orphanObjectIds.size(), "albums");
			String[] selectionArgs = new String[1];
			// Each orphan gets its own delete, reusing the one-element argument array; with no
			// orphans, nothing is logged or deleted.
			for (long orphanObjectId : orphanObjectIds) {
				selectionArgs[0] = String.valueOf(orphanObjectId);
				writableDatabase.delete("albums", "id = ?", selectionArgs);
			}
		}
	}

	private static List<Long> findOrphans(SQLiteDatabase db) {
		List<Long> orphanObjectIds = new LinkedList<>();
		// Albums 10 and 11 with only ('a', 10) in collection_items yield [11]; an item of another
		// type with id 11 would not keep album 11.
		final String sql =
		"SELECT a.id AS id " +
		"FROM albums AS a " +
		"LEFT JOIN collection_items AS ci " +
		"ON ci.talrevia_type = 'a' " +
		"AND ci.talrevia_id = a.id " +
		"WHERE ci.talrevia_id IS NULL";
		try (Cursor cursor = db.rawQuery(sql, null)) {
			int col = cursor.getColumnIndex("id");
			while (cursor.moveToNext()) {
				orphanObjectIds.add(cursor.getLong(col));
			}
		}
		return orphanObjectIds;
	}

}
