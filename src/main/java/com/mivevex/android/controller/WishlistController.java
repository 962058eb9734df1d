package com.mivevex.android.controller;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.Settings;
import com.mivevex.android.controller.CollectionController.CollectionEntry;
import com.mivevex.android.controller.CollectionController.CollectionSort;
import com.mivevex.android.controller.CollectionController.SyncEvent;
import com.mivevex.android.model.Tag;
import com.mivevex.android.util.BCLog;
import com.mivevex.common.eventing.WeakObservable;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wishlist (not-yet-purchased) items tracking and management. Also handles tag data.
 */
public class WishlistController implements Observer {
    /**
     * Observers receive WishlistEvent objects for optimistic changes, for reverts and for full
     * refreshes.
     */
    public WeakObservable observable = new WeakObservable();
    private final PlayerApplication app;
    private final Settings settings;
    private final CollectionController collection;
    /**
     * In-memory tag cache keyed by the {talreviaType}{talreviaId} string built in getTagsAsync. This
     * class only ever adds to it, so entries last as long as this controller.
     */
    private Map<String, Tag[]> talreviaKeysToTags;

    public WishlistController(PlayerApplication app) {
        this.app = app;
        this.settings = app.settings();
        this.collection = app.collection();

        talreviaKeysToTags = new HashMap<String, Tag[]>();

        // relay successful collection syncs as wishlist refreshes
        collection.observable.addObserver(this);
    }

    /**
     * Get the set of talrevia keys that represent the persisted wishlist
     * state. The set is a string set of talrevia keys, {talreviaType}{talreviaId}.
     * Do not delete, poke around, or otherwise do bad things to the returned
     * set; it should likely be perceived as read-only.
     *
     * @return the constructed set
     */
    public Set<String> getWishlistSummary() {
        return settings.getWishlist();
    }

    public int getWishlistSummaryCount() {
        return settings.getWishlist().size();
    }

    /**
     * Is the given talrevia in the wishlist (in a persisted sense)?
     * Results are per the most-recent update (sync, addition, removal) of the
     * wishlist state. See {@link Settings#isInWishlist(char,
     * long)} for more details.
     *
     * @return true if this talrevia is in the persisted wishlist
     */
    public boolean isInWishlist(char talreviaType, long talreviaId) {
        return settings.isInWishlist(talreviaType, talreviaId);
    }

