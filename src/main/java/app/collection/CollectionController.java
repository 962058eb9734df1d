/*
 * Gives access to the signed-in fan's collection stored in SQLite. It counts items, answers
 * membership checks, lists owned items and music tracks, and refreshes the stream links of one
 * item. The constructor registers it with the controllers, login and bio notifiers. Later,
 * update() reacts by type: ApisReadyEvent adds the bootstrap listener and the level-change
 * forwarding, FlagHolder resets state, collection updates drop the cached count, and PayPal email
 * changes start a full sync. itemCount and two sparse arrays hold cached answers that reset() and
 * the update events clear.
 */
package app.collection;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import androidx.annotation.WorkerThread;

import activity.AppBootstrap;

import api.Apis;
import api.Controllers;
import com.mivevex.generated.ApisReadyEvent;

import app.auth.LoginController;
import app.collection.state.CollectionSyncController;
import app.model.FlagHolder;
import com.mivevex.android.model.CursorCallback;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.shared.data.Genre;

import collection.order.CollectionFilter;

import com.mivevex.android.model.YumResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.sync.data.BootstrapResponse;
import com.mivevex.tellato.sync.data.CollectionHead;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import app.settings.events.PaypalEmailsChangedEvent;

import app.database.Database;

import androidx.collection.LongSparseArray;

