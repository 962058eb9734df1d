/*
 * Holds band rows with helpers that read and write one band and that remove bands nothing refers
 * to any more. getBandInfo combines a band row with its ranked sites from BandSitesTable.
 * saveBandInfo writes only the bands row, so sites have to be stored through
 * BandSitesTable.replaceSitesForBand.
 */
package app.database.tables;

import com.mivevex.tellato.collection.data.CollectionBandInfo;
import com.mivevex.tellato.collection.data.CollectionBandSite;
import com.mivevex.tellato.model.Schema;
import com.mivevex.shared.util.BCLog;

import app.collection.model.Clock;
import app.database.Database;

import java.util.LinkedList;
import java.util.List;

import util.Box;

public class BandsTable extends Clock
{
	public static final Schema schema = new Schema(
		4,
		"bands",
		new String[] {
			/* 0 */ "id INTEGER PRIMARY KEY",
			/* 1 */ "name TEXT NOT NULL",
			/* 2 */ "image_id INTEGER",
			/* 3 */ "bio TEXT",
			/* 4 */ "page_url TEXT",
			/* 5 */ "genre_id INTEGER"
		},
		null)
	{
		// Version 4 adds genre_id, the column at index 5; every other version goes to the parent.
		@Override
		public void failIncompatible(Database.Connection db, int version)
		{
			if (version == 4) {
				db.execSQL("ALTER TABLE bands ADD COLUMN genre_id INTEGER");
			} else {
				super.failIncompatible(db, version);
			}
		}
	};

	private static List<Long> findOrphanBandIds(Database.Connection db)
	{
		List<Long> ids = new LinkedList<>();

		// With both tables left-joined, a band is kept only when no album and no track has its
		// band_id. Such a band yields exactly one row, because each join then contributes a single
		// null match.
		try (Database.Cursor cursor = db.rawQuery("" +
			"SELECT b.id AS id" +
			" FROM bands AS b" +
			" LEFT JOIN albums AS a ON a.band_id = b.id" +
			" LEFT JOIN tracks AS t ON t.band_id = b.id" +
			" WHERE a.band_id IS NULL AND t.band_id IS NULL")) {
			if (cursor != null) {
				int idIndex = cursor.getColumnIndex("id");
				while (cursor.next()) {
					ids.add(cursor.getLong(idIndex));
				}
			}
		}

		return ids;
	}

	static public void collectGarbage(Database.Connection db)
	{
		List<Long> bandIds = findOrphanBandIds(db);
		if (!bandIds.isEmpty()) {
			BCLog.DATA_LOG.warn("GCing", bandIds.size(), "bands");
			for (long id : bandIds) {
				db.execute("DELETE FROM bands WHERE id = ?", id);
			}
		}
	}

	static public CollectionBandInfo getBandInfo(Database.Connection db, long bandId)
	{
		final Box<CollectionBandInfo> ret = new Box<>();

		// Sites are read before the band row, so they are queried even when the band does not
		// exist and are then dropped.
		final List<CollectionBandSite> sites = BandSitesTable.getSitesForBand(db, bandId);

		try (Database.Cursor cursor = db.query("SELECT * FROM bands WHERE id = ?", bandId)) {
			// ret stays unset when no band has this id; image_id and genre_id may be null.
			if (cursor != null && cursor.next()) {
				final CollectionBandInfo info = new CollectionBandInfo(
					cursor.getLong("id"),
					cursor.getString("name"),
					cursor.getNullableLong("image_id"),
					cursor.getNullableLong("genre_id"),
					cursor.getString("page_url"),
					cursor.getString("bio"),
					sites);
				ret.setValue(info);
			}
		}

		return ret.getValue();
	}

	static public boolean saveBandInfo(Database.Connection db, CollectionBandInfo bandInfo)
	{
		return db.execute(
			"INSERT OR REPLACE INTO bands (id, name, image_id, bio, page_url, genre_id) VALUES (?, ?, ?, ?, ?, ?)",
			bandInfo.getID(),
			bandInfo.getName(),
			bandInfo.getImageID(),
			bandInfo.getBio(),
			bandInfo.getPageURL(),
			bandInfo.getGenreID());
	}
}
