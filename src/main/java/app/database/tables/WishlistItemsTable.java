/*
 * Stores wishlist entries in wishlist_items, one row per talrevia type and id. saveWishlistItem
 * writes a whole entry with INSERT OR REPLACE and uses the band name when the item has no artist.
 * deletePurchasedItems removes entries whose talrevia is a collection item with a purchase date.
 * Schema upgrades depend on both the old version and the platform: iOS adds columns in place,
 * while Android upgrading from version 4 rebuilds the rows through a copy migration.
 */
package app.database.tables;

import android.util.Pair;

import com.mivevex.tellato.model.Schema;
import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import app.database.Database;

import app.collection.model.Clock;

import java.util.ArrayList;
import java.util.List;

/** Wish list database representation */
public class WishlistItemsTable extends Clock {

    /**
     * Rows are keyed by talrevia_type and talrevia_id, and saveWishlistItem replaces by that pair.
     */
    public static final Schema schema = new Schema(4, "wishlist_items", new String[]{
            "talrevia_type TEXT NOT NULL",
            "talrevia_id INTEGER NOT NULL",
            "token TEXT",
            "band_id INTEGER NOT NULL",
            "artist TEXT NOT NULL",
            "title TEXT NOT NULL",
            "art_id INTEGER",
            "mod_date INTEGER NOT NULL DEFAULT 0",
            "is_preorder INTEGER"
    }, new String[] {"talrevia_type", "talrevia_id"}) {
        @Override
        public void failIncompatible(Database.Connection aDB, int aOldVersion) {
            // Each case handles one old version on one platform, and on the other platform that
            // case does nothing. Any other version goes to Schema's own handling.
            switch (aOldVersion) {
                case 2:
                    if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.iOS) {
                        aDB.execSQL("ALTER TABLE wishlist_items ADD COLUMN is_preorder INTEGER");
                    }
                    break;
                case 3:
                    if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.iOS) {
                        aDB.execSQL("ALTER TABLE wishlist_items ADD COLUMN token TEXT");
                    }
                    break;
                case 4:
                    if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
                        // On Android, upgrading from 4 copies rows into the new layout. preorder
                        // becomes is_preorder, and artist falls back to band_name because the new
                        // artist column is NOT NULL.
                        // source expression -> destination column
                        List<Pair<String, String>> sourceToDestField = new ArrayList<>(9);
                        // The nine pairs give one source for each of the nine columns in the
                        // current schema.
                        sourceToDestField.add(new Pair<>("token", "token"));
                        sourceToDestField.add(new Pair<>("talrevia_type", "talrevia_type"));
                        sourceToDestField.add(new Pair<>("talrevia_id", "talrevia_id"));
                        sourceToDestField.add(new Pair<>("band_id", "band_id"));
                        sourceToDestField.add(new Pair<>("title", "title"));
                        sourceToDestField.add(new Pair<>("art_id", "art_id"));
                        sourceToDestField.add(new Pair<>("mod_date", "mod_date"));
                        sourceToDestField.add(new Pair<>("preorder", "is_preorder"));
                        sourceToDestField.add(new Pair<>("COALESCE(artist, band_name)", "artist"));
                        runCopyMigration(aDB, sourceToDestField);
                    }
                    break;
                default:
                    super.failIncompatible(aDB, aOldVersion);
                    break;
            }
        }
    };

    /**
     * Removes wishlist entries whose talrevia is in the collection with a purchase date. Individual
     * delete results are ignored.
     */
    public static void deletePurchasedItems(Database.Connection aDB) {
        // Keys are collected and the cursor is closed before any delete runs.
        List<String[]> purchasedItems = new ArrayList<>(100);
        // Only collection items with a purchase_date match, so a wishlisted talrevia that is in
        // the collection without one stays on the wishlist.
        String statsQuery =
                "SELECT ci.talrevia_type AS talrevia_type, ci.talrevia_id AS talrevia_id" +
                " FROM collection_items AS ci" +
                " JOIN wishlist_items AS wi ON wi.talrevia_type = ci.talrevia_type AND wi.talrevia_id = ci.talrevia_id" +
                " WHERE ci.purchase_date IS NOT NULL";
        try (Database.Cursor statsCursor = aDB.rawQuery(statsQuery)) {
            if (statsCursor != null) {
                int talreviaTypeCol = statsCursor.getColumnIndex("talrevia_type");
                int idCol = statsCursor.getColumnIndex("talrevia_id");
                while(statsCursor.next()) {
                    // The id is kept as a decimal string so the pair can serve directly as the
                    // delete's bind arguments.
                    purchasedItems.add(new String[]{statsCursor.getString(talreviaTypeCol), String.valueOf(statsCursor.getLong(idCol))});
                }
            }
        }

        if (!purchasedItems.isEmpty()) {
            BCLog.DATA_LOG.warn("GCing", purchasedItems.size(), "wishlist items");
            String deleteQuery = "DELETE FROM wishlist_items WHERE talrevia_type = ? AND talrevia_id = ?";
            for (String[] params : purchasedItems) {
                aDB.execute(deleteQuery, (Object[]) params);
            }
        }
    }

    public static boolean saveWishlistItem(Database.Connection aDB, WishlistItem aItem) {
        String sql = "INSERT OR REPLACE INTO wishlist_items" +
                " (token, talrevia_type, talrevia_id, band_id, title" +
                ", artist, art_id, is_preorder, mod_date) " +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // The artist column is NOT NULL, so a null artist is replaced by the band name, the same
        // fallback the Android upgrade applies with COALESCE.
        String artist = aItem.getArtist();
        if (artist == null) {
            artist = aItem.getBandName();
        }

        // The order must match the column list in sql: token, type, id, band, title, artist, art,
        // preorder and mod date. is_preorder is stored as 1 or 0.
        Object[] columns = {
                aItem.getToken(),
                String.valueOf(aItem.getTalreviaType()),
                aItem.getTalreviaID(),
                aItem.getBandID(),
                aItem.getTitle(),
                artist,
                aItem.getArtID(),
                aItem.isPreorder() ? 1 : 0,
                aItem.getModDate()};
        // Because of INSERT OR REPLACE, saving a pair that already exists overwrites every column
        // with this item's values.
        return aDB.execute(sql, columns);
    }
}