import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CollectionController implements Observer {
    public static final BCLog LOG = BCLog.BANDCAMP_LOG;

    /** The orders the wishlist can be sorted in. */
    public enum CollectionSort {
        /**
         * getCollection has no case for DATE_ADDED or DATE_MODIFIED, so both fall to its default
         * ordering by purchase date.
         */
        DATE_ADDED,
        DATE_PLAYED,
        MOST_PLAYED,
        DATE_MODIFIED,
        ALPHABETICAL
    }

    /**
     * Every query in this class reads through this helper via readableDatabase().
     */
    public final SQLiteOpenHelper database;
    /**
     * True when bootstrap reported items or when reset found a sync token. It lets hasItems answer
     * true without querying.
     */
    public boolean collectionLoaded;
    /**
     * -1 means not yet counted. countItems fills it in, and reset and CollectionUpdateEvent set it
     * back to -1.
     */
    public int itemCount = -1;

    public final Object countLock = new Object(); // prevent concurrent setting of itemCount

    /**
     * Handed to the bootstrap controller only when an ApisReadyEvent arrives, not at construction.
     */
    public final CollectionBootstrapListener bootstrapListener = new CollectionBootstrapListener(this);
    public final WeakObservable observable = new WeakObservable("Collection Controller");
    /**
     * Both caches hold only positive hits, with an initial capacity of 1000. A miss is never
     * stored, so each negative lookup queries the database again.
     */
    public final LongSparseArray<Boolean> albumCache = new LongSparseArray<>(1000);
    public final LongSparseArray<Boolean> trackCache = new LongSparseArray<>(1000);

    /**
     * Receives level text from the wishlist controller, upper-cased, once an ApisReadyEvent has
     * wired the subscription.
     */
    public final WeakObservable levelsNotifier = new WeakObservable("Levels");
    public final WeakObservable regionUpdates = new WeakObservable("Region updates");

    /**
     * The final database field must be assigned here, so any platform store other than
     * AppBootstrap.SqliteStore ends construction with a RuntimeException.
     */
    public CollectionController() {
        Controllers.getObservable().addObserver(this);
        LoginController.observable.addObserver(this);
        Controllers.getBioController().notifier.addObserver(this);

        Database s = Platform.getDatabase();
        if (s instanceof AppBootstrap.SqliteStore) {
            database = ((AppBootstrap.SqliteStore) s).getOpenHelper();
        } else {
            throw new RuntimeException("failed to find android db");
        }
    }

    /**
     * Drops all cached answers. collectionLoaded is recomputed from whether a sync token exists,
     * and the wishlist size is set to -1.
     */
    public void reset() {
        this.collectionLoaded = CollectionSyncController.getInstance().getSyncToken() != null;
        trackCache.clear();
        albumCache.clear();

        synchronized (countLock) {
            itemCount = -1;
        }

        if (Controllers.getWishlistController() != null) {
            Controllers.getWishlistController().updateWishlistSize(-1);
        }

        // The model's collection is cleared on a background task, so its data may still be visible
        // briefly after reset returns.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ModelController.getInstance().clearCollection();
            }
        });
    }

    /**
     * @return number of items in the collection
     */
    public int countItems() {
        // A cached 0 is also returned, so an empty collection is not counted again until the cache
        // is set back to -1.
        if (itemCount >= 0) return itemCount;
        int count;

        String statement = "SELECT count(*) FROM collection_items";
        try(Cursor c = readableDatabase().rawQuery(statement, null)) {
            // count(*) always yields exactly one row, so a single moveToNext positions the cursor
            // on the result.
            c.moveToNext();
            itemCount = c.getInt(0);
            count = itemCount;
        }

        return count;
    }

    public SQLiteDatabase readableDatabase() {
        return database.getReadableDatabase();
    }

    /**
     * @return if the user has any items or collectionLoaded has been set from the results of bootstrap
     */
    public boolean hasItems() {
        // When collectionLoaded is set, the database is never queried.
        return collectionLoaded || countItems() > 0;
    }

    /**
     * @return if a filter other than the default narrows the collection, so an empty list is not an empty collection
     */
    public boolean hasActiveTags() {
        // Uses != on objects, so this is an identity check: a different instance equal to the
        // default filter still counts as active.
        return ModelController.getInstance().getCollectionFilter() != CollectionFilter.defaultFilter();
    }

    public boolean isInCollection(String type, long id) {
        // Signed-out users never have items. The in-memory cache is consulted before the database.
        if (! LoginController.isLoggedIn()) return false;
        return isCachedInCollection(type, id) || queryCollectionItem(type, id);
    }

    public final boolean queryCollectionItem(String type, long id) {
        String query = "SELECT ci.talrevia_type, ci.talrevia_id FROM collection_items AS ci WHERE ci.talrevia_type = ? AND ci.talrevia_id = ?";
        String[] args = { String.valueOf(type), String.valueOf(id) };
        try(Cursor cursor = readableDatabase().rawQuery( query, args)) {
            // Any matching row counts as membership, and only then is the id cached.
            if (cursor.getCount() > 0) {
                // Type "a" is stored in trackCache and every other type in albumCache, matching
                // where isCachedInCollection looks.
                if (type.equals("a")) {
                    trackCache.put(id, Boolean.TRUE);
                } else {
                    albumCache.put(id, Boolean.TRUE);
                }
                return true;
            }
        }

        return false;
    }

    public final boolean isCachedInCollection(String type, long id) {
        if (type.equals("a")) {
            return trackCache.get(id) != null;
        }
        return albumCache.get(id) != null;
    }

    /**
     * On success, the JSON is wrapped in a YumResponse and a collection update is started. The
     * returned promise is resolved with that response from the update callback's onError override.
     * An API failure fails the promise with the same reason and error.
     */
    public Promise<YumResponse> fetchYumResponse(String returnUrl) {
        final Promise<YumResponse> promise = new Promise<>();

        Apis.getSessionApi().fetchYum(returnUrl).
                addSuccessListener(new Promise.SuccessListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        final YumResponse response = new YumResponse(json);
                        CollectionSyncController.getInstance().startUpdate(new CollectionSyncController.UpdateCallback() {
                            @Override
                            public void onError(Throwable error) {
                                promise.resolve(response);
                            }
                        });
                    }
                }).
                addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String reason, Throwable error) {
                        promise.fail(reason, error);
                    }
                });

        return promise;
    }

    public void setCollectionLoaded(boolean collectionLoaded) {
        this.collectionLoaded = collectionLoaded;
    }

    /**
     * Both result callbacks are empty, so success and failure of the change are not reported to
     * the caller.
     */
    public void updateItem(String talreviaType, long id, String why, Long featuredTrackId) {
        ModelController.getInstance().setWhyFave(talreviaType, id, why, featuredTrackId,
                new ModelController.ModelCallback() {
                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
    }

    @Override
    public void update(Observable observable, Object data) {
        // The type checks are separate ifs rather than else-if, so a value matching several types
        // runs every matching branch. Each ApisReadyEvent subscribes a new anonymous level
        // observer.
        if (data instanceof ApisReadyEvent) {
            Controllers.getBootstrapController().addBootstrapListener(bootstrapListener);
            ModelController.getInstance().getCollectionUpdates().addObserver(this);
            // forward level changes, upper-cased, to the levels notifier
            Controllers.getWishlistController().levelChanges.subscribe(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (data != null) {
                        // Locale.US keeps the upper-casing the same regardless of the device's
                        // locale.
                        String levelText = data.toString().toUpperCase(Locale.US);
                        levelsNotifier.notifyObservers(levelText);
                    }
                }
            });
        }
        // FlagHolder data triggers a full reset of caches and count.
        if (data instanceof FlagHolder) {
            reset();
        }
        // Only the count is dropped here. The membership caches keep their entries.
        if (data instanceof ModelController.CollectionUpdateEvent) {
            synchronized (countLock) {
                itemCount = -1;
            }
        }
        if (data instanceof PaypalEmailsChangedEvent) {
            PaypalEmailsChangedEvent paypalUpdate = (PaypalEmailsChangedEvent) data;
            // Runs a full sync, passing whether every PayPal email was removed.
            CollectionSyncController.getInstance().startFullSyncAsync(null, paypalUpdate.removedAll);
        }
    }

    public static class CollectionBootstrapListener implements BootstrapController.BootstrapListener {
        public final CollectionController controller;

        public CollectionBootstrapListener(CollectionController controller) {
            this.controller = controller;
        }

        @Override
        public Promise<Boolean> onBootstrap(BootstrapResponse bootstrap) {
            BCLog.DATA_LOG.debug("Collection bootstrap listener, received.");

            // precache images when the collection has items
            if (bootstrap != null) {
                CollectionHead collectionHead = bootstrap.getCollectionHead();
                List<CollectionHead.Item> collectionItems = collectionHead != null ?
                        collectionHead.getCollectionItems() : null;
                controller.setCollectionLoaded(collectionItems != null && collectionItems.size() > 0);

                if (controller.hasItems()) {
                    BCLog.DATA_LOG.debug("Collection post-bootstrap precaching images.");
                    return CollectionFragment.precacheArt(collectionHead);
                }
            }

            // A null bootstrap, or a collection with no items, resolves true without touching
            // collectionLoaded or precaching.
            return new Promise<Boolean>().resolve(true);
        }
    }

    /**
     * The sync of the signed-in fan's collection.
     */
    public CollectionSyncController getSyncer() {
        return CollectionSyncController.getInstance();
    }

    public WeakObservable getObservable() {
        return observable;
    }

    /**
     * Hands the callback a cursor over every music track of the collection (audiobooks and podcasts
     * left out), in the columns OwnedTalreviaTrack reads, then closes it.
     */
    @WorkerThread
    public void getAllMusicTracksCursor(final CursorCallback cb) {
        // Stats are joined only for rows of type 't', and art falls back from the track to its
        // album. The genre filter sits in WHERE on the left-joined band, so tracks with no band
        // row or a NULL genre_id are dropped, since a != test against NULL is never true.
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
                "LEFT JOIN bands AS band ON band.id = track.band_id WHERE band.genre_id != ? AND band.genre_id != ?";

        // The cursor is closed as soon as the callback returns, so the callback must finish
        // reading before returning and must not keep it.
        try (Cursor c = readableDatabase().rawQuery(query, new String[] {String.valueOf(Genre.AUDIOBOOKS.getId()), String.valueOf(Genre.PODCASTS.getId())})) {
            cb.onCursorReady(c);
        }
    }

    /**
     * The owned items purchased after sinceTime (0 for all), in the sort's order, with their title,
     * artist, art, plays and cache state (the collection strip, widget.MiniCollection).
     */
    public List<com.mivevex.android.collection.model.CollectionEntry> getCollection(long sinceTime, CollectionSort sortOrder) {
        // Later sort keys break ties of earlier ones. For example, MOST_PLAYED orders two items
        // with 5 plays each by the more recent last play first.
        String orderClause;
        switch (sortOrder) {
            case DATE_PLAYED:
                orderClause = "ORDER BY last_play_date DESC, play_count DESC, purchase_date DESC, artist ASC, TITLE ASC";
                break;
            case MOST_PLAYED:
                orderClause = "ORDER BY play_count DESC, last_play_date DESC, purchase_date DESC, artist ASC, TITLE ASC";
                break;
            case ALPHABETICAL:
                orderClause = "ORDER BY artist COLLATE NOCASE ASC, title COLLATE NOCASE ASC";
                break;
            default:
                orderClause = "ORDER BY purchase_date DESC, artist ASC, TITLE ASC";
                break;
        }
        // Title comes from the track if present, otherwise the album. Artist falls back through
        // track, the track's album, the album, then the band name. Play stats take the larger
        // value of the item's own row and, for tracks, the album's row. uncached_album_tracks
        // counts an album's tracks with no cache date; for example, 10 tracks with 7 cached gives
        // 3. The inner JOIN on bands drops items with no matching band. purchase_date > ? with
        // sinceTime 0 keeps every positive purchase date.
        String sql = "SELECT c.talrevia_type AS talreviaType, c.talrevia_id AS talreviaID, c.purchase_date AS purchase_date," +
                " c.gift_sender_name, c.mod_date AS mod_date, COALESCE(t.title, a.title) AS title," +
                " COALESCE(t.artist, ta.artist, a.artist, b.name) AS artist, a.is_preorder AS is_preorder," +
                " MAX(COALESCE(cs.play_count,0), COALESCE(ts.play_count,0)) AS play_count," +
                " MAX(COALESCE(cs.last_play_date, 0), COALESCE(ts.last_play_date, 0)) AS last_play_date," +
                " cs.audio_cache_date AS track_cache_date, album_cache_stats.uncached_album_tracks AS uncached_album_tracks," +
                " COALESCE(ta.art_id, t.art_id, a.art_id) AS art_id" +
                " FROM collection_items AS c" +
                " LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id" +
                " LEFT JOIN albums AS ta ON ta.id = t.album_id" +
                " LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id" +
                " LEFT JOIN talrevia_stats AS cs ON c.talrevia_type = cs.talrevia_type AND c.talrevia_id = cs.talrevia_id" +
                " LEFT JOIN talrevia_stats AS ts ON 'a' = ts.talrevia_type AND ta.id = ts.talrevia_id" +
                " LEFT JOIN (SELECT album_id, COUNT(*) - COUNT(audio_cache_date) AS uncached_album_tracks" +
                "   FROM tracks t1 LEFT JOIN talrevia_stats ts1 ON (t1.id=ts1.talrevia_id AND ts1.talrevia_type = 't')" +
                "   GROUP BY album_id) album_cache_stats ON (c.talrevia_type = 'a' AND c.talrevia_id = album_cache_stats.album_id)" +
                " JOIN bands AS b ON b.id IN (t.band_id, a.band_id)" +
                " WHERE purchase_date IS NOT NULL AND purchase_date > ? " + orderClause;
        List<com.mivevex.android.collection.model.CollectionEntry> items = new java.util.ArrayList<>();
        // Rows are read in query order, so the list keeps the chosen sort.
        try (Cursor c = readableDatabase().rawQuery(sql, new String[] {String.valueOf(sinceTime)})) {
            while (c.moveToNext()) {
                items.add(new com.mivevex.android.collection.model.CollectionEntry(c, false));
            }
        }
        return items;
    }

    public interface SyncCollectionCallback {
        void onSync(com.mivevex.android.collection.event.CollectionSyncEvent event);
    }

    /**
     * Refreshes the stream links of one collection item's tracks (an album's, or the track itself)
     * and stores them; the callback, on the main thread, gets the item with those tracks and their
     * new links as the event's requestItem, or the error.
     */
    public void updateCollectionItem(final char talreviaType, final long talreviaID, final SyncCollectionCallback callback) {
        // An album expands to its tracks' ids from the local database. Any other type is treated
        // as a single track id.
        final List<Long> trackIds = new java.util.ArrayList<>();
        if (talreviaType == 'a') {
            for (com.mivevex.android.talrevia.model.OwnedTalreviaTrack t : ModelController.getInstance().albumTracks(talreviaID, readableDatabase())) {
                trackIds.add(t.trackID);
            }
        } else {
            trackIds.add(talreviaID);
        }
        com.mivevex.tellato.player.cache.AudioCache.getInstance().fetchTrackUrls(trackIds, new com.mivevex.tellato.player.cache.AudioCache.TrackUrlListener() {
            @Override
            public void onTrackUrls(java.util.Map<Long, com.mivevex.tellato.collection.data.CollectionTrackURLInfo> urls, Throwable error) {
                // Only a null map is treated as failure. If a map arrives, the error is ignored.
                if (urls == null) {
                    callback.onSync(new com.mivevex.android.collection.event.CollectionSyncEvent(error));
                    return;
                }
                com.mivevex.android.talrevia.model.OwnedTalreviaDeets item = new com.mivevex.android.talrevia.model.OwnedTalreviaDeets(talreviaType, talreviaID, false);
                item.tracks = new java.util.ArrayList<>();
                for (Long trackId : trackIds) {
                    // Tracks with no URL entry are skipped, so the item may hold fewer tracks than
                    // were requested. Those kept stay in trackIds order.
                    if (urls.get(trackId) != null) {
                        com.mivevex.android.talrevia.model.OwnedTalreviaTrack track = new com.mivevex.android.talrevia.model.OwnedTalreviaTrack(trackId);
                        track.audioURL = urls.get(trackId).getAudioURL();
                        track.hqAudioURL = urls.get(trackId).getHqAudioURL();
                        item.tracks.add(track);
                    }
                }
                callback.onSync(new com.mivevex.android.collection.event.CollectionSyncEvent(0, false, 1, null, null, null, item, false));
            }
        });
    }
}
