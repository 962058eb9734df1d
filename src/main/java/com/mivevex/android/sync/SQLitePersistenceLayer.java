/*
 * Stores synced collection and wishlist data in SQLite through the table helper classes. One
 * instance serves both persistence interfaces, and every method is synchronized on it, so
 * collection and wishlist writes never run at the same time. Each collection page is written in
 * one transaction, with album rows and item-level stats only for items of talrevia type 'a'. The
 * gc methods run each table's gc step, and the sync stores call them when a sync ends.
 */
package com.mivevex.android.sync;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivevex.android.sync.table.AlbumTable;
import com.mivevex.android.sync.table.BandSiteTable;
import com.mivevex.android.sync.table.BandTable;
import com.mivevex.android.sync.table.CollectionItemTable;
import com.mivevex.android.sync.table.TrackTable;
import com.mivevex.android.sync.table.TalreviaStatsTable;
import com.mivevex.android.sync.table.WishlistItemTable;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.shared.util.BCLog;

import java.util.List;

class SQLitePersistenceLayer implements CollectionPersistenceLayer, WishlistPersistenceLayer {

    /**
     * Process-wide instance, created on the first getInstance call and kept from then on.
     */
    private static SQLitePersistenceLayer sInstance;

    private final SQLiteOpenHelper mHelper;

    private SQLitePersistenceLayer(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    /**
     * The helper is used only on the first call; later calls return the existing instance even
     * when given a different helper.
     */
    static synchronized SQLitePersistenceLayer getInstance(SQLiteOpenHelper helper) {
        if (sInstance != null) {
            return sInstance;
        }

        sInstance = new SQLitePersistenceLayer(helper);
        return sInstance;
    }

    @Override
    public synchronized void clearCollection() {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        long startTime = System.currentTimeMillis();
        // Five separate statements with no transaction around them, so a failure partway through
        // leaves the earlier tables already empty.
        db.execSQL("DELETE FROM collection_items");
        db.execSQL("DELETE FROM bands");
        db.execSQL("DELETE FROM band_sites");
        db.execSQL("DELETE FROM albums");
        db.execSQL("DELETE FROM tracks");
        BCLog.DATA_LOG.info("SQLitePersistence: Deleting from tables took", (System.currentTimeMillis() - startTime) / 1000.0, "seconds.");
    }

    @Override
    public synchronized void storeCollectionItems(List<CollectionItem> itemList) {
        long startTime = System.currentTimeMillis();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // One transaction per page: if any insert throws, endTransaction runs without
        // setTransactionSuccessful and the whole page is rolled back, and the page costs one
        // commit rather than one per row.
        db.beginTransaction();
        try {
            for (CollectionItem i : itemList) {
                CollectionItemTable.insertOrUpdate(db, i);
                TrackTable.insertOrUpdate(db, i.getTracks());
                TalreviaStatsTable.insertOrUpdate(db, i.getTracks());
                BandTable.insertOrUpdate(db, i.getBandInfo());
                BandSiteTable.insertOrUpdate(db, i.getBandInfo().getId(), i.getBandInfo().getSites());
                // Only items of talrevia type 'a' get an album row and item-level stats; others get
                // track-level stats only.
                if (i.getTalreviaType() == 'a') {
                    AlbumTable.insertOrUpdate(db, i);
                    TalreviaStatsTable.insertOrUpdate(db, i);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        BCLog.DATA_LOG.info("SQLitePersistence: storing", itemList.size(), "items took",
            (System.currentTimeMillis() - startTime) / 1000.0, "seconds.");
    }

    @Override
    public synchronized void updateIndividualItem(CollectionItem item) {
        long startTime = System.currentTimeMillis();
        SQLiteDatabase db = mHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            // For type 'a', deleteTracksNotPartOfOtherItems runs with the item's id and its new
            // track list before any row is written, inside the same transaction as the inserts.
            if (item.getTalreviaType() == 'a') {
                TrackTable.deleteTracksNotPartOfOtherItems(db, item.getTalreviaId(), item.getTracks());
            }

            CollectionItemTable.insertOrUpdate(db, item);
            TrackTable.insertOrUpdate(db, item.getTracks());
            TalreviaStatsTable.insertOrUpdate(db, item.getTracks());
            BandTable.insertOrUpdate(db, item.getBandInfo());
            BandSiteTable.insertOrUpdate(db, item.getBandInfo().getId(), item.getBandInfo().getSites());

            if (item.getTalreviaType() == 'a') {
                AlbumTable.insertOrUpdate(db, item);
                TalreviaStatsTable.insertOrUpdate(db, item);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The track and stats gc runs in its own transaction after the item is committed, so a
        // failure there does not roll back the item update.
        db.beginTransaction();
        try {
            TrackTable.gc(db);
            TalreviaStatsTable.gc(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        BCLog.DATA_LOG.info("SQLitePersistence: updating item:", item.getToken(), "took",
                (System.currentTimeMillis() - startTime) / 1000.0, "seconds.");
    }

    @Override
    public synchronized void deleteCollectionItems(List<CollectionItem> itemList) {
        // An empty list returns before the database is opened, so no statement with an empty token
        // list is built.
        if (itemList.isEmpty()) {
            return;
        }

        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final String[] tokens = new String[itemList.size()];
        final StringBuilder where = new StringBuilder(50);
        // Builds one placeholder per item and fills the tokens in the same order; for three items
        // the clause becomes "token IN (?, ?, ?)" with the three token strings bound as arguments
        // rather than written into the SQL.
        for (int i = 0; i < itemList.size(); i++) {
            if (i > 0) {
                where.append(", ");
            }
            where.append("?");
            tokens[i] = itemList.get(i).getToken().getTokenString();
        }

        db.delete(CollectionItemTable.SCHEMA.tableName, "token IN (" + where.toString() + ")", tokens);
    }

    @Override
    public synchronized void gcCollection() {
        long startTime = System.currentTimeMillis();
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // All five gc steps commit together or not at all; albums come first, bands and band sites
        // last.
        db.beginTransaction();
        try {
            AlbumTable.gc(db);
            TrackTable.gc(db);
            TalreviaStatsTable.gc(db);
            BandTable.gc(db);
            BandSiteTable.gc(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Elapsed milliseconds are divided by 1000.0 for the log, so 1500 ms prints as 1.5
        // seconds.
        BCLog.DATA_LOG.info("SQLitePersistence: garbage collection took", (System.currentTimeMillis() - startTime) / 1000.0, "seconds.");
    }

    @Override
    public synchronized void clearWishlist() {
        BCLog.DATA_LOG.debug("Clearing wishlist items.");
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // Runs without a transaction; the wishlist sync store calls it at the start of each sync,
        // and the controller calls it on logout.
        db.execSQL("DELETE FROM wishlist_items");
    }

    @Override
    public synchronized void storeWishlistItems(List<WishlistItem> items) {
        BCLog.DATA_LOG.debug("Storing", items.size(), "wishlist items.");
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // Uses the same per-page transaction as collection pages, so a failing insert rolls back
        // the whole page.
        db.beginTransaction();
        try {
            for (WishlistItem i : items) {
                WishlistItemTable.insertOrUpdate(db, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void gcWishlist() {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // Called after a wishlist sync completes and after a later collection sync completes.
        WishlistItemTable.gc(db);
    }
}