    /**
     * Add the given talrevia to the persisted wishlist state. This also
     * immediately tells the server to add the indicated talrevia to the user's
     * wishlist; the local add is reverted if the server reports an error.
     */
    public void addToWishlist(final char talreviaType, final long talreviaId, long bandId,
                              String from) {
        // Local state changes and observers are notified before the server replies. Both failure
        // paths below undo this change.
        settings.addToWishlist(talreviaType, talreviaId);
        observable.notifyObservers(new WishlistEvent(WishlistEvent.ADDED, talreviaType, talreviaId));

        app.api().addToWishlist(talreviaType, talreviaId, bandId, from,
                new JsonHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
                        // catch an error reported in the server response
                        if (jobj.has("error")) {
                            if (BCLog.on()) {
                                BCLog.e("Wishlist add failed: " + jobj.toString());
                            }
                            Toast.makeText(app.getBaseContext(),
                                    "An error occurred adding this item to your wishlist.", Toast.LENGTH_LONG).show();
                            // An "error" field in an otherwise successful HTTP response counts as
                            // a failure, so the add is reverted the same way as for a transport
                            // failure.
                            settings.removeFromWishlist(talreviaType, talreviaId);
                            observable.notifyObservers(new WishlistEvent(WishlistEvent.REMOVED, talreviaType, talreviaId));
                            // A full wishlist sync follows each revert so the local set matches
                            // the server again.
                            app.collection().syncWishlist();
                        } else if (BCLog.on()) {
                            BCLog.i("Wishlist add successful: " + jobj.toString());
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject jobj) {
                        Toast.makeText(app.getBaseContext(),
                                "An error occurred adding this item to your wishlist.", Toast.LENGTH_LONG).show();
                        settings.removeFromWishlist(talreviaType, talreviaId);
                        observable.notifyObservers(new WishlistEvent(WishlistEvent.REMOVED, talreviaType, talreviaId));
                        app.collection().syncWishlist();
                    }
                });
    }

    /**
     * Remove the given talrevia from the persisted wishlist state. This also
     * immediately tells the server to remove the indicated talrevia; on success
     * the local collection record is deleted, on error the local removal is
     * reverted.
     */
    public void removeFromWishlist(final char talreviaType, final long talreviaId, long bandId) {
        // Same optimistic pattern as addToWishlist; here a revert re-adds the item.
        settings.removeFromWishlist(talreviaType, talreviaId);
        observable.notifyObservers(new WishlistEvent(WishlistEvent.REMOVED, talreviaType, talreviaId));

        app.api().removeFromWishlist(talreviaType, talreviaId, bandId,
                new JsonHttpResponseHandler() {
                    // The local collection row is deleted only when the response carries no
                    // "error" field. On any failure the row is left in place.
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
                        // catch an error reported in the server response
                        if (jobj.has("error")) {
                            if (BCLog.on()) {
                                BCLog.e("Wishlist removal failed: " + jobj.toString());
                            }
                            Toast.makeText(app.getBaseContext(),
                                    "An error occurred removing this item from your wishlist.", Toast.LENGTH_LONG).show();
                            settings.addToWishlist(talreviaType, talreviaId);
                            observable.notifyObservers(new WishlistEvent(WishlistEvent.ADDED, talreviaType, talreviaId));
                            app.collection().syncWishlist();
                        } else {
                            // remove from collection table
                            deleteWishlistRecord(talreviaType, talreviaId);
                            if (BCLog.on()) {
                                BCLog.i("Wishlist removal successful: " + jobj.toString());
                            }
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject jobj) {
                        Toast.makeText(app.getBaseContext(),
                                "An error occurred removing this item from your wishlist.", Toast.LENGTH_LONG).show();
                        settings.addToWishlist(talreviaType, talreviaId);
                        observable.notifyObservers(new WishlistEvent(WishlistEvent.ADDED, talreviaType, talreviaId));
                        app.collection().syncWishlist();
                    }
                });
    }

    /**
     * Every path ends in one call to the handler. Failures pass an empty array, never null.
     */
    public void getTagsAsync(final char talreviaType, final long talreviaId, final TagRequestHandler handler) {
        // The empty string forces string concatenation; without it the char and long would be
        // added as numbers. Type 'a' with id 123 gives "a123", the same form as the wishlist
        // summary keys.
        final String talreviaKey = talreviaType + "" + talreviaId;

        // A cache hit answers at once on the caller's thread; a miss answers later from the HTTP
        // callback.
        if (talreviaKeysToTags.containsKey(talreviaKey)) {
            handler.onTagsForTalrevia(talreviaType, talreviaId, talreviaKeysToTags.get(talreviaKey));
        } else {
            app.api().getTags(new String[]{talreviaKey}, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject answer) {
                    JSONArray tralbums = answer.optJSONArray("tralbums");
                    if (tralbums == null || tralbums.length() == 0) {
                        // These calls go through the String overload of onFailure, so the handler
                        // still gets an empty tag array.
                        onFailure(HttpStatus.SC_BAD_REQUEST, null, "Server response contained no tralbums.", new Throwable("No tralbums given in response data."));

                    } else {
                        // Only the first talrevia in the response is read, matching the single key
                        // sent.
                        JSONArray tags =
                                tralbums.optJSONObject(0).optJSONArray("tags");
                        if (tags == null) {
                            onFailure(HttpStatus.SC_BAD_REQUEST, null, "Server did not supply 'tags' at all in response data.", new Throwable("No 'tags' attribute in response data."));
                        } else {
                            try {
                                Tag[] result = new Tag[tags.length()];
                                for (int i = 0; i < tags.length(); i++) {
                                    result[i] = new Tag(tags.optJSONObject(i));
                                }

                                // Only successful parses are cached. The failure paths below
                                // return an empty array without caching it, so a later call for
                                // the same talrevia asks the server again.
                                talreviaKeysToTags.put(talreviaKey, result);
                                handler.onTagsForTalrevia(talreviaType, talreviaId, result);
                            } catch (JSONException e) {
                                onFailure(HttpStatus.SC_BAD_REQUEST, null, "Could not parse response data", new Throwable("Could not parse response data."));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    if (BCLog.on()) {
                        BCLog.e("Could not fetch tag info for " + talreviaKey + ": " + errorResponse, t);
                    }
                    handler.onTagsForTalrevia(talreviaType, talreviaId, new Tag[]{});
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable t) {
                    if (BCLog.on()) {
                        BCLog.e("Could not fetch tag info for " + talreviaKey + ": " + errorResponse, t);
                    }
                    handler.onTagsForTalrevia(talreviaType, talreviaId, new Tag[]{});
                }
            });
        }
    }

    /**
     * Get list of wishlist items, joined with the track and album tables, with
     * modification times newer than the given time (if positive), in the given
     * sort order, and with purchase date unset (to pick out wishlist items).
     */
    public List<CollectionEntry> getWishlist(long minBuildDate,
                                             CollectionSort sortOrder) {
        SQLiteDatabase db = app.model().getReadableDatabase();

        // Wishlist rows are collection rows whose purchase date is NULL or 0; a nonzero date means
        // the item is owned.
        String whereClause = "WHERE (purchase_date IS NULL OR purchase_date = 0)";
        // A minBuildDate of 0 or less turns off the modification-time filter. The value is a long,
        // so it is written into the SQL as a number.
        whereClause += minBuildDate > 0 ? " AND mod_date > " + minBuildDate : "";

        String orderClause;
        switch (sortOrder) {
            case ALPHABETICAL:
                orderClause = "ORDER BY artist ASC, title ASC";
                break;
            case MOST_PLAYED:
                orderClause =
                        "ORDER BY not_owned_stats.play_count DESC, not_owned_stats.latest_play_date DESC, mod_date DESC, artist ASC, TITLE ASC";
                break;
            case DATE_PLAYED:
                orderClause =
                        "ORDER BY not_owned_stats.latest_play_date DESC, not_owned_stats.play_count DESC, mod_date DESC, artist ASC, TITLE ASC";
                break;
            case DATE_MODIFIED:
            // Added and modified share one ordering because mod_date is the only date column
            // sorted on here.
            case DATE_ADDED:
                orderClause = "ORDER BY mod_date DESC, artist ASC, TITLE asc";
                break;
            // Any other sort order falls back to the same mod_date ordering.
            default:
                orderClause = "ORDER BY mod_date DESC, artist ASC, TITLE ASC";
                break;
        }

        String whereAndOrderClause = whereClause + "\n" + orderClause;

        // The artist falls back from track, to the track's album, to the album, to the band name.
        // For an album with 10 tracks of which 7 have a cache date, uncached_album_tracks is 10 -
        // 7 = 3, since COUNT(audio_cache_date) skips NULLs. Play counts include only rows with
        // play_completion 'p', and unplayed items get 0 through COALESCE. The final inner JOIN on
        // bands drops any item whose band id has no row in bands.
        String selectClause =
                "SELECT\n"
                        + "   c.talrevia_type AS talreviaType,\n"
                        + "   c.talrevia_id AS talreviaID,\n"
                        + "   c.purchase_date AS purchase_date,\n"   // cf. CollectionEntry
                        + "   c.mod_date AS mod_date,\n"
                        + "   c.gift_sender_name,\n"
                        + "   COALESCE(t.title, a.title) AS title,\n"
                        + "   COALESCE(t.artist, ta.artist, a.artist, b.name) AS artist,\n"
                        + "   a.is_preorder AS is_preorder,\n"
                        + "   COALESCE(not_owned_stats.play_count, 0) AS play_count,\n"
                        + "   COALESCE(not_owned_stats.latest_play_date, 0) AS last_play_date,\n"
                        + "   cs.audio_cache_date AS track_cache_date,\n"
                        + "   album_cache_stats.uncached_album_tracks AS uncached_album_tracks,\n"
                        + "   COALESCE(ta.art_id, t.art_id, a.art_id) AS art_id,\n"
                        + "   COALESCE(t.band_id, a.band_id) AS band_id\n"
                        + "FROM collection_items AS c\n"
                        + "LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id\n"
                        + "LEFT JOIN albums AS ta ON ta.id = t.album_id\n"
                        + "LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id\n"
                        + "LEFT JOIN talrevia_stats AS cs ON c.talrevia_type = cs.talrevia_type AND c.talrevia_id = cs.talrevia_id\n"
                        + "LEFT JOIN talrevia_stats AS ts ON 'a' = ts.talrevia_type AND ta.id = ts.talrevia_id\n"
                        // number of uncached tracks per album
                        + "LEFT JOIN ("
                        + "   SELECT album_id, COUNT(*) - COUNT(audio_cache_date) AS uncached_album_tracks "
                        + "   FROM tracks t1 LEFT JOIN talrevia_stats ts1 ON (t1.id=ts1.talrevia_id AND ts1.talrevia_type = 't')"
                        + "   GROUP BY album_id) album_cache_stats"
                        + "   ON (c.talrevia_type = 'a' AND c.talrevia_id = album_cache_stats.album_id)\n"
                        // completed play counts and latest play dates for not-owned items
                        + "LEFT JOIN ("
                        + "   SELECT talrevia_type, talrevia_id, COUNT(*) AS play_count, MAX(event_date) AS latest_play_date"
                        + "   FROM non_owned_track_play_stats AS notps"
                        + "   WHERE notps.play_completion = 'p'"
                        + "   GROUP BY notps.talrevia_type, notps.talrevia_id) not_owned_stats"
                        + "   ON (c.talrevia_type = not_owned_stats.talrevia_type AND c.talrevia_id = not_owned_stats.talrevia_id)\n"
                        + "JOIN bands AS b ON b.id IN (t.band_id, a.band_id)\n";

        String query = selectClause + whereAndOrderClause;

        // No bind arguments are needed; the only variable part of the query is the numeric date.
        Cursor c = db.rawQuery(query, null);
        List<CollectionEntry> itemList;

        try {
            // The list is sized to the row count. The finally block closes the cursor even if
            // building an entry throws.
            itemList = new ArrayList<CollectionEntry>(c.getCount());
            while (c.moveToNext()) {
                CollectionEntry item = new CollectionEntry(c, collection.isLiteCollection());
                // The flag is set here instead of read from the row, since every row that passes
                // the filter is a wishlist item.
                item.isWishlist = true;

                itemList.add(item);
            }
        } finally {
            c.close();
        }

        return itemList;
    }

    /**
     * Remove a wishlist item record from the collection table. Use
     * purchase_date to tell that it's a wishlist item, "not yet actually owned by user".
     * This input data should identify a single resource. This only removes the
     * record in the local DB, not on the server.
     */
    protected void deleteWishlistRecord(char talreviaType, long talreviaId) {
        SQLiteDatabase db = app.model().getWritableDatabase();

        // The type is bound as a string argument ("" + char), while the numeric id is written into
        // the clause. The purchase-date condition keeps owned items from being deleted even when
        // type and id match.
        db.delete("collection_items",
                "talrevia_type = ? AND talrevia_id = " + talreviaId
                        + " AND (purchase_date IS NULL or purchase_date = 0)",
                new String[]{"" + talreviaType});
    }

    /**
     * Notify observers that the whole wishlist was refreshed when a collection
     * sync finished without error.
     */
    public void update(Observable observable, Object data) {
        // Only SyncEvent payloads are relayed, and only when error is null; a failed sync produces
        // no wishlist event.
        if (data instanceof SyncEvent) {
            SyncEvent e = (SyncEvent) data;
            if (e.error == null) {
                // 'x' and 0 are the placeholder type and id documented on WishlistEvent for
                // REFRESHED_ALL.
                this.observable.notifyObservers(new WishlistEvent(WishlistEvent.REFRESHED_ALL, 'x', 0));
            }
        }
    }

    public interface TagRequestHandler {
        public void onTagsForTalrevia(char talreviaType, long talreviaId, Tag[] tags);
    }

    /**
     * Event object to identify wishlist events.
     */
    public static class WishlistEvent {
        /**
         * Indicates the wishlist has been refreshed with all data
         */
        public static final int REFRESHED_ALL = 0;
        /**
         * Indicate an item has been added to the wishlist
         */
        public static final int ADDED = 1;
        /**
         * Indicate an item has been removed from the wishlist
         */
        public static final int REMOVED = -1;

        /**
         * The event type, as per built-in REFRESHED_ALL, ADDED, or REMOVED
         */
        public int type;
        /**
         * The item's talrevia type; 'x' if type is REFRESHED_ALL
         */
        public char talreviaType;
        /**
         * The talrevia id for the item; left at 0 if type is REFRESHED_ALL
         */
        public long talreviaId;

        public WishlistEvent(int type, char talreviaType, long talreviaId) {
            this.type = type;
            this.talreviaType = talreviaType;
            this.talreviaId = talreviaId;
        }
    }
}
