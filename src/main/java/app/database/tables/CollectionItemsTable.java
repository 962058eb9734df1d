/*
 * Defines the collection_items table, where each row is a collection entry identified by a type
 * and id pair, together with its upgrade steps and a single write helper. The upgrade handler adds
 * columns one version at a time. Its version 9 step rebuilds the table on Android by copying every
 * column across. Rows are written with INSERT OR REPLACE, so saving the same item twice leaves one
 * row.
 */
package app.database.tables;

import android.util.Pair;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.model.Schema;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import app.collection.model.Clock;
import app.database.Database;

import java.util.ArrayList;
import java.util.List;

public class CollectionItemsTable extends Clock
{
	public static final Schema schema = new Schema(
		9,
		"collection_items",
		new String[] {
			/* 0 */ "talrevia_type TEXT NOT NULL",
			/* 1 */ "talrevia_id INTEGER NOT NULL",
			/* 2 */ "token TEXT",
			/* 3 */ "featured_track_id INTEGER",
			/* 4 */ "why TEXT",
			/* 5 */ "hidden INTEGER",
			/* 6 */ "index INTEGER",
			/* 7 */ "purchase_date INTEGER",
			/* 8 */ "preorder_release_date INTEGER",
			/* 9 */ "mod_date INTEGER NOT NULL DEFAULT 0",
			/* 10 */ "sync_date INTEGER NOT NULL DEFAULT 0",
			/* 11 */ "gift_sender_name TEXT",
			/* 12 */ "gift_sender_note TEXT"
		},
		new String[] { "talrevia_id", "talrevia_type" })
	{
		@Override
		public void failIncompatible(Database.Connection db, int version)
		{
			// Each case adds what its version introduced; versions outside 4 to 9 are handed to
			// the parent.
			switch (version) {
				case 4: // add column "sync_date"
					db.execSQL("ALTER TABLE collection_items ADD COLUMN sync_date INTEGER NOT NULL DEFAULT 0");
					break;
				case 5: // add column "hidden"
					db.execSQL("ALTER TABLE collection_items ADD COLUMN hidden INTEGER");
					break;
				case 6: // add columns gift_sender_name, gift_sender_note
					db.execSQL("ALTER TABLE collection_items ADD COLUMN gift_sender_name TEXT");
					db.execSQL("ALTER TABLE collection_items ADD COLUMN gift_sender_note TEXT");
					break;
				case 7: // add column token
					db.execSQL("ALTER TABLE collection_items ADD COLUMN token TEXT ");
					break;
				case 8: // add column preorder_release_date
					db.execSQL("ALTER TABLE collection_items ADD COLUMN preorder_release_date INTEGER");

					// clear the stored latest collection token
					Platform.getPreferences().putString("ModelController.latest_collection_token", null);
					break;
				case 9: // rebuild the table by copying its columns
					// Other platforms skip the rebuild, so version 9 changes nothing there.
					if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
						// All thirteen schema columns map to themselves, with their names
						// unchanged.
						List<Pair<String, String>> columnNames = new ArrayList<>(13);
						columnNames.add(new Pair<>("talrevia_type", "talrevia_type"));
						columnNames.add(new Pair<>("talrevia_id", "talrevia_id"));
						columnNames.add(new Pair<>("token", "token"));
						columnNames.add(new Pair<>("featured_track_id", "featured_track_id"));
						columnNames.add(new Pair<>("why", "why"));
						columnNames.add(new Pair<>("hidden", "hidden"));
						columnNames.add(new Pair<>("index", "index"));
						columnNames.add(new Pair<>("purchase_date", "purchase_date"));
						columnNames.add(new Pair<>("preorder_release_date", "preorder_release_date"));
						columnNames.add(new Pair<>("mod_date", "mod_date"));
						columnNames.add(new Pair<>("sync_date", "sync_date"));
						columnNames.add(new Pair<>("gift_sender_name", "gift_sender_name"));
						columnNames.add(new Pair<>("gift_sender_note", "gift_sender_note"));

						runCopyMigration(db, columnNames);
					}
					break;
				default:
					super.failIncompatible(db, version);
					break;
			}
		}
	};

	/**
	 * The key is (talrevia_id, talrevia_type), so this replaces a stored item of the same id and
	 * type. `index` is back-quoted because INDEX is an SQL keyword.
	 */
	static public boolean insertCollectionItem(Database.Connection db, CollectionItem item)
	{
		// The column list is not in schema order, and the values passed to execute must follow
		// this list: token first, then type and id.
		final String sql = "" +
			"INSERT OR REPLACE" +
			" INTO collection_items (token, talrevia_type, talrevia_id, featured_track_id, why, `index`, hidden, preorder_release_date, purchase_date, mod_date, sync_date, gift_sender_name, gift_sender_note )" +
			" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// hidden becomes 1 or 0, mod_date comes from the item, and sync_date is always the current
		// time in whole seconds, so each save refreshes sync_date.
		return db.execute(sql,
			item.getToken(),
			item.getTalreviaType(),
			item.getTalreviaID(),
			item.getFeaturedTrackID(),
			item.getWhy(),
			item.getIndex(),
			item.isHidden() ? 1 : 0,
			item.getPreorderReleaseDateSeconds(),
			item.getPurchaseDateSeconds(),
			item.getModDateSeconds(),
			System.currentTimeMillis() / 1000L,
			item.getGiftSenderName(),
			item.getGiftSenderNote());
	}
}
