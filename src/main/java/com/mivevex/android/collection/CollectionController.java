/*
 * Keeps the signed-in user's purchased collection available to the app. Membership and size
 * questions are answered from in-memory lookups backed by the local SQLite tables, and the class
 * builds sorted cursors over those tables. The sort choice and the last supporter-sync time are
 * stored in SharedPreferences. It observes controller-ready and login events: readiness registers
 * a bootstrap listener that syncs the collection and precaches images, and logout clears cached
 * state. Supporter details (why text and featured track) are written to the local collection_items
 * row first and then sent to the server; syncSupporterDeets exchanges rows changed since the last
 * sync time and writes the server's answer back in one transaction.
 */
package com.mivevex.android.collection;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import androidx.collection.LongSparseArray;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.event.LoggedInEvent;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.collection.event.CollectionSyncEvent;
import com.mivevex.android.collection.model.CollectionEntry;
import com.mivevex.android.model.CursorCallback;
import com.mivevex.android.model.Tag;
import com.mivevex.android.model.YumResponse;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.sync.table.CollectionItemTable;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.generated.ControllersReadyEvent;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as an Observer on both observables passed to the constructor; update decides which
 * events it reacts to.
 */
public class CollectionController implements Observer {

    //region Sort Preferences
    @Retention(RetentionPolicy.SOURCE)
    public @interface SortPrefSym {}
    /**
     * Three of these symbols match column aliases selected by getCollectionCursor (purchase_date,
     * play_count, last_play_date), and sortPrefSym maps each sort option to one of them.
     */
    static final String SORT_PREF_SYM_DATE_ADDED = "purchase_date";
    static final String SORT_PREF_SYM_MOST_PLAYED = "play_count";
    static final String SORT_PREF_SYM_LAST_PLAYED = "last_play_date";
    static final String SORT_PREF_SYM_ALPHABETICAL = "alphabetical";

    /** Sort prefs "enum". Ordinals are persisted in preferences, so don't reorder. */
    public enum CollectionSort {
        /**
         * DATE_MODIFIED has no case of its own in sortPrefSym or getSortOrderClause, so it gets
         * the date-added symbol and the date-added ordering.
         */
        DATE_ADDED,
        DATE_PLAYED,
        MOST_PLAYED,
        DATE_MODIFIED,
        ALPHABETICAL
    }
    //endregion


    private static final BCLog log = BCLog.defaultLog;

    public final WeakObservable observable = new WeakObservable("Collection Controller");
    private final SharedPreferences prefs;
    /**
     * Set from bootstrap data or from whether a collection token exists; hasCollectionItems falls
     * back to counting rows when this is false.
     */
    private boolean mHasCollectionItems;
    /**
     * -1 means not yet counted; getCollectionSize fills it lazily from a count query, and clear()
     * sets it back to -1 under mCollectionSizeLock.
     */
    private int mCollectionSizeCache = -1;
    private final Object mCollectionSizeLock = new Object();

    // Tracks and albums that are in the current user's collection are cached in these lookup tables
    private LongSparseArray<Boolean> mCollectionTracks;
    /**
     * Only positive hits are stored, each with the value true, so a missing key means the database
     * must be checked, not that the item is unowned.
     */
    private LongSparseArray<Boolean> mCollectionAlbums;

    // Listener that syncs the collection when bootstrap data arrives
    private BootstrapListener mBootstrapListener = new BootstrapListener(this);

    /**
     * Takes the preferences and both observables as arguments so they can be supplied directly;
     * the lookup tables start with room for 1000 entries each.
     */
    CollectionController(
            final SharedPreferences prefs,
            final Observable eventObs,
            final Observable loginObs) {

        mCollectionTracks = new LongSparseArray<>(1000);
        mCollectionAlbums = new LongSparseArray<>(1000);

        this.prefs = prefs;

        eventObs.addObserver(this);
        loginObs.addObserver(this);
    }

    /**
     * Wires the application's private collection preferences, the shared controller observable and
     * the login observable into the main constructor.
     */
    public CollectionController() {
        this(PlayerApplication.getInstance().getSharedPreferences("bandcamp_collection", Context.MODE_PRIVATE),
                Controllers.getObservable(), LoginController.observable);
    }

