/*
 * Defines the bands table and writes CollectionBandInfo rows into it with replace-on-conflict,
 * reusing one ContentValues per thread. gc deletes the bands that findOrphans finds unreferenced
 * by band_id in collection_items, albums and tracks alike.
 */
package com.mivevex.android.sync.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.android.model.ModelItem;
import com.mivevex.tellato.model.Schema;
import com.mivevex.tellato.collection.data.CollectionBandInfo;
import com.mivevex.shared.util.BCLog;

import java.util.LinkedList;
import java.util.List;

public class BandTable extends ModelItem {

	public static final Schema SCHEMA = new Schema(4, "bands", new String[] {
		"id INTEGER PRIMARY KEY",
		"name TEXT NOT NULL",
		"image_id INTEGER",
		"bio TEXT",
		"page_url TEXT",
		"genre_id INTEGER",
	}, null) {
		@Override
		public void migrateToVersion(SQLiteDatabase db, int version) {
			switch (version) {
				case 4:
					db.execSQL("ALTER TABLE bands ADD COLUMN genre_id INTEGER");
					break;
				default:
					super.migrateToVersion(db, version);
			}
		}
	};

	@Override
	public Schema schema() {
		return SCHEMA;
	}

	private static final ThreadLocal<ContentValues> INSERT_VALUES = new ThreadLocal<ContentValues>() {
		@Override protected ContentValues initialValue() {
			return new ContentValues();
		}
	};
	public static void insertOrUpdate(SQLiteDatabase writableDatabase, CollectionBandInfo band) {
		// All six keys are put on every call, so the reused values never carry an earlier band's
		// fields.
		ContentValues values = INSERT_VALUES.get();
		values.put("id", band.getID());
		values.put("name", band.getName());
		values.put("image_id", band.getImageID());
		values.put("bio", band.getBio());
		values.put("page_url", band.getPageURL());
		values.put("genre_id", band.getGenreID());
		writableDatabase.insertWithOnConflict("bands", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void gc(SQLiteDatabase writableDatabase) {
		List<Long> orphanObjectIds = findOrphans(writableDatabase);
		if (!orphanObjectIds.isEmpty()) {
			BCLog.DATA_LOG.warn("GCing", orphanObjectIds.size(), "bands");
			String[] selectionArgs = new String[1];
			for (long orphanObjectId : orphanObjectIds) {
				selectionArgs[0] = String.valueOf(orphanObjectId);
				writableDatabase.delete("bands", "id = ?", selectionArgs);
			}
		}
	}

	private static List<Long> findOrphans(SQLiteDatabase db) {
		List<Long> orphanObjectIds = new LinkedList<>();
		// A band survives if any of the three joins matches its id. An orphan matches none, so it
		// appears exactly once; a band referenced only by an album is kept until that album row is
		// gone, so the order the gc methods run in decides how much one pass removes.
		final String sql =
		"SELECT b.id AS id " +
		"FROM bands AS b " +
		"LEFT JOIN collection_items AS ci " +
		"ON ci.band_id = b.id " +
		"LEFT JOIN albums AS a " +
		"ON a.band_id = b.id " +
		"LEFT JOIN tracks AS t " +
		"ON t.band_id = b.id " +
		"WHERE ci.band_id IS NULL " +
		"AND a.band_id IS NULL " +
		"AND t.band_id IS NULL";
		try (Cursor cursor = db.rawQuery(sql, null)) {
			int col = cursor.getColumnIndex("id");
			while (cursor.moveToNext()) {
				orphanObjectIds.add(cursor.getLong(col));
			}
		}
		return orphanObjectIds;
	}

}
