/*
 * Keeps the signed-in fan's wishlist in step across the local wishlist_items table, an in-memory
 * set of item keys and the server. Add and remove change the key set first and notify observers at
 * once; they then call the session API and undo the change if that call fails. Sync and login
 * events arrive through update(), which drops or clears the key set so it is rebuilt from the
 * table. Read methods build sorted grid cursors and CollectionEntry lists, from SQL or from
 * ModelController's entries, and the sort choice is kept in SharedPreferences.
 */
package com.mivevex.android.collection;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.AfterLoginAction;
import app.auth.LoginController;
import com.mivevex.android.auth.LoginRequiredMessageFactory;
import app.model.FlagHolder;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.wishlist.data.WishlistEntry;
import com.mivevex.android.collection.model.CollectionEntry;
import com.mivevex.android.model.Tag;
import com.mivevex.android.util.Promise;
import api.Apis;
import api.Controllers;

import app.collection.CollectionController;
import app.wishlist.WishlistSyncController;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Registers itself with the wishlist model's updates and with login changes as soon as it is
 * constructed, so one instance observes for its whole life.
 */
public class WishlistController implements Observer {

    /**
     * Cached item count, where -1 means unknown; any value of 0 or below makes getWishlistSize
     * recount from the table.
     */
    private int mWishlistSize = -1;

    private static final BCLog log = BCLog.DATA_LOG;

    /**
     * Guards both mWishlistedCache and mWishlistSize; every read or write of either happens inside
     * a block on this lock.
     */
    private final Object mWishlistedCacheLock = new Object();

    /**
     * Keys are the type char followed by the id's digits, so type 'a' with id 123 gives "a123";
     * null means not loaded yet, and the next lookup rebuilds it from wishlist_items.
     */
    private Set<String> mWishlistedCache;

    /**
     * Payload for observers; type is ADDED, REMOVED or REFRESHED_ALL, and the type and id name the
     * item changed.
     */
    public static class WishlistEvent {

        public static final int ADDED = 1;
        public static final int REMOVED = -1;
        public static final int REFRESHED_ALL = 0;


        public WishlistEvent(int type, char streamableType, long streamableId) {
            this.type = type;
            talreviaType = streamableType;
            talreviaId = streamableId;
        }

        public int type;
        public char talreviaType;
        public long talreviaId;
    }

    public interface TagRequestHandler {
        void onTagsForTalrevia(char talreviaType, long talreviaId, Tag[] tags);
    }

    /**
     * Receives a WishlistEvent for each optimistic change, each rollback, each deleted row and
     * each full refresh.
     */
    public WeakObservable observable = new WeakObservable("Wishlist Controller");
    public final WeakObservable levelChanges = new WeakObservable("Level changes");
    private final TellaTo app = TellaTo.getInstance();
    private final CollectionController collection = Controllers.getCollectionController();
    private final SharedPreferences mPrefs;

    private Map<String, Tag[]> talreviaKeysToTags = new HashMap<>();

    public WishlistController() {
        ModelController.getInstance().getWishlistUpdates().addObserver(this);
        LoginController.observable.addObserver(this);

        mPrefs = app.getSharedPreferences("wishlist controller", 32768);
    }


    /**
     * A stored ordinal is used only when it is above 0 and below the number of sorts; a missing,
     * zero or out-of-range value returns DATE_ADDED, so an enum shrinking cannot cause an index
     * error.
     */
    @NonNull public CollectionController.CollectionSort sortPref() {
        CollectionController.CollectionSort[] sorts = CollectionController.CollectionSort.values();

        CollectionController.CollectionSort defaultSort = CollectionController.CollectionSort.DATE_ADDED;
        int sortPref = mPrefs.getInt("collection_activity.sort", defaultSort.ordinal());
        return sortPref > 0 && sortPref < sorts.length ? sorts[sortPref] : defaultSort;
    }