    /**
     * The checks are independent, so a logout both clears cached state and resets the container
     * prefs, while a login only resets the prefs. ControllersReadyEvent registers the bootstrap
     * listener, which is what later starts the collection sync.
     */
    @Override
    public void update(Observable observable, Object data) {

        if (data instanceof ControllersReadyEvent) {
            Controllers.bootstrap().registerListener(mBootstrapListener);
        }
        if (data instanceof LoggedOutEvent) {
            clear();
        }
        if (data instanceof LoggedOutEvent || data instanceof LoggedInEvent) {
            CollectionContainer.resetPrefs();
        }
    }

    /**
     * Short-circuits, so the count query runs only when the flag is false, and then only if the
     * size cache is still -1.
     */
    public boolean hasCollectionItems() {
        return mHasCollectionItems || getCollectionSize() > 0;
    }

    public void setHasCollectionItems(boolean hasIt) {
        mHasCollectionItems = hasIt;
    }

    public void clear() {
        // After a logout the flag stays true only if a collection token is still present.
        mHasCollectionItems = Controllers.collectionSync().getCollectionToken() != null;
        mCollectionAlbums.clear();
        mCollectionTracks.clear();
        // A sync time of 0 makes the next syncSupporterDeets send no local changes and ask the
        // server for every deet from modifiedSince 1.
        setSupporterSyncTime(0L);

        synchronized (mCollectionSizeLock) {
            mCollectionSizeCache = -1;
        }

        if (Controllers.wishlist() != null) {
            // Passes -1 to the wishlist controller when it exists.
            Controllers.wishlist().updateWishlistSize(-1);
        }
    }

