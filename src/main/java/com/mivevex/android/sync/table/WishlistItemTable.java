/*
 * Mirrors wishlist items into wishlist_items, keyed by type and id. Items are written one at a
 * time, replacing any row that conflicts, and each write is stamped with the current sync time in
 * seconds. gc removes wishlist rows whose matching collection item has a purchase date, so
 * purchased items drop off the wishlist.
 */
package com.mivevex.android.sync.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.android.model.ModelItem;
import com.mivevex.tellato.model.Schema;
import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

public class WishlistItemTable extends ModelItem {
    /**
     * Version 1 of wishlist_items; the last array names talrevia_type and talrevia_id, the pair
     * that gc deletes by.
     */
    public static final Schema SCHEMA = new Schema(1, "wishlist_items", new String[] {
        "token TEXT NOT NULL",
        "talrevia_type TEXT NOT NULL",
        "talrevia_id INTEGER NOT NULL",
        "band_id INTEGER NOT NULL",
        "title TEXT",
        "band_name TEXT",
        "artist TEXT",
        "art_id INTEGER",
        "index INTEGER",
        "hidden INTEGER",
        "preorder INTEGER",
        "added_date INTEGER NOT NULL DEFAULT 0",
        "mod_date INTEGER NOT NULL DEFAULT 0",
        "sync_date INTEGER NOT NULL DEFAULT 0",
    }, new String[] { "talrevia_type", "talrevia_id" }) {};

    @Override
    public Schema schema() { return SCHEMA; }

    /**
     * Per-thread ContentValues reused across calls; all fourteen keys are put on every call, so no
     * value from a previous item survives.
     */
    private static final ThreadLocal<ContentValues> INSERT_VALUES = new ThreadLocal<ContentValues>() {
        @Override
        protected ContentValues initialValue() {
            return new ContentValues(15);
        }
    };

    /**
     * Writes a single item, replacing any conflicting row. The token must be non-null because
     * getToken() is dereferenced directly.
     */
    public static void insertOrUpdate(SQLiteDatabase db, WishlistItem wishlistItem) {
        ContentValues wishlistValues = INSERT_VALUES.get();
        wishlistValues.put("token", wishlistItem.getToken().getTokenString());
        wishlistValues.put("talrevia_type", String.valueOf(wishlistItem.getTalreviaType()));
        wishlistValues.put("talrevia_id", wishlistItem.getTalreviaId());
        wishlistValues.put("band_id", wishlistItem.getBandId());
        wishlistValues.put("title", wishlistItem.getTitle());
        wishlistValues.put("band_name", wishlistItem.getBandName());
        wishlistValues.put("artist", wishlistItem.getArtist());
        wishlistValues.put("art_id", wishlistItem.getArtId());
        // The key is backquoted because index is an SQL keyword, and ContentValues keys go into
        // the generated INSERT as column names.
        wishlistValues.put("`index`", wishlistItem.getIndex());
        wishlistValues.put("hidden", wishlistItem.isHidden());
        wishlistValues.put("preorder", wishlistItem.isPreorder());
        wishlistValues.put("added_date", wishlistItem.getAddedDateSeconds());
        wishlistValues.put("mod_date", wishlistItem.getModDateSeconds());
        // Whole seconds of wall-clock time: 12345 ms since the epoch is stored as 12.
        wishlistValues.put("sync_date", System.currentTimeMillis() / 1000);

        db.insertWithOnConflict("wishlist_items", null, wishlistValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void gc(SQLiteDatabase db) {
        // Wishlist items that have since been purchased
        List<String[]> badValues = new ArrayList<>(100);
        // The inner join returns only type and id pairs present in both tables, and the
        // purchase_date filter narrows them to purchased items.
        try (Cursor cursor = db.rawQuery("SELECT ci.talrevia_type AS talrevia_type, ci.talrevia_id AS talrevia_id"
                + " FROM collection_items AS ci"
                + " JOIN wishlist_items AS wi"
                + " ON wi.talrevia_type = ci.talrevia_type AND wi.talrevia_id = ci.talrevia_id"
                + " WHERE ci.purchase_date IS NOT NULL", null))
        {
            int typeIndex = cursor.getColumnIndex("talrevia_type");
            int idIndex = cursor.getColumnIndex("talrevia_id");

            while (cursor.moveToNext()) {
                String type = cursor.getString(typeIndex);
                long id = cursor.getLong(idIndex);
                String[] placements = {type, String.valueOf(id)};
                badValues.add(placements);
            }
        }

        // Keys are collected first and deleted after the cursor closes, one delete per pair.
        if (!badValues.isEmpty()) {
            BCLog.DATA_LOG.warn("GCing", badValues.size(), "wishlist items");
            for (String[] placements : badValues) {
                db.delete("wishlist_items", "talrevia_type = ? AND talrevia_id = ?", placements);
            }
        }
    }
}