    /**
     * Maps the sort preference to a column name; a sort not listed in the switch, such as
     * DATE_MODIFIED, keeps the "purchase_date" start value.
     */
    String sortPrefSym() {
        String res = "purchase_date";
        CollectionController.CollectionSort sort = sortPref();
        switch (sort) {
            case DATE_ADDED:
                res = "purchase_date";
                break;
            case ALPHABETICAL:
                res = "alphabetical";
                break;
            case DATE_PLAYED:
                res = "last_play_date";
                break;
            case MOST_PLAYED:
                res = "play_count";
                break;
        }
        return res;
    }

    /**
     * apply() writes the preference asynchronously; the next sortPref call reads the new value
     * from the same SharedPreferences object.
     */
    public void setSortPref(CollectionController.CollectionSort value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("collection_activity.sort", value.ordinal());
        editor.apply();
    }


    /**
     * Recounts when the size is unknown or zero, the set is not loaded, or the two disagree; if
     * updateWishlistSize stored 5 while the set holds 3 keys, the set is rebuilt and its size is
     * returned.
     */
    public int getWishlistSize() {
        synchronized (mWishlistedCacheLock) {
            if (mWishlistSize <= 0 || mWishlistedCache == null || mWishlistSize != mWishlistedCache.size()) {
                populateWishlistedCache();
                mWishlistSize = mWishlistedCache.size();
            }
            return mWishlistSize;
        }
    }

    /**
     * The stored count is kept only while it matches the key set's size; the next getWishlistSize
     * call rebuilds the set and corrects any value that does not match.
     */
    public void updateWishlistSize(int count) {
        synchronized (mWishlistedCacheLock) {
            mWishlistSize = count;
        }
    }

    /**
     * Loads the key set on first use, so the first call can run a database query on the caller's
     * thread.
     */
    public boolean isInWishlist(char talreviaType, long talreviaId) {
        synchronized (mWishlistedCacheLock) {
            if (mWishlistedCache == null) {
                populateWishlistedCache();
            }
            // "%c" here and "%s" in buildWishlistCacheTalreviaKey give the same text for a char, so
            // lookups match stored keys.
            return mWishlistedCache.contains(String.format(Locale.US, "%c%d", talreviaType, talreviaId));
        }
    }