    //region Yum, yum
    public Promise<YumResponse> redeemCode(String codeAttempt) {
        // The caller's promise resolves only after a subsequent collection sync has finished,
        // whether that sync succeeds or fails, because it is chained with always. A failed redeem
        // rejects with the same message and starts no sync.
        final Promise<YumResponse> result = new Promise<>();
        Apis.root()
                .redeemCode(codeAttempt)
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        final YumResponse yr = new YumResponse(data);

                                    Controllers.collectionSync().performSubsequentCollectionSync(true).always(new Promise.AlwaysListener() {
                                        @Override
                                        public void onFinished() {
                                            result.resolve(yr);
                                        }
                                    });
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        result.reject(message, err);
                    }
                });

        return result;
    }
    //endregion

    //region Supporter deets...
    public void setSupporterDeets(char talreviaType, long talreviaId, String why, Long favoriteTrackId) {
        // Packs the fields into a SupportedByDeets and takes the local-write-then-send path.
        setSupporterDeets(new CollectionItemTable.SupportedByDeets(talreviaType, talreviaId, why, favoriteTrackId));
    }

    /**
     * The local row is changed first and stamped with the current time as mod_date. The server
     * reply is only logged, so a failed send leaves the local change in place, and because its
     * mod_date is newer than the last sync time, syncSupporterDeets will include it again.
     */
    private void setSupporterDeets(final CollectionItemTable.SupportedByDeets deets) {
        // Update database immediately
        setSupporterDeets(deets, null, null);

        // Update server
        sendSupporterDeets(deets);
    }

    // For use in transactions and supporter deets sync
    private void setSupporterDeets(
            final CollectionItemTable.SupportedByDeets deets,
            SQLiteDatabase db,
            Long modDate) {

        // A caller that passes its own db owns the transaction; only when db is null does this
        // method open one and commit it.
        boolean createdOwnDB = false;

        if (db == null) {
            db = Controllers.model().getWritableDatabase();
            db.beginTransaction();
            createdOwnDB = true;
        }

        // SQL docs say the update syntax is: "SET x={value}", so to nullify value we need use 'NULL' string
        String featuredTrackIdString = "NULL";
        // Holds either the literal NULL or the number as text, because it is spliced straight into
        // the SQL below.
        if (deets.favoriteTrackId != null) {
            featuredTrackIdString = "" + deets.favoriteTrackId;
        }

        // Sync passes the server's sync_date here. Example: if sync_date is 5000, each row gets
        // mod_date 5000 and the stored sync time also becomes 5000, so the query condition
        // mod_date > 5000 will not resend those rows.
        if (modDate == null) {
            // No mod date specified. Record as right now.
            modDate = System.currentTimeMillis() / 1000;
        }

        // Blank or whitespace-only text is stored as NULL through raw SQL; other text goes through
        // ContentValues trimmed. Example: "  great  " is stored as "great", and "   " is stored as
        // NULL.
        if (deets.why == null || deets.why.trim().isEmpty()) {

            // The type char is quoted as a string literal and the id and mod date are spliced in
            // as numbers.
            final String sql = "UPDATE collection_items " +
                    "SET why = NULL, " +
                    "featured_track_id = " + featuredTrackIdString + ", " +
                    "mod_date = " + modDate + " " +
                    "WHERE talrevia_id = " + deets.talreviaId + " " +
                    "AND talrevia_type = '" + deets.talreviaType + "'";
            db.execSQL(sql);

        } else {

            final ContentValues values = new ContentValues();
            values.put("why", deets.why.trim());
            // A null favoriteTrackId puts NULL into featured_track_id here as well.
            values.put("featured_track_id", deets.favoriteTrackId);
            values.put("mod_date", modDate);

            // All values are embedded in the WHERE text, so the selection-argument array is empty.
            db.update("collection_items", values, "talrevia_id = " + deets.talreviaId +
                    " AND talrevia_type = '" + deets.talreviaType + "'",
                    new String[0]);
        }

        // Only a transaction opened by this method is committed here; a caller-supplied
        // transaction is left open for the caller to end.
        if (createdOwnDB) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

    }

    /**
     * Sends one deet with the current time in seconds; the response or error is only logged and
     * changes no local state.
     */
    public void sendSupporterDeets(final CollectionItemTable.SupportedByDeets deets) {
        Apis.root()
                .supportedByDeetsSync(System.currentTimeMillis() / 1000, new CollectionItemTable.SupportedByDeets[]{deets})
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        log.d("sendSupporterDeets responded:", data);
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        log.d(err, message);
                    }
                });
    }

    /**
     * Holds the in-flight request and is cleared when it finishes; the result promise below also
     * acts as the "sync already running" guard.
     */
    Promise<JSONObject> mSupporterDeetsPromise;
    Promise<CollectionItemTable.SupportedByDeets[]> mSupporterDeetsResultPromise;

    /**
     * Resetting to 0 makes the sync skip local changes and request every deet from the server.
     */
    public void syncSupporterDeets(boolean resetSyncTime) {
        if (resetSyncTime) setSupporterSyncTime(0);

        syncSupporterDeets();
    }

    public Promise<CollectionItemTable.SupportedByDeets[]> syncSupporterDeets() {

        // Concurrent callers share one sync: the guard stays non-null until the result promise
        // resolves or rejects.
        if (mSupporterDeetsResultPromise != null) {
            log.d("CollectionController.syncSupporterDeets() Already syncing supporter deets, returning pre-existing promise.");
            return mSupporterDeetsResultPromise;
        }

        // In seconds, as stored from the server's sync_date; 0 when never synced or after clear().
        long lastSyncTime = supporterSyncTime();

        SQLiteDatabase db = Controllers.model().getReadableDatabase();

        // Picks only purchased rows (purchase_date not null) whose mod_date is newer than the last
        // sync.
        String query = "SELECT " +
                "    talrevia_type, talrevia_id, why, featured_track_id " +
                "FROM collection_items " +
                "WHERE " +
                "    purchase_date IS NOT NULL " +
                "    AND mod_date > " + lastSyncTime;

        // Gather locally changed supporter deets that will need to be sent to the server
        CollectionItemTable.SupportedByDeets[] deets = new CollectionItemTable.SupportedByDeets[0];

        // If lastSyncTime == 0, just send empty array to get all deets for purchases since modifiedSince (which is 1 in this case).
        if (lastSyncTime != 0) {
            try (Cursor dbCursor = db.rawQuery(query, null)) {
                ArrayList<CollectionItemTable.SupportedByDeets> dbDeetsList = new ArrayList<>();

                // Column indexes are looked up once; why and featured_track_id may be NULL, and
                // the type is the first character of the stored string.
                int talreviaTypeColumn = dbCursor.getColumnIndex("talrevia_type");
                int talreviaIdColumn = dbCursor.getColumnIndex("talrevia_id");
                int whyColumn = dbCursor.getColumnIndex("why");
                int featuredTrackColumn = dbCursor.getColumnIndex("featured_track_id");

                while (dbCursor.moveToNext()) {
                    dbDeetsList.add(new CollectionItemTable.SupportedByDeets(
                            dbCursor.getString(talreviaTypeColumn).charAt(0),
                            dbCursor.getLong(talreviaIdColumn),
                            dbCursor.isNull(whyColumn) ? null : dbCursor.getString(whyColumn),
                            dbCursor.isNull(featuredTrackColumn) ? null : dbCursor.getLong(featuredTrackColumn))
                    );
                }

                // Copies the list into an array of exact size for the API call.
                deets = new CollectionItemTable.SupportedByDeets[dbDeetsList.size()];
                dbDeetsList.toArray(deets);
            }
        }

        log.d("CollectionController.syncSupporterDeets() syncing " + deets.length + " deets changed client side. Sync Time: "+lastSyncTime);

        // Assigned before the request is issued so the handlers below can resolve or reject it and
        // so later callers hit the guard above.
        mSupporterDeetsResultPromise = new Promise<>();

        // modifiedSince is one past the last sync time. Example: a last sync of 0 sends 1, and a
        // last sync of 5000 sends 5001.
        mSupporterDeetsPromise = Apis.root()
                .supportedByDeetsSync(lastSyncTime + 1, deets)
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject response) {
                        CollectionItemTable.SupportedByDeets[] data = CollectionItemTable.SupportedByDeets.parseJSON(response.optJSONArray("deets"));

                        mSupporterDeetsPromise = null;

                        // optLong returns 0 when sync_date is absent; that 0 would then be stored
                        // as every row's mod_date and as the sync time, making the next sync a
                        // full one.
                        long syncTime = response.optLong("sync_date");

                        // Update all deets in database
                        SQLiteDatabase db = Controllers.model().getWritableDatabase();
                        // All returned rows are written inside one transaction so they commit
                        // together. Each write reuses this db, so setSupporterDeets does not open
                        // a transaction of its own.
                        db.beginTransaction();
                        for (CollectionItemTable.SupportedByDeets aData : data) {
                            setSupporterDeets(aData, db, syncTime);
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();

                        // Record sync time
                        setSupporterSyncTime(syncTime);

                        // Resolving triggers the listener attached below, which clears the guard
                        // field.
                        if (mSupporterDeetsResultPromise != null) mSupporterDeetsResultPromise.resolve(data);
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        mSupporterDeetsPromise = null;

                        // Fail the pending result so later syncs aren't stuck on it
                        if (mSupporterDeetsResultPromise != null) mSupporterDeetsResultPromise.reject(message, err);
                    }
                });

        // Clears the guard whichever way the sync ends, so the next call starts a fresh sync
        // instead of returning a finished promise.
        mSupporterDeetsResultPromise.done(new Promise.DoneListener<CollectionItemTable.SupportedByDeets[]>() {
            @Override
            public void onPromiseDone(CollectionItemTable.SupportedByDeets[] data) {
                mSupporterDeetsResultPromise = null;
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                mSupporterDeetsResultPromise = null;
            }
        });


        return mSupporterDeetsResultPromise;
    }
    //endregion

    HashMap<String, Tag[]> mTagsCache = new HashMap<>();

    public Promise<Tag[]> getTags(long bandId, char talreviaType, long talreviaId) {

        // Example: band 12, type 'a', id 345 gives the key "12|a|345".
        final String key = bandId+"|"+talreviaType+"|"+talreviaId;

        final Promise<Tag[]> result = new Promise<>();

        // A cache hit resolves at once without a network call.
        if (mTagsCache.containsKey(key)) {

            Tag[] tags = mTagsCache.get(key);
            result.resolve(tags);

        } else {

            Apis.root()
                    .getTalreviaTags(bandId, talreviaType, talreviaId)
                    .done(new Promise.DoneListener<JSONObject>() {
                        @Override
                        public void onPromiseDone(JSONObject data) {
                            // A response without a tags attribute rejects the promise and is not
                            // cached, so the next call asks again.
                            if (!data.has("tags")) {
                                result.reject("'tags' attribute missing from result", null);
                            } else {
                                Tag[] tags = Tag.parseJSON(data.optJSONArray("tags"));
                                mTagsCache.put(key, tags);
                                result.resolve(tags);
                            }
                        }
                    })
                    .error(new Promise.ErrorListener() {
                        @Override
                        public void onPromiseError(String message, Throwable err) {
                            result.reject(message, err);
                        }
                    });

        }

        return result;
    }

    /**
     * Returns null when no row matches. play_count and last_play_date take the larger of the
     * item's own stats and, for a track, its album's stats; uncached_album_tracks counts album
     * tracks without an audio_cache_date. The inner join on bands drops items whose band row is
     * missing, which also yields null.
     */
    public CollectionEntry getCollectionEntry(char talreviaType, long talreviaID) {
        CollectionEntry entry = null;

        SQLiteDatabase db = Controllers.model().getReadableDatabase();
        String sql = "SELECT\n" +
                "   c.talrevia_type AS talreviaType,\n" +
                "   c.talrevia_id AS talreviaID,\n" +
                "   c.purchase_date AS purchase_date,\n" +
                "   c.gift_sender_name,\n" +
                "   c.mod_date AS mod_date,\n" +
                "   COALESCE(t.title, a.title) AS title,\n" +
                "   COALESCE(t.artist, ta.artist, a.artist, b.name) AS artist,\n" +
                "   a.is_preorder AS is_preorder,\n" +
                "   MAX(COALESCE(cs.play_count,0), COALESCE(ts.play_count,0)) AS play_count,\n" +
                "   MAX(COALESCE(cs.last_play_date, 0), COALESCE(ts.last_play_date, 0)) AS last_play_date,\n" +
                "   cs.audio_cache_date AS track_cache_date,\n" +
                "   album_cache_stats.uncached_album_tracks AS uncached_album_tracks,\n" +
                "   COALESCE(ta.art_id, t.art_id, a.art_id) AS art_id\n" +
                "FROM collection_items AS c\n" +
                "LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id\n" +
                "LEFT JOIN albums AS ta ON ta.id = t.album_id\n" +
                "LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id\n" +
                "LEFT JOIN talrevia_stats AS cs ON c.talrevia_type = cs.talrevia_type AND c.talrevia_id = cs.talrevia_id\n" +
                "LEFT JOIN talrevia_stats AS ts ON 'a' = ts.talrevia_type AND ta.id = ts.talrevia_id\n" +
                "LEFT JOIN (   SELECT album_id, COUNT(*) - COUNT(audio_cache_date) AS uncached_album_tracks    FROM tracks t1 LEFT JOIN talrevia_stats ts1 ON (t1.id=ts1.talrevia_id AND ts1.talrevia_type = 't')   GROUP BY album_id) album_cache_stats   ON (c.talrevia_type = 'a' AND c.talrevia_id = album_cache_stats.album_id)\n" +
                "JOIN bands AS b ON b.id = c.band_id\n" +
                "WHERE c.talrevia_type = ? AND c.talrevia_id = ?";

        // Type and id are bound as parameters, and only the first row is used.
        try (Cursor c = db.rawQuery(sql, new String[] { String.valueOf(talreviaType), String.valueOf(talreviaID) })) {
            if (c.moveToNext()) {
                entry = new CollectionEntry(c, false);
            }
        }

        return entry;
    }

    public boolean isInCollection(char talreviaType, long talreviaId) {

        // When logged out the answer is false without touching the caches or the database.
        if (!LoginController.loggedIn()) return false;

        // The in-memory lookup is tried first; the database is queried only on a miss, and a
        // database hit fills the lookup.
        return isInCollectionLookup(talreviaType, talreviaId) || isInCollectionDb(talreviaType, talreviaId);
    }

    private boolean isInCollectionLookup(char talreviaType, long talreviaId) {
        // Any type other than 'a' is looked up in the track table.
        if (talreviaType == 'a') {
            return mCollectionAlbums.get(talreviaId) != null;

        } else  {
            return mCollectionTracks.get(talreviaId) != null;
        }
    }

    private boolean isInCollectionDb(char talreviaType, long talreviaId) {

        SQLiteDatabase reader = Controllers.model().getReadableDatabase();

        try (Cursor c = reader.rawQuery("SELECT ci.talrevia_type, ci.talrevia_id FROM collection_items AS ci WHERE ci.talrevia_type = ? AND ci.talrevia_id = ?",
                new String[] { String.valueOf(talreviaType), String.valueOf(talreviaId) })) {
            // Only a found row is cached; a miss is not remembered, so an item added later is
            // still found on the next query.
            if (c.getCount() > 0) {
                if (talreviaType == 'a') {
                    mCollectionAlbums.put(talreviaId, true);
                } else {
                    mCollectionTracks.put(talreviaId, true);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only that a row with this id exists in the tracks table; collection_items is not
     * consulted.
     */
    public boolean isAlbumTrackInCollection(long trackId) {
        SQLiteDatabase reader = Controllers.model().getReadableDatabase();

        try (Cursor c = reader.rawQuery("SELECT t.id FROM tracks AS t WHERE t.id = ?",
                new String[] { String.valueOf(trackId) })) {

            return c.getCount() > 0;
        }
    }

    public interface SyncCollectionCallback {
        void onSync(CollectionSyncEvent event);
    }
    /**
     * Asks the collection sync controller to refresh one item. On success the callback gets an
     * event carrying the item's current details read from the model; on failure it gets an event
     * built from the error.
     */
    public void updateCollectionItem(
            final char talreviaType,
            final long talreviaID,
            final SyncCollectionCallback callback) {

        Controllers.collectionSync().updateItem(talreviaType, talreviaID)
                .done(new Promise.MainThreadDoneListener<Void>() {
                    @Override
                    public void onPromiseDoneMain(Void data) {
                        callback.onSync(new CollectionSyncEvent(
                                0,
                                false,
                                1,
                                null,
                                null,
                                null,
                                Controllers.model().talreviaDeets(talreviaType, talreviaID, 0, false),
                                false
                        ));
                    }
                })
                .error(new Promise.MainThreadErrorListener() {
                    @Override
                    public void onPromiseErrorMain(String message, Throwable err) {
                        callback.onSync(new CollectionSyncEvent(err));
                    }
                });
    }

    /**
     * Seconds, with 0 as the default when nothing has been recorded.
     */
    private long supporterSyncTime() {
        return prefs.getLong("last_supporter_sync_time", 0L);
    }

    private void setSupporterSyncTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_supporter_sync_time", time);
        editor.apply();
    }


    /**
     * @return The current sort option for displaying collection items.
     */
    @NonNull
    CollectionSort sortPref() {
        // The stored value is an ordinal. Example: 4 gives ALPHABETICAL, while 0, -1 or 7 all give
        // DATE_ADDED, 0 through the else branch.
        CollectionSort[] values = CollectionSort.values();

        int pref = prefs.getInt("collection_activity.sort", CollectionSort.DATE_ADDED.ordinal());
        if (pref > 0 && pref < values.length) {
            return values[pref];
        } else {
            return CollectionSort.DATE_ADDED;
        }
    }

    public @SortPrefSym String sortPrefSym() {
        // DATE_MODIFIED has no case and falls through to the date-added symbol.
        switch (sortPref()) {
            case DATE_PLAYED:
                return SORT_PREF_SYM_LAST_PLAYED;
            case MOST_PLAYED:
                return SORT_PREF_SYM_MOST_PLAYED;
            case ALPHABETICAL:
                return SORT_PREF_SYM_ALPHABETICAL;
            case DATE_ADDED:
            default:
                return SORT_PREF_SYM_DATE_ADDED;
        }
    }

    /**
     * Set the sort order option for the collection.
     */
    void setSortPref(CollectionSort pref) {
        // Records a stats event before storing the ordinal, so the stored value relies on the enum
        // order staying fixed.
        Controllers.stats().recordEvent("sort");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("collection_activity.sort", pref.ordinal());
        editor.apply();
    }

    /**
     * @return True once the collection has been synced at least once.
     */
    public boolean haveSyncedCollection() {
        // -1 is the value the sync controller reports before any sync has happened.
        return Controllers.collectionSync().getLastSyncDate() != -1;
    }

    /**
     * The query runs inside a Callable wrapped by Promise.of, and the open cursor is handed to the
     * caller, who must close it. Only rows with a non-null, non-zero purchase_date are listed.
     */
    public Promise<Cursor> getCollectionCursor(final CollectionSort sortBy) {
        return Promise.of(new Callable<Cursor>() {
            @Override
            public Cursor call() throws Exception {
                SQLiteDatabase db = Controllers.model().getReadableDatabase();
                // When connected, uncached_album_tracks is the constant 0 and the per-album
                // subquery join is left out. Offline, it is computed as tracks in the album minus
                // those with an audio_cache_date.
                boolean isConnected = Controllers.network().isConnected();
                String whereClause = "purchase_date IS NOT NULL " +
                        "AND purchase_date != 0";
                String orderClause = getSortOrderClause(sortBy);


                final String query = "SELECT " +
                        "c.token AS token, " +
                        "c.talrevia_type AS talrevia_type, " +
                        "c.talrevia_id AS talrevia_id, " +
                        "MAX(c.purchase_date, COALESCE(c.preorder_release_date, 0)) AS purchase_date, " +
                        "c.mod_date AS mod_date, " +
                        "COALESCE(t.title, a.title) AS title, " +
                        "COALESCE(t.artist, ta.artist, a.artist, b.name) AS artist, " +
                        "b.id AS band_id, " +
                        "a.is_preorder AS is_preorder, " +
                        "MAX(COALESCE(cs.play_count,0), COALESCE(ts.play_count,0)) AS play_count, " +
                        "MAX(COALESCE(cs.last_play_date, 0), COALESCE(ts.last_play_date, 0)) AS last_play_date, " +
                        "cs.audio_cache_date AS track_cache_date, " +
                        (isConnected ? "0 AS uncached_album_tracks," : "album_cache_stats.uncached_album_tracks AS uncached_album_tracks, ") +
                        "COALESCE(ta.art_id, t.art_id, a.art_id) AS art_id, " +
                        "c.gift_sender_name AS gift_sender_name " +
                        "FROM collection_items AS c " +
                        "LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id " +
                        "LEFT JOIN albums AS ta ON ta.id = t.album_id " +
                        "LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id " +
                        "LEFT JOIN talrevia_stats AS cs ON c.talrevia_type = cs.talrevia_type AND c.talrevia_id = cs.talrevia_id " +
                        "LEFT JOIN talrevia_stats AS ts ON 'a' = ts.talrevia_type AND ta.id = ts.talrevia_id " +
                        (isConnected ? "" : "LEFT JOIN (" +
                                "SELECT album_id, COUNT(*) - COUNT(audio_cache_date) AS uncached_album_tracks " +
                                "FROM tracks t1 LEFT JOIN talrevia_stats ts1 ON (t1.id=ts1.talrevia_id AND ts1.talrevia_type = 't') " +
                                "GROUP BY album_id " +
                                ") AS album_cache_stats ON (c.talrevia_type = 'a' AND c.talrevia_id = album_cache_stats.album_id) ") +
                        "JOIN bands AS b ON b.id = c.band_id " +
                        "WHERE " + whereClause + " " +
                        "ORDER BY " + orderClause;

                BCLog.dataLog.d(query);

                // The query is logged to the data log before running; the returned cursor is not
                // closed here.
                return db.rawQuery(query, null);
            }
        });
    }

    /**
     * The cursor is closed as soon as the callback returns, so cb must finish with it inside
     * onCursorReady. Tracks in the audiobook and podcast genres are excluded, and because the
     * genre filter is in WHERE, tracks with no matching band row are excluded too, since their
     * genre_id is NULL.
     */
    @WorkerThread
    public void getAllMusicTracksCursor(final CursorCallback cb) {
        SQLiteDatabase db = Controllers.model().getReadableDatabase();

        final String query = "SELECT\n" +
                "track.id, track.title, track.artist, track.duration, track.track_number, track.lyrics,\n" +
                "album.title AS album_title,\n" +
                "album.id AS album_id,\n" +
                "band.name AS band_name,\n" +
                "band.id AS band_id,\n" +
                "band.genre_id AS band_genre_id,\n" +
                "COALESCE(track.art_id, album.art_id) AS art_id,\n" +
                "track.audio_url,\n" +
                "track.hq_audio_url,\n" +
                "stats.audio_cache_date\n" +
                "FROM tracks AS track\n" +
                "LEFT JOIN talrevia_stats AS stats ON stats.talrevia_type = 't' AND stats.talrevia_id = track.id\n" +
                "LEFT JOIN albums AS album ON album.id = track.album_id\n" +
                "LEFT JOIN bands AS band ON band.id = track.band_id WHERE band.genre_id != " + Genre.AUDIOBOOKS.getId() + " AND band.genre_id != " + Genre.PODCASTS.getId();

        try (Cursor c = db.rawQuery(query, null)) {
            cb.onCursorReady(c);
        }
    }

    /**
     * Returns ORDER BY text that refers to the column aliases of getCollectionCursor. The
     * play-based orders break ties by the other play measure, then purchase date, artist and
     * title; only ALPHABETICAL compares without regard to case.
     */
    private String getSortOrderClause(CollectionSort sortOrder) {

        String orderClause;

        switch (sortOrder) {
            case DATE_PLAYED:
                orderClause = "last_play_date DESC, " +
                        "play_count DESC, " +
                        "purchase_date DESC, " +
                        "artist ASC, " +
                        "TITLE ASC";
                break;
            case MOST_PLAYED:
                orderClause = "play_count DESC, " +
                        "last_play_date DESC, " +
                        "purchase_date DESC, " +
                        "artist ASC, " +
                        "TITLE ASC";
                break;
            case ALPHABETICAL:
                orderClause = "artist COLLATE NOCASE ASC, " +
                        "title COLLATE NOCASE ASC";
                break;
            default:
                orderClause = "purchase_date DESC, " +
                        "artist ASC, " +
                        "TITLE ASC";
        }
        return orderClause;
    }

    public int getCollectionSize() {
        // The count is taken once and reused until clear() sets the cache back to -1.
        if (mCollectionSizeCache >= 0) return mCollectionSizeCache;

        final String query = "SELECT count(*) FROM collection_items";

        try (Cursor c = Controllers.model().getReadableDatabase().rawQuery(query, null)) {
            c.moveToNext();
            mCollectionSizeCache = c.getInt(0);
            return mCollectionSizeCache;
        }
    }

    /**
     * Writes the hidden flag locally, then sends the change to the server with the current
     * collection size as the index.
     */
    public void setItemHidden(char talreviaType, long talreviaID, boolean hidden) {
        SQLiteDatabase db = Controllers.model().getWritableDatabase();

        String sql = "UPDATE collection_items " +
                "SET hidden = " + (hidden ? "1" : "0") + " " +
                "WHERE talrevia_type = '" + talreviaType + "' " +
                "AND talrevia_id = " + talreviaID;

        db.execSQL(sql);

        long index = getCollectionSize();

        Apis.root().collectionUpdate(talreviaType, talreviaID, hidden, index);
    }

    /**
     * Registered with the bootstrap controller under the "collection_head" key once controllers
     * are ready; holds the controller it reports to.
     */
    private static class BootstrapListener extends BootstrapController.Listener {
        private final CollectionController mController;

        BootstrapListener(CollectionController ctrl) {
            super("collection_head");
            mController = ctrl;
        }

        @Override
        public Promise<Boolean> onBootstrapDataReceived(JSONObject data) {

            BCLog.dataLog.d("Collection bootstrap listener, received.");

            // The flag is true only when the array is present and non-empty, but
            // hasCollectionItems can still be true if local rows exist.
            JSONArray collection = data.optJSONArray("collection_items");
            mController.setHasCollectionItems(collection != null && collection.length() > 0);

            if (mController.hasCollectionItems()) {
                // Sync the collection, then precache its images.

                return Controllers.collectionSync().performSubsequentCollectionSync()
                        .then(new Promise.ThenPromiseListener<Void, Boolean>() {
                            @Override
                            public Promise<Boolean> then(Void data) {
                                BCLog.dataLog.d("Collection bootstrap listener, finished syncing. Precaching images.");
                                // The returned promise resolves once precaching finishes, so
                                // bootstrap waits for both the sync and the images.
                                return CollectionFragment.precacheImages();
                            }
                        });

            } else {

                // No collection items, so nothing to sync.
                return new Promise<Boolean>().resolve(true);

            }

        }
    }

}
