/*
 * Stores each band's list of site links, rewriting the whole list for a band on every
 * insertOrUpdate, and removes rows whose band_id has no matching row in bands. gc relies on
 * findOrphans, which returns one id per orphaned row, not one per band.
 */
package com.mivevex.android.sync.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.android.model.ModelItem;
import com.mivevex.tellato.model.Schema;
import com.mivevex.tellato.collection.data.CollectionBandSite;
import com.mivevex.shared.util.BCLog;

import java.util.LinkedList;
import java.util.List;

public class BandSiteTable extends ModelItem {

	public static final Schema SCHEMA = new Schema(1, "band_sites", new String[] {
		"band_id INTEGER NOT NULL",
		"rank INTEGER NOT NULL DEFAULT 0",
		"url TEXT NOT NULL",
		"title TEXT NOT NULL",
	}, new String[] {"band_id", "rank"});

	public Schema schema() {
		return SCHEMA;
	}

	private static final ThreadLocal<ContentValues> INSERT_VALUES = new ThreadLocal<ContentValues>() {
		@Override protected ContentValues initialValue() {
			return new ContentValues();
		}
	};
	/**
	 * A null list leaves the band's rows untouched; any other list, even an empty one, first
	 * deletes every row for bandId, so an empty list clears the band and afterwards the rows are
	 * exactly the given sites.
	 */
	public static void insertOrUpdate(SQLiteDatabase writableDatabase, long bandId, List<CollectionBandSite> sites) {
		if (sites != null) {
			writableDatabase.delete("band_sites", "band_id = ?", new String[] {String.valueOf(bandId)});
			// The shared per-thread values get all four keys rewritten for each site, so no field
			// from an earlier site remains.
			ContentValues values = INSERT_VALUES.get();
			for (CollectionBandSite site : sites) {
				// The row's band comes from the bandId argument, not from each site.
				values.put("band_id", bandId);
				values.put("rank", site.getRank());
				values.put("url", site.getUrl());
				values.put("title", site.getTitle());
				writableDatabase.insertWithOnConflict("band_sites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}

	private static List<Long> findOrphans(SQLiteDatabase db) {
		List<Long> orphanObjectIds = new LinkedList<>();
		final String sql =
		"SELECT bs.band_id AS id " +
		"FROM band_sites AS bs " +
		"LEFT JOIN bands AS b " +
		"ON b.id = bs.band_id " +
		"WHERE b.id IS NULL";
		try (Cursor cursor = db.rawQuery(sql, null)) {
			int col = cursor.getColumnIndex("id");
			while (cursor.moveToNext()) {
				orphanObjectIds.add(cursor.getLong(col));
			}
		}
		return orphanObjectIds;
	}

	public static void gc(SQLiteDatabase writableDatabase) {
		List<Long> orphanObjectIds = findOrphans(writableDatabase);
		if (!orphanObjectIds.isEmpty()) {
			BCLog.DATA_LOG.warn("GCing", orphanObjectIds.size(), "band's sites");
			String[] selectionArgs = new String[1];
			// findOrphans yields a band_id once per orphaned row, so for a band with three sites
			// the first delete removes all three and the next two match nothing; the logged count
			// is rows, not bands.
			for (long orphanObjectId : orphanObjectIds) {
				selectionArgs[0] = String.valueOf(orphanObjectId);
				writableDatabase.delete("band_sites", "band_id = ?", selectionArgs);
			}
		}
	}

}