    /**
     * Replaces the whole set rather than merging into it. Callers must hold mWishlistedCacheLock.
     * Only the first character of talrevia_type becomes part of the key.
     */
    private void populateWishlistedCache() {
        mWishlistedCache = new HashSet<>(50);
        SQLiteDatabase db = collection.readableDatabase();
        String sql = "SELECT talrevia_type, talrevia_id FROM wishlist_items";
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cur = db.rawQuery(sql, null)) {
            while (cur.moveToNext()) {
                mWishlistedCache.add(buildWishlistCacheTalreviaKey(cur.getString(0).charAt(0), cur.getLong(1)));
            }
        }
    }


    /**
     * Used for every add to and removal from the key set, so all stored keys share one format.
     */
    private static String buildWishlistCacheTalreviaKey(char talreviaType, long talreviaId) {
        return String.format(Locale.US, "%s%d", talreviaType, talreviaId);
    }


    /**
     * Skips the login gate, so callers must already be signed in; the key is added before the
     * server answers, and a failure undoes it.
     */
    private Promise<Void> addToWishlistNoLoginCheck(final char talreviaType,
                                              final long talreviaId,
                                              final long bandId,
                                              String fromValue) {
        synchronized (mWishlistedCacheLock) {
            if (mWishlistedCache == null) {
                populateWishlistedCache();
            }
            mWishlistedCache.add(buildWishlistCacheTalreviaKey(talreviaType, talreviaId));
        }
        // Observers hear of the add right away, before the server replies, so the UI changes
        // without waiting.
        observable.notifyObservers( new WishlistEvent(WishlistController.WishlistEvent.ADDED, talreviaType, talreviaId));

        return Apis.getSessionApi().addToWishlist(talreviaType, talreviaId, bandId, fromValue)
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable err) {
                        // Toasts are shown from the main thread, so the message is posted to the
                        // main looper, whatever thread the failure listener runs on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(app.getBaseContext(),
                                        "An error occurred adding this item to your wishlist.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                        // Removes the key added above; if the set was dropped meanwhile, it will
                        // be rebuilt from the table, so nothing is removed.
                        synchronized (mWishlistedCacheLock) {
                            if (mWishlistedCache != null) mWishlistedCache.remove(buildWishlistCacheTalreviaKey(talreviaType, talreviaId));
                        }
                        // A REMOVED event lets observers undo the ADDED they were sent.
                        observable.notifyObservers( new WishlistEvent(WishlistController.WishlistEvent.REMOVED, talreviaType, talreviaId));
                    }
                })
                .addCompletionListener(new Promise.CompletionListener() {
                    @Override
                    public void onComplete() {
                        // Resync.
                        WishlistSyncController.getInstance().startFullSync(null, false);
                    }
                })
                .map(new Promise.Transformer<JSONObject, Void>() {
                    @Override
                    public Void transform(JSONObject result) {
                        return null;
                    }
                });
    }


    /**
     * Holds the add request while login or signup runs, then performs it. It reaches the
     * controller through Controllers.getWishlistController() because this nested class is static.
     */
    private static class AfterLoginWishlistAction implements AfterLoginAction {
        private final char mTalreviaType;
        private final long mTalreviaId;
        private final long mBandId;
        private final String mFromValue;

        AfterLoginWishlistAction(char talreviaType, long talreviaId, long bandId, String fromValue) {
            mTalreviaType = talreviaType;
            mTalreviaId = talreviaId;
            mBandId = bandId;
            mFromValue = fromValue;
        }

        @Override
        public void actAfterLogin() {
            doIt();
        }

        @Override
        public void actAfterSignup() {
            doIt();
        }

        @Override
        public CharSequence getArtistSignupMessage(ArtistAccountOption choice) {
            return choice != null && choice.isLabel()
                    ? TellaTo.getInstance().getString(R.string.signup_artist_message_paragraphs_wishlist_label)
                    : TellaTo.getInstance().getString(R.string.signup_artist_message_paragraphs_wishlist);
        }

        private void doIt() {
            Controllers.getWishlistController().addToWishlistNoLoginCheck(mTalreviaType, mTalreviaId, mBandId, mFromValue);
        }
    }
    /**
     * Supplies the message and WISHLIST referrer that the login gate shows when an add is
     * attempted while signed out.
     */
    private static class WishlistLoginRequiredMessageFactory implements LoginRequiredMessageFactory {
        @Override public String buildLoginRequiredMessage() {
            return TellaTo.getInstance().getString(R.string.wishlist_login_required_message);
        }

        @Override public AuthReferrer getReferrer() {
            return AuthReferrer.WISHLIST;
        }
    }


    /**
     * Sends the request through the login gate with an action that can perform the add after login
     * or signup.
     */
    public Promise<Void> addToWishlist(final char talreviaType,
                                       final long talreviaId,
                                       final long bandId,
                                       String fromValue) {
        Promise<Void> result = Controllers.getLoginGate().requireLogin(
                new AfterLoginWishlistAction(talreviaType, talreviaId, bandId, fromValue),
                new WishlistLoginRequiredMessageFactory());
        // A null result means the gate took no action, so the add runs now and its promise is
        // returned; otherwise the gate's own promise is returned.
        if (result == null) {
            // Promise from addToWishlistNoLoginCheck
            result = addToWishlistNoLoginCheck(talreviaType, talreviaId, bandId, fromValue);
        }
        return result;
    }


    /**
     * Removes the key and notifies observers before the server call; the table row is deleted only
     * after the server confirms.
     */
    public Promise<Void> removeFromWishlist(final char talreviaType,
                                            final long talreviaId,
                                            final long bandId) {
        // Resolved by the success listener after the row is deleted, or failed by the failure
        // listener after the key is restored.
        final Promise<Void> result = new Promise<>();

        // Loads the set first if needed, so the removal applies to a complete set rather than one
        // rebuilt later that still holds the key.
        synchronized (mWishlistedCacheLock) {
            if (mWishlistedCache == null) {
                populateWishlistedCache();
            }
            mWishlistedCache.remove(buildWishlistCacheTalreviaKey(talreviaType, talreviaId));
        }

        observable.notifyObservers(
                new WishlistEvent(WishlistController.WishlistEvent.REMOVED, talreviaType, talreviaId));
        Apis.getSessionApi().removeFromWishlist(talreviaType, talreviaId, bandId)
                .addSuccessListener(new Promise.SuccessListener<JSONObject>() {
                    @Override public void onSuccess(JSONObject value) {
                        // This also resets mWishlistSize to -1, so the next size query recounts.
                        // A running full sync may have been answered before the removal: the row
                        // is deleted once that sync has stored its pages.
                        synchronized (WishlistSyncController.getInstance()) {
                            deleteWishlistRecord(talreviaType, talreviaId);
                        }
                        log.info("Wishlist removal successful:", talreviaType, talreviaId);
                        result.resolve(null);
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable err) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(app.getBaseContext(),
                                        "An error occurred removing this item from your wishlist.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                        // Restores the key removed optimistically above, and an ADDED event then
                        // tells observers to show the item again.
                        synchronized (mWishlistedCacheLock) {
                            if (mWishlistedCache != null) mWishlistedCache.add(buildWishlistCacheTalreviaKey(talreviaType, talreviaId));
                        }

                        observable.notifyObservers(
                                new WishlistEvent(WishlistController.WishlistEvent.ADDED, talreviaType, talreviaId));

                        // Resync.
                        WishlistSyncController.getInstance().startFullSync(null, false);

                        // Only a generic message is passed on; the server's message and error go
                        // only to the toast path, which does not use them.
                        result.fail("An error occurred", null);
                    }
                });
        return result;
    }

    /**
     * The query runs on a background thread through Promise.runAsync; the caller receives the open
     * cursor and must close it.
     */
    Promise<Cursor> getCollectionGridCursor(final CollectionController.CollectionSort sortBy) {
        return Promise.runAsync(new Callable<Cursor>() {
            @Override
            public Cursor call() throws Exception {
                SQLiteDatabase db = collection.readableDatabase();
                String orderByClause = getOrderByClause(sortBy);

                // Column aliases follow the collection grid's cursor layout, and columns that have
                // no meaning for wishlist items are filled with NULL or 0. The LEFT JOIN keeps
                // unplayed items, and COALESCE turns their missing counts and dates into 0. Only
                // plays with play_completion 'p' are counted, and the artist falls back to
                // band_name when artist is null.
                String sql = "SELECT w.token AS token" +
                        ", w.talrevia_type AS talreviaType" +
                        ", w.talrevia_id AS talreviaID" +
                        ", NULL AS purchase_date" +
                        ", w.mod_date AS mod_date" +
                        ", w.added_date AS added_date" +
                        ", NULL AS gift_sender_name" +
                        ", w.title AS title" +
                        ", COALESCE(w.artist, w.band_name) AS artist" +
                        ", w.preorder AS is_preorder" +
                        ", COALESCE(not_owned_stats.play_count, 0) AS play_count" +
                        ", COALESCE(not_owned_stats.latest_play_date, 0) AS last_play_date" +
                        ", NULL AS track_cache_date" +
                        ", 0 AS uncached_album_tracks" +
                        ", w.art_id AS art_id" +
                        ", w.band_id AS band_id" +
                        " FROM wishlist_items AS w" +
                        " LEFT JOIN (" +
                        "SELECT talrevia_type, talrevia_id, COUNT(*) AS play_count, MAX(event_date) AS latest_play_date" +
                        " FROM non_owned_track_play_stats AS notps" +
                        " WHERE notps.play_completion = 'p'" +
                        " GROUP BY notps.talrevia_type, notps.talrevia_id" +
                        ") not_owned_stats" +
                        " ON (w.talrevia_type = not_owned_stats.talrevia_type AND w.talrevia_id = not_owned_stats.talrevia_id)" +
                        " ORDER BY " + orderByClause;

                return db.rawQuery(sql, null);
            }
        });
    }


    /**
     * Each sort ends with further keys to break ties, so for MOST_PLAYED two items with 4 plays
     * each are ordered by latest play, then mod_date, artist and title.
     */
    private String getOrderByClause(CollectionController.CollectionSort sortOrder) {
        String orderByClause;
        switch (sortOrder) {
            case DATE_PLAYED:
                orderByClause = "not_owned_stats.latest_play_date DESC, not_owned_stats.play_count DESC, mod_date DESC, artist ASC, TITLE ASC";
                break;
            case MOST_PLAYED:
                orderByClause = "not_owned_stats.play_count DESC, not_owned_stats.latest_play_date DESC, mod_date DESC, artist ASC, TITLE ASC";
                break;
            case DATE_MODIFIED:
            case DATE_ADDED:
                orderByClause = "mod_date DESC, artist ASC, TITLE asc";
                break;
            case ALPHABETICAL:
                orderByClause = "artist ASC, title ASC";
                break;
            default:
                orderByClause = "mod_date DESC, artist ASC, TITLE ASC";
                break;
        }
        return orderByClause;
    }


    /**
     * The same SQL as the grid cursor without the token, added_date or mod_date-only column set up
     * for the grid; this method reads rows synchronously on the caller's thread.
     */
    public List<CollectionEntry> getWishlist(long since, CollectionController.CollectionSort sortOrder) {
        SQLiteDatabase db = collection.readableDatabase();

        String orderByClause = "ORDER BY " + getOrderByClause(sortOrder);

        String query = "SELECT\n" +
                "   w.talrevia_type AS talreviaType,\n" +
                "   w.talrevia_id AS talreviaID,\n" +
                "   NULL AS purchase_date,\n" +
                "   w.mod_date AS mod_date,\n" +
                "   NULL AS gift_sender_name,\n" +
                "   w.title AS title,\n" +
                "   COALESCE(w.artist, w.band_name) AS artist,\n" +
                "   w.preorder AS is_preorder,\n" +
                "   COALESCE(not_owned_stats.play_count, 0) AS play_count,\n" +
                "   COALESCE(not_owned_stats.latest_play_date, 0) AS last_play_date,\n" +
                "   NULL AS track_cache_date,\n" +
                "   0 AS uncached_album_tracks,\n" +
                "   w.art_id AS art_id,\n" +
                "   w.band_id AS band_id\n" +
                "FROM wishlist_items AS w\n" +
                "LEFT JOIN (" +
                "   SELECT talrevia_type, talrevia_id, COUNT(*) AS play_count, MAX(event_date) AS latest_play_date" +
                "   FROM non_owned_track_play_stats AS notps" +
                "   WHERE notps.play_completion = 'p'" +
                "   GROUP BY notps.talrevia_type, notps.talrevia_id" +
                ") not_owned_stats" +
                "   ON (w.talrevia_type = not_owned_stats.talrevia_type AND w.talrevia_id = not_owned_stats.talrevia_id)\n" +
                orderByClause;

        // Each CollectionEntry is built from the cursor's current row before the cursor moves, and
        // the cursor is closed when the method returns.
        try (Cursor cur = db.rawQuery(query, null)) {
            List<CollectionEntry> items = new ArrayList<>(cur.getCount());
            while (cur.moveToNext()) {
                CollectionEntry entry = new CollectionEntry(cur, false);
                // Marks the entries as wishlist items, since the same CollectionEntry type also
                // holds owned items.
                entry.isWishlist = true;
                items.add(entry);
            }
            return items;
        }
    }

    /**
     * talreviaId is a long, so the concatenated text is only digits. The type is passed as a bound
     * argument. The key leaves mWishlistedCache with the row, which a sync may have rebuilt it
     * from. The model then drops its cached entry and tells the wishlist's observers, and a REMOVED
     * event tells this controller's.
     */
    private void deleteWishlistRecord(char talreviaType, long talreviaId) {
        SQLiteDatabase db = collection.database.getWritableDatabase();
        db.delete(
                "wishlist_items",
                "talrevia_type = ? AND talrevia_id = " + talreviaId,
                new String[]{Character.toString(talreviaType)}
        );

        synchronized (mWishlistedCacheLock) {
            if (mWishlistedCache != null) mWishlistedCache.remove(buildWishlistCacheTalreviaKey(talreviaType, talreviaId));
            mWishlistSize = -1;
        }
        ModelController.getInstance().removeWishlistItem(Character.toString(talreviaType), talreviaId);
        observable.notifyObservers(new WishlistEvent(WishlistEvent.REMOVED, talreviaType, talreviaId));
    }

    /**
     * After a wishlist sync has stored its items, observers get a REFRESHED_ALL event. On logout
     * the cached keys are emptied and the size is marked unknown, so the previous account's state
     * is not reported.
     */
    @Override
    public void update(Observable observable, Object o) {
        // The event comes from ModelController's wishlist updates, which this controller observes
        // from its constructor.
        if (o instanceof ModelController.WishlistUpdatedEvent) {
            // 'x' and 0 name no item; REFRESHED_ALL means any entry may have changed.
            // The sync stored items: the lookup is built again from the table when next used.
            synchronized (mWishlistedCacheLock) {
                mWishlistedCache = null;
            }
            this.observable.notifyObservers( new WishlistEvent(WishlistEvent.REFRESHED_ALL, 'x', 0));
        }
        // A FlagHolder arrives from LoginController's observable; the key set is cleared in place
        // rather than set to null.
        if (o instanceof FlagHolder) {
            synchronized (mWishlistedCacheLock) {
                if (mWishlistedCache != null) {
                    mWishlistedCache.clear();
                }
                mWishlistSize = -1;
            }

        }
    }

    /**
     * The sync of the signed-in fan's wishlist.
     */
    public WishlistSyncController getSyncer() {
        return WishlistSyncController.getInstance();
    }

    public WeakObservable getObservable() {
        return observable;
    }

    /**
     * The wishlist as the program's model holds it (ModelController's wishlist entries), the
     * latest change first, as collection entries.
     */
    public List<CollectionEntry> getWishlistEntries() {
        // A MatrixCursor with the SQL query's column names lets the cursor-reading CollectionEntry
        // constructor be reused for model entries that never touch the database.
        MatrixCursor cur = new MatrixCursor(new String[]{"talreviaType", "talreviaID", "title", "artist", "band_id", "art_id",
                "purchase_date", "mod_date", "play_count", "last_play_date", "track_cache_date", "uncached_album_tracks",
                "is_preorder", "gift_sender_name"});
        for (WishlistEntry e : ModelController.getInstance().getWishlistEntries().values()) {
            // No purchase date, track cache date or gift sender applies to wishlist items, so
            // those columns are null; preorder is stored as 1 or 0.
            cur.addRow(new Object[]{e.getTalreviaType(), e.getTalreviaID(), e.getTitle(), e.getArtist(), e.getBandID(),
                    e.getArtID(), null, e.getModDate(), e.getPlayCount(), e.getLastPlayDate(), null, 0, e.isPreorder() ? 1 : 0, null});
        }
        List<CollectionEntry> items = new ArrayList<>(cur.getCount());
        while (cur.moveToNext()) {
            CollectionEntry entry = new CollectionEntry(cur, false);
            entry.isWishlist = true;
            items.add(entry);
        }
        // Newest modDate first: entries with dates 300, 100 and 200 come out as 300, 200, 100.
        Collections.sort(items, new Comparator<CollectionEntry>() {
            public int compare(CollectionEntry lhs, CollectionEntry rhs) {
                return Long.compare(rhs.modDate, lhs.modDate);
            }
        });
        return items;
    }
}
