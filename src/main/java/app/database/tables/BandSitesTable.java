/*
 * Stores each band's web sites as ranked rows under its band id, reads them back in rank order,
 * replaces a band's whole list at once, and removes rows whose band is no longer in the bands
 * table. Site rows only become orphans once BandsTable.collectGarbage has deleted their band, so
 * running that first lets this pass remove those sites in the same sweep.
 */
package app.database.tables;

import com.mivevex.tellato.collection.data.CollectionBandSite;
import com.mivevex.tellato.model.Schema;
import com.mivevex.shared.util.BCLog;

import app.collection.model.Clock;
import app.database.Database;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BandSitesTable extends Clock
{
	public static final Schema schema = new Schema(
		1,
		"band_sites",
		new String[] {
			/* 0 */ "band_id INTEGER NOT NULL",
			/* 1 */ "rank INTEGER NOT NULL DEFAULT 0",
			/* 2 */ "url TEXT NOT NULL",
			/* 3 */ "title TEXT NOT NULL"
		},
		new String[] { "band_id", "rank" });

	public static List<Long> findOrphanSiteBandIds(Database.Connection db)
	{
		List<Long> ids = new LinkedList<>();

		// A band with several site rows appears once per row, so its id can repeat, and the later
		// DELETEs for it then match nothing.
		try (Database.Cursor cursor = db.rawQuery("" +
			"SELECT bs.band_id AS id" +
			" FROM band_sites AS bs" +
			" LEFT JOIN bands AS b ON b.id = bs.band_id" +
			" WHERE b.id IS NULL")) {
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
		List<Long> bandIds = findOrphanSiteBandIds(db);
		if (!bandIds.isEmpty()) {
			BCLog.DATA_LOG.warn("GCing", bandIds.size(), "band's sites");
			for (long id : bandIds) {
				db.execute("DELETE FROM band_sites WHERE band_id = ?", String.valueOf(id));
			}
		}
	}

	static public List<CollectionBandSite> getSitesForBand(Database.Connection db, long bandId)
	{
		// Rows come back sorted by rank; the list stays empty when the band has no sites or the
		// cursor is null.
		final List<CollectionBandSite> sites = new ArrayList<>(3);

		try (Database.Cursor cursor = db.query("SELECT * FROM band_sites WHERE band_id = ? ORDER BY rank", bandId)) {
			while (cursor != null && cursor.next()) {
				final CollectionBandSite site = new CollectionBandSite(
					cursor.getLong("band_id"),
					(int) cursor.getLong("rank"),
					cursor.getString("url"),
					cursor.getString("title")
				);
				sites.add(site);
			}
		}

		return sites;
	}

	static public boolean replaceSitesForBand(Database.Connection db, long bandId, List<CollectionBandSite> sites)
	{
		// A null list leaves the stored sites untouched, while an empty list deletes all of them
		// and inserts nothing.
		if (sites == null) return true; // nothing to replace

		if (!db.execute("DELETE FROM band_sites WHERE band_id = ?", bandId)) return false;

		for (CollectionBandSite site : sites) {
			final boolean inserted = db.execute(
				"INSERT OR REPLACE INTO band_sites (band_id, rank, url, title) VALUES (?, ?, ?, ?)",
				bandId, site.getRank(), site.getUrl(), site.getTitle());
			// Stops at the first failed insert; this method does not undo the delete or the
			// earlier inserts.
			if (!inserted) return false;
		}

		return true;
	}
}
