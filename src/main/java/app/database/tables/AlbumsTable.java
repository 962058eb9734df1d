/*
 * Defines the albums table schema with its per-version upgrade steps, and offers static helpers
 * that write album rows taken from a CollectionItem and delete albums that no collection item
 * refers to. The schema object carries the upgrade logic, and each static method runs its SQL on
 * the connection it is given. Cleanup takes two steps: findOrphanAlbumIds reads the ids and closes
 * its cursor, then collectGarbage deletes them one row at a time.
 */
package app.database.tables;

import android.util.Pair;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.model.Schema;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.database.Database;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import util.ArrayUtils;

public class AlbumsTable extends TalreviaTable
{
	public static final String[] albumExtraColumns = {
		"featured_track_id INTEGER",
		"is_preorder INTEGER",
		"sync_date INTEGER NOT NULL DEFAULT 0"
	};

	/**
	 * Album columns are the shared talrevia base columns followed by the three album-only columns.
	 */
	public static final Schema schema = new Schema(
		9,
		"albums",
		ArrayUtils.concat(TalreviaTable.baseColumns, albumExtraColumns),
		null)
	{
		// Each case applies one version's upgrade; versions 6 and 7 need no change, and any
		// version not listed goes to the parent's handler.
		@Override
		public void failIncompatible(Database.Connection db, int version)
		{
			switch (version) {
			case 6:
			case 7:
				break;
			case 8:
				// rebuild the table by copying its columns
				if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
					// sync_date is not among these pairs; the version 9 case adds that column.
					List<Pair<String, String>> columnNames = new ArrayList<>(11);
					columnNames.add(new Pair<>("id", "id"));
					columnNames.add(new Pair<>("title", "title"));
					columnNames.add(new Pair<>("artist", "artist"));
					columnNames.add(new Pair<>("art_id", "art_id"));
					columnNames.add(new Pair<>("page_url", "page_url"));
					columnNames.add(new Pair<>("band_id", "band_id"));
					columnNames.add(new Pair<>("about", "about"));
					columnNames.add(new Pair<>("credits", "credits"));
					columnNames.add(new Pair<>("release_date", "release_date"));
					columnNames.add(new Pair<>("featured_track_id", "featured_track_id"));
					columnNames.add(new Pair<>("is_preorder", "is_preorder"));

					runCopyMigration(db, columnNames);
				}
				break;

			case 9: // add "sync_date"
				db.execSQL("ALTER TABLE albums ADD COLUMN sync_date INTEGER NOT NULL DEFAULT 0");
				break;

			default:
				super.failIncompatible(db, version);
				break;
			}
		}
	};

	static private List<Long> findOrphanAlbumIds(Database.Connection db)
	{
		List<Long> ids = new LinkedList<>();

		// The LEFT JOIN keeps every album and fills ci with nulls when no collection item of type
		// 'a' has this album's id, so the IS NULL filter leaves only albums that no item refers
		// to.
		try (Database.Cursor cursor = db.rawQuery("" +
			"SELECT a.id AS id" +
			" FROM albums AS a" +
			" LEFT JOIN collection_items AS ci ON ci.talrevia_type = 'a' AND ci.talrevia_id = a.id" +
			" WHERE ci.talrevia_id IS NULL")) {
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
		List<Long> albumIds = findOrphanAlbumIds(db);
		if (!albumIds.isEmpty()) {
			BCLog.DATA_LOG.warn("GCing", albumIds.size(), "albums");
			for (long id : albumIds) {
				db.execute("DELETE FROM albums WHERE id = ?", id);
			}
		}
	}

	static public boolean insertFullAlbum(Database.Connection db, CollectionItem item)
	{
		final String sql = "INSERT OR REPLACE" +
			" INTO albums (id, title, artist, page_url, band_id, art_id, about, credits, release_date, featured_track_id, is_preorder, sync_date)" +
			" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// sync_date is the current time in whole seconds, e.g. 1,700,000,000,999 ms divided by
		// 1000 gives 1,700,000,000; is_preorder is stored as 1 or 0.
		return db.execute(sql,
			item.getTalreviaID(),
			item.getTitle(),
			item.getArtist(),
			item.getPageURL(),
			item.getBandID(),
			item.getArtID(),
			item.getAbout(),
			item.getCredits(),
			item.getReleaseDateSeconds(),
			item.getFeaturedTrackID(),
			item.isPreorder() ? 1 : 0,
			System.currentTimeMillis() / 1000L);
	}

	static public boolean insertAlbumSummary(Database.Connection db, CollectionItem item)
	{
		// Only summary fields are written. When this replaces a stored row, INSERT OR REPLACE
		// removes the old one, so page_url, about and credits take their column defaults and
		// sync_date goes back to 0.
		final String sql = "INSERT OR REPLACE" +
			" INTO albums (id, title, artist, band_id, art_id, release_date, featured_track_id, is_preorder)" +
			" VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		return db.execute(sql,
			item.getTalreviaID(),
			item.getTitle(),
			item.getArtist(),
			item.getBandID(),
			item.getArtID(),
			item.getReleaseDateSeconds(),
			item.getFeaturedTrackID(),
			item.isPreorder() ? 1 : 0);
	}
}
