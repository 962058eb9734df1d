/*
 * Keeps the local SQLite copy of a fan's collection and wishlist in step with the server and
 * serves it to the UI. A sync asks the API for collection info, then hands the JSON to
 * CollectionDeleter and CollectionImporter. These AsyncTasks write the tables in transactions,
 * advance sync times kept in SharedPreferences, and report a SyncEvent to the caller's callback
 * and to observable. Reads go through getCollection, which joins items with tracks, albums, bands
 * and stats into CollectionEntry rows, and through a lazily built map keyed by type letter plus ID
 * that each import resets. Supporter deets sync both ways through one shared promise, and flags
 * stop overlapping collection or wishlist syncs.
 */
package com.mivevex.android.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.mivevex.android.Constants;
import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.controller.ModelController.AlbumTrack;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.model.Album;
import com.mivevex.android.model.Band;
import com.mivevex.android.model.BandSite;
import com.mivevex.android.model.CollectionItem;
import com.mivevex.android.model.CollectionItem.SupportedByDeets;
import com.mivevex.android.model.ISearchableCollectionItem;
import com.mivevex.android.model.Tag;
import com.mivevex.android.model.Track;
import com.mivevex.android.model.TalreviaStats;
import com.mivevex.android.model.YumResponse;
import com.mivevex.android.network.API;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Utils;
import com.mivevex.android.util.WorkQueue;
import com.mivevex.common.eventing.WeakObservable;
import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state every sync shares: the in-progress flags, the retry counter, the
 * cached map and preorder IDs, and the preferences file that stores sync times and the sort
 * choice.
 */
public class CollectionController {

	/**
	 * Receives the results of getCollectionAsync from CollectionTask on the main thread. Each
	 * method gets the list as it stood at that point, which is either the caller's own list or the
	 * one loaded in the background.
	 */
	public interface CollectionReadyCallback {
		public void onReady(List<CollectionEntry> items);
		public void onCancelled(List<CollectionEntry> items);
		public void onError(List<CollectionEntry> items, Throwable t);
	}
	
	/**
	 * Outcome of one sync step. The error constructor sets itemCount and sinceTime to -1, and
	 * callers test itemCount < 0 to detect failure, so a successful event must never carry a
	 * negative count. The item lists are null in error events, when an import found no items, and
	 * when the event comes from a deletion pass.
	 */
	public static class SyncEvent {
		
		private SyncEvent(Throwable e) {
			sinceTime = -1;
			lite = false;
			itemCount = -1;
			error = e;
			forWishlist = false;
		}
		private SyncEvent(long sinceTime, boolean lite, int totalItemsReturned, List<String> newItems,
                          List<String> updatedItems, List<String> releasedItems,
						  OwnedTalreviaDeets updatedItem, boolean forWishlist) {
			this.sinceTime = sinceTime;
			this.lite = lite;
			itemCount = totalItemsReturned;
			error = null;
			this.newItems = newItems;
			this.updatedItems = updatedItems;
			this.releasedItems = releasedItems;
			requestItem = updatedItem;
			this.forWishlist = forWishlist;
		}
		public final long sinceTime;
		public final boolean lite;
		/**
		 * Number of collection entries in the imported response. It is 0 when nothing was imported
		 * or when deletions were applied, and -1 for failure, cancellation, or a deletion pass
		 * that removed nothing.
		 */
		public final int itemCount;
		public final Throwable error;
		/**
		 * Holds keys in type-letter-plus-ID form such as a42. CollectionImporter fills these lists
		 * by comparing the maps from before and after the import.
		 */
		public List<String> newItems;
		public List<String> updatedItems;
		public List<String> releasedItems;
		/**
		 * Set only for single-item updates. It holds the stored deets for the requested item, or a
		 * new placeholder when no stored row was found.
		 */
		public OwnedTalreviaDeets requestItem;
		public final boolean forWishlist;
	}

    /**
     * setSortPref stores the ordinal of the chosen value, so adding or reordering constants
     * changes what saved preferences mean. DATE_MODIFIED has no ORDER BY of its own in
     * getCollection and sorts like DATE_ADDED.
     */
    public enum CollectionSort {
		DATE_ADDED, 
		DATE_PLAYED, 
		MOST_PLAYED, 
		DATE_MODIFIED,
		ALPHABETICAL,
	}

	/**
	 * Loads the collection off the main thread and, when asked, attaches album tracks, then
	 * reports through the callback on the main thread. A RuntimeException in the background is
	 * kept in t and turns into onError instead of crashing the task.
	 */
	protected class CollectionTask extends AsyncTask<Void, Void, Void> {
		
		List<CollectionEntry> collection;
		boolean getDetails;
		CollectionReadyCallback callback;
		Throwable t;
		
		public CollectionTask(List<CollectionEntry> collection, boolean getDetails, CollectionReadyCallback callback) {
			super();
			this.collection = collection;
			this.getDetails = getDetails;
			this.callback = callback;
		}
		
	    @Override
	    protected Void doInBackground(Void... params) {
	    	try {
	    		// A null list means the caller wants the whole purchased collection, newest
	    		// purchase first.
	    		if (collection == null) collection = app.collection().getCollection(0, CollectionSort.DATE_ADDED);
	    		if (getDetails) {
	    			// fillOutTracks takes a list of the interface type, so the entries are copied
	    			// into one. The copy holds the same objects, so the tracks it attaches appear
	    			// on the caller's entries.
	    			ArrayList<ISearchableCollectionItem> searchableCollection = new ArrayList<ISearchableCollectionItem>(collection.size());
	    			searchableCollection.addAll(collection);
	    			fillOutTracks(searchableCollection);
	    		}
	    	} catch (RuntimeException re) {
	    		if (BCLog.on()) BCLog.d("getCollectionAsync: exception filling out collection info: " + re.getMessage());
	    		t = re;
	    	}
	    	return null;
	    }
		
	    /**
	     * Runs on the main thread. The list passed on is the loaded one even on error, and it is
	     * still null if the load itself threw.
	     */
	    protected void onPostExecute(Void param) {
	    	if (t == null) callback.onReady(collection);
	    	else callback.onError(collection, t);
	    }
	    
	    /**
	     * Called instead of onPostExecute when the task is cancelled, for example through the task
	     * returned by getCollectionAsync.
	     */
	    protected void onCancelled() {
	    	callback.onCancelled(collection);
	    }
	    
	}
	
	/**
	 * One row of the collection query or of the album track query, read by column name. The two
	 * queries return different columns, and the constructor uses the presence of album_track to
	 * tell them apart. Track rows take trackAlbumID as albumID and are never preorders, while
	 * top-level rows read is_preorder and get albumID -1.
	 */
	public static class CollectionEntry implements ISearchableCollectionItem {
		public CollectionEntry(Cursor c, boolean isLite) {
			talreviaType = c.getString(c.getColumnIndex("talreviaType")).charAt(0);
			talreviaID = c.getLong(c.getColumnIndex("talreviaID"));
			title = c.getString(c.getColumnIndex("title"));
			artist = c.getString(c.getColumnIndex("artist"));
            // Neither query in this class selects band_id, so entries built here keep a null
            // bandID. The check keeps the constructor usable with cursors that do select it.
            final int bandIDColumnIndex = c.getColumnIndex("band_id");
            if (bandIDColumnIndex > -1) {
                bandID = c.getLong(c.getColumnIndex("band_id"));
            } else {
                bandID = null;
            }
			int artIDColumnIndex = c.getColumnIndex("art_id");
			// A null art_id becomes -1, and loadMissingArt passes that value on to the image
			// cache.
			artID = c.isNull(artIDColumnIndex) ? -1 : c.getLong(artIDColumnIndex);
			purchaseDate = c.getLong(c.getColumnIndex("purchase_date"));
			playCount = c.getLong(c.getColumnIndex("play_count"));
			lastPlayDate = c.getLong(c.getColumnIndex("last_play_date"));
			// A track counts as cached when its stats row has an audio cache date. An album counts
			// as cached only when none of its tracks lacks one and the collection isn't lite.
			// Example: an album of 10 tracks with 7 cache dates gives uncached_album_tracks 3, so
			// isCached is false.
			if (talreviaType == 't') {
				isCached = !c.isNull(c.getColumnIndex("track_cache_date"));
			} else {
				isCached = (c.getLong(c.getColumnIndex("uncached_album_tracks")) == 0) && !isLite;
			}
			if (c.getColumnIndex("album_track") == -1) {
				t = c.getColumnIndex("is_preorder");
				isPreorder = !c.isNull(t) && c.getInt(t) == 1;
				albumID = -1;
			} else {
				isPreorder = false;
				albumID = c.getLong(c.getColumnIndex("trackAlbumID"));
			}
			t = c.getColumnIndex("mod_date");
			modDate = c.getLong(t);
			// A gift is recognised only by a non-null sender name.
			isGift = !c.isNull(c.getColumnIndex("gift_sender_name"));
			// The searchable names start null until they are set through the interface setters.
			searchableArtist = null;
			searchableTitle = null;
			// Null means the tracks haven't been looked up. fillOutTracks only fills entries in
			// that state, so an album that has been filled is never queried again.
			tracks = null;
		}
		
		/**
		 * Builds the key used by the collection map and by the sync diff lists. For example, type
		 * 'a' and ID 42 give a42.
		 */
		public String tag() {
			return Character.toString(talreviaType) + talreviaID;
		}
		
		public void setSearchableBandName(String name) {
			searchableArtist = name;
		}
		public void setSearchableName(String name) {
			searchableTitle = name;
		}
		public String getSearchableBandName() { return searchableArtist; }
		public String getSearchableName() { return searchableTitle; }
		
		public final char talreviaType;
		public final long talreviaID;
		public final String title;
		public final String artist;
        public final Long bandID;
		public final long artID;
		public final long purchaseDate;
		public final long playCount;
		public final long lastPlayDate;
		public final boolean isCached;
		public final boolean isPreorder;
		public final long albumID;
		public boolean isWishlist;
		public final long modDate;
		public final boolean isGift;
		public String searchableArtist;
		public String searchableTitle;
		public List<CollectionEntry> tracks;
	}

    /**
     * Observers hear the events produced by the import and deletion tasks and most failure events,
     * in addition to the callback passed with each call.
     */
    public final WeakObservable observable = new WeakObservable();
    /**
     * Set while a collection sync started by the public syncCollection is in flight, and cleared
     * in its callback. While it is set, further calls only record whether a full collection was
     * wanted.
     */
    private boolean updatingCollection = false;
    private boolean updatingWishlist = false;
    /**
     * Remembers that a full collection was asked for during a sync already in flight, so the
     * wishlist is still fetched when that sync finishes.
     */
    private boolean wantFullCollection = false;
	/**
	 * Three hours in seconds. It is compared with OwnedTalreviaDeets.syncDate against the current
	 * time in seconds.
	 */
	public long AUDIO_SYNC_TIME = (60*60*3);
	/**
	 * In-memory tag results keyed by band, type and item ID. Nothing in this class removes
	 * entries.
	 */
	HashMap<String, Tag[]> mTagsCache = new HashMap<String, Tag[]>();
    /**
     * The API request of the supporter deets sync in flight; it is cleared when the request
     * settles.
     */
    Promise<JSONObject> mSupporterDeetsPromise;
    /**
     * The promise handed to callers of syncSupporterDeets. While it is non-null a sync is in
     * flight, and later callers get this promise instead of starting another sync.
     */
    Promise<SupportedByDeets[]> mSupporterDeetsResultPromise;

    /**
     * Sync times and the sort choice live in a private preferences file of their own.
     */
    public CollectionController(PlayerApplication app) {
    	this.app = app;
        this.prefs = app.getSharedPreferences("bandcamp_collection", Context.MODE_PRIVATE);
	}

    /**
     * Resets only the in-progress flags and the stored times, so the next sync is lite and starts
     * from time zero. The tables and the cached map are left as they are.
     */
    public void clear() {
		updatingCollection = false;
		updatingWishlist = false;
		setSyncTime(0);
        setSupporterSyncTime(0);
        setLiteSync(0);
		setUpdateTime(0);
    }
    
    /**
     * The map is dropped first so the next lookup rebuilds from the emptied tables. talrevia_stats
     * is kept.
     */
    public void deleteCollection() {
		collectionMap = null;
    	SQLiteDatabase db = app.model().getWritableDatabase();
		db.execSQL("DELETE FROM collection_items");
    	db.execSQL("DELETE FROM bands");
    	db.execSQL("DELETE FROM band_sites");
    	db.execSQL("DELETE FROM albums");
    	db.execSQL("DELETE FROM tracks");
    	db.execSQL("DELETE FROM stat_events");
    }

    /**
     * Play counts and cache dates live in talrevia_stats, which deleteCollection keeps; this
     * method empties that table on its own.
     */
    public void clearTalreviaStats() {
    	SQLiteDatabase db = app.model().getWritableDatabase();
    	db.execSQL("DELETE FROM talrevia_stats");
    }

    public void resetTalreviaArt() {
    }

    /**
     * Redeems a code and, once the server accepts it, runs a lite sync directly through the
     * protected syncCollection, which bypasses the in-progress flag and the one-minute delay. The
     * result resolves with the parsed response whenever that sync reports, whether it succeeded or
     * failed. It rejects only when the redemption request itself fails.
     */
    public Promise<YumResponse> redeemCode (String codeAttempt) {
    	final Promise<YumResponse> result = new Promise<YumResponse>();
    	app.api().redeemCode(codeAttempt)
	    	.done( new Promise.DoneListener<JSONObject>() {
				@Override
				public void onPromiseDone(JSONObject data) {
					final YumResponse yr = new YumResponse(data);
					syncCollection(true, new SyncCollectionCallback() {
						@Override
						public void onSync(SyncEvent event) {
							result.resolve(yr);
						}
					});
				}
			})
			.error( new Promise.ErrorListener() {
				@Override
				public void onPromiseError(String message, Throwable err) {
					result.reject(message, err);
				}
			});
    	return result;
    }
    
	public void syncCollection(boolean getTheFullCollection) { 
		syncCollection(getTheFullCollection, false);
	}
	
	/**
	 * Entry point for collection syncs, with two gates: a sync already running, or one that
	 * finished less than MIN_UPDATE_DELAY ago unless ignoreLastUpdated is set. The first sync ever
	 * is lite. After that, a sync runs only when getTheFullCollection asks for the full
	 * collection.
	 */
	public void syncCollection(boolean getTheFullCollection, boolean ignoreLastUpdated) {
        long lastUpdated = lastUpdateTime();
        long now = System.currentTimeMillis();
		// A caller asking for the full collection during a running sync isn't lost: the flag makes
		// the running sync's callback fetch the wishlist.
		if (updatingCollection) {
			if (getTheFullCollection) wantFullCollection = true;
			if (BCLog.on()) BCLog.i("skipping collection update - already updating");
			return;
		} else if (((now - lastUpdated) < MIN_UPDATE_DELAY) && !ignoreLastUpdated) {
			if (BCLog.on()) BCLog.i("skipping collection update - did one recently");
			return;
		}
		// The request is lite when no lite sync time is stored; otherwise it is a full one.
		boolean thisIsALiteRequest = !haveLiteCollection();
		if (thisIsALiteRequest || getTheFullCollection) {

            // Attaches the signed-in identity to crash reports before the request is made.
            Crashlytics.setUserIdentifier("" + app.settings().getIdentityID());
            Crashlytics.setUserEmail(app.settings().getIdentityEmail());
            Crashlytics.setUserName(app.settings().getIdentityUsername());
            Crashlytics.setString("admin_impersonating", app.settings().getImpersonatedFan());


			// Must be set before the request, because the callback below is the only place that
			// clears it.
			updatingCollection = true;
			syncCollection(thisIsALiteRequest, new SyncCollectionCallback() {
				
				@Override
				public void onSync(SyncEvent event) {
					// Cleared first so that any outcome, including failure, lets the next sync
					// run.
					updatingCollection = false;
					if (event.itemCount < 0) {
						if (BCLog.on()) BCLog.d("Failed to sync collection: " + event.error);
						
					} else if (app.api().loggedIn()) {
						// Art is prefetched for items bought after the event's sinceTime;
						// loadMissingArt widens this to the whole collection on its first call.
						loadMissingArt(event.sinceTime);
						// After a lite sync, the wishlist and the supporter deets follow. After a
						// full sync, only the update time is stored, which starts the
						// MIN_UPDATE_DELAY window.
						if (event.lite) {
							if ((wantFullCollection || getTheFullCollection) && event.error == null) {
								syncWishlist();
							}
							syncSupporterDeets();
						} else {
							setUpdateTime();
						}
					}
				}
			});
		} else {
			if (BCLog.on()) BCLog.i("skipping collection update - didn't want full collection, have lite one already");
		}
	}

    /**
     * Builds the deets and saves them both locally and on the server.
     */
    public void setSupporterDeets(char talreviaType, long talreviaId, String why, Long favoriteTrackId) {
        setSupporterDeets(new SupportedByDeets(talreviaType, talreviaId, why, favoriteTrackId));
    }

    /**
     * Writes locally first, in its own transaction with the current time as mod_date. It then
     * sends the single item to the server without waiting for the response.
     */
    public void setSupporterDeets(SupportedByDeets deets) {
        setSupporterDeets(deets, null, null);
        sendSupporterDeets(deets);
    }

    /**
     * Stores the why text and the featured track for one collection item and stamps mod_date. With
     * a null db it opens and commits its own transaction; with a db, the caller owns the
     * transaction. A blank or whitespace-only why is stored as NULL, and anything else is trimmed.
     * A null modDate means now in seconds; syncSupporterDeets passes the server's sync date
     * instead.
     */
    public void setSupporterDeets(SupportedByDeets deets, SQLiteDatabase db, Long modDate) {
        boolean createdOwnDB = false;
        if (db == null) {
            db = app.model().getWritableDatabase();
            db.beginTransaction();
            createdOwnDB = true;
        }
        // Raw SQL needs the literal NULL for a missing track ID, while the ContentValues branch
        // below stores a null value directly.
        String featuredTrackIdString = "NULL";
        if (deets.favoriteTrackId != null) featuredTrackIdString = "" + deets.favoriteTrackId;
        // Uses seconds, matching the server sync times that syncSupporterDeets compares against
        // mod_date.
        if (modDate == null) modDate = System.currentTimeMillis() / 1000;
        if (deets.why == null || deets.why.trim().isEmpty()) {
            String query = "UPDATE collection_items SET why = NULL, featured_track_id = " + featuredTrackIdString +
                ", mod_date = " + modDate + " WHERE talrevia_id = " + deets.talreviaId + " AND talrevia_type = '" + deets.talreviaType + "'";
            db.execSQL(query);
        } else {
            ContentValues values = new ContentValues();
            values.put("why", deets.why.trim());
            values.put("featured_track_id", deets.favoriteTrackId);
            values.put("mod_date", modDate);
            db.update("collection_items", values, "talrevia_id = " + deets.talreviaId + " AND talrevia_type = '" + deets.talreviaType + "'", new String[0]);
        }
        if (createdOwnDB) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Sends one item stamped with the current time. The outcome is only logged, and the stored
     * supporter sync time is not changed.
     */
    public void sendSupporterDeets(SupportedByDeets deets) {
        app.api().supportedByDeetsSync(System.currentTimeMillis() / 1000, new SupportedByDeets[]{deets})
        .done(new Promise.DoneListener<JSONObject>(){
            @Override
            public void onPromiseDone(JSONObject data) {
                BCLog2.d("sendSupporterDeets responded:", data);
            }
        })
        .error(new Promise.ErrorListener(){
            @Override
            public void onPromiseError(String message, Throwable err) {
                BCLog2.d(err, message);
            }
        });
    }

    /**
     * Zeroing the stored time makes the next sync skip the local upload and ask the server for
     * everything from time 1. If a sync is already in flight, its promise is returned instead.
     */
    private void syncSupporterDeets(boolean reset) {
        if (reset) {
            setSupporterSyncTime(0);
        }
        syncSupporterDeets();
    }

    /**
     * Two-way sync of supporter deets. Local rows changed since the last sync are sent, and the
     * server's deets are written back with the server sync date as mod_date. The query below
     * selects mod_date greater than the stored time, so rows written from a response are not sent
     * again. Example: sync_date 5000 stamps the rows with 5000 and stores 5000; the next sync
     * selects only rows changed after that and requests from 5001.
     */
    public Promise<SupportedByDeets[]> syncSupporterDeets() {
        // Only one sync runs at a time, and concurrent callers share the same result promise.
        if (mSupporterDeetsResultPromise != null) {
            if (BCLog.on()) BCLog.d("CollectionController.syncSupporterDeets() Already syncing supporter deets, returning pre-existing promise.");
            return mSupporterDeetsResultPromise;
        }
        final long PRECISION = 1; // 1 sec.
        final long lastSyncTime = supporterSyncTime();
        final SQLiteDatabase db = app.model().getReadableDatabase();
        // Only rows with a purchase date take part.
        final String query = "SELECT " +
                "    talrevia_type, " +
                "talrevia_id, " +
                "why, " +
                "featured_track_id " +
                "FROM collection_items " +
                "WHERE " +
                "    purchase_date IS NOT NULL " +
                "    AND mod_date > " + lastSyncTime;


        // With no stored time nothing is uploaded and the request carries an empty array, so a
        // first sync only downloads.
        SupportedByDeets[] deetsArray = new SupportedByDeets[0];
        if (lastSyncTime != 0) {
            // Read the deets changed locally since the last sync.
            Cursor dbCursor = db.rawQuery(query, null);
            try {
                final int talreviaTypeColumn = dbCursor.getColumnIndex("talrevia_type");
                final int talreviaIdColumn = dbCursor.getColumnIndex("talrevia_id");
                final int whyColumn = dbCursor.getColumnIndex("why");
                final int featuredTrackColumn = dbCursor.getColumnIndex("featured_track_id");

                ArrayList<SupportedByDeets> dbDeetsList = new ArrayList<SupportedByDeets>();
                while (dbCursor.moveToNext()) {
                    dbDeetsList.add(new SupportedByDeets(
                        dbCursor.getString(talreviaTypeColumn).charAt(0),
                        dbCursor.getLong(talreviaIdColumn),
                        dbCursor.isNull(whyColumn) ? null : dbCursor.getString(whyColumn),
                        dbCursor.isNull(featuredTrackColumn) ? null : dbCursor.getLong(featuredTrackColumn)
                    ));
                }
                deetsArray = new SupportedByDeets[dbDeetsList.size()];
                dbDeetsList.toArray(deetsArray);
            } finally {
                dbCursor.close();
            }
        }
        if (BCLog.on()) BCLog.d("CollectionController.syncSupporterDeets() syncing " + deetsArray.length + " deets changed client side. Sync Time: " + lastSyncTime);

        // Assigned before the request is made, so callers arriving while it runs get this promise
        // back.
        mSupporterDeetsResultPromise = new Promise<SupportedByDeets[]>();

        mSupporterDeetsPromise = app.api().supportedByDeetsSync(lastSyncTime + PRECISION, deetsArray).done(
        new Promise.DoneListener<JSONObject>(){
            @Override
            public void onPromiseDone(JSONObject response) {
                // Server deets are applied in one transaction, and each is stamped with the
                // server's sync_date so that mod_date matches the time stored next.
                SupportedByDeets[] data = SupportedByDeets.parseJSON(response.optJSONArray("deets"));
                mSupporterDeetsPromise = null;
                // optLong gives 0 when sync_date is missing, and that 0 is then stored as the
                // supporter sync time.
                long syncTime = response.optLong("sync_date");

                final SQLiteDatabase db = app.model().getWritableDatabase();
                db.beginTransaction();
                for (int i = 0; i < data.length; i++) {
                    setSupporterDeets(data[i], db, syncTime);
                }
                db.setTransactionSuccessful();
                db.endTransaction();

                setSupporterSyncTime(syncTime);

                if (mSupporterDeetsResultPromise != null) mSupporterDeetsResultPromise.resolve(data);
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                mSupporterDeetsPromise = null;
                if (mSupporterDeetsResultPromise != null) mSupporterDeetsResultPromise.reject(message, err);
            }
        });
        // These listeners clear the shared field once the result settles, so the next call starts
        // a new sync instead of returning a finished promise.
        mSupporterDeetsResultPromise.done(new Promise.DoneListener<SupportedByDeets[]>() {
            @Override
            public void onPromiseDone(SupportedByDeets[] data) {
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

	
	/**
	 * Tags are cached per band, type and item; for example, band 12, type 'a' and item 345 give
	 * the key 12|a|345. A cached key resolves at once. Otherwise the API is asked, and a response
	 * without a tags attribute rejects and is not cached.
	 */
	public Promise<Tag[]> getTags(long bandId, char talreviaType, long talreviaId) {
		final String key = bandId + "|" + talreviaType + "|" + talreviaId;
		final Promise<Tag[]> result = new Promise<Tag[]>();
		if (mTagsCache.containsKey(key)) {
			result.resolve(mTagsCache.get(key));
		} else {
	    	app.api().getTalreviaTags(bandId, talreviaType, talreviaId)
	    	.done(new Promise.DoneListener<JSONObject>() {
	    	    @Override
	    	    public void onPromiseDone(JSONObject data) {
    	    		if(data.has("tags")){
    					Tag[] tags = Tag.parseJSON(data.optJSONArray("tags"));
    					mTagsCache.put(key,tags);
    		            result.resolve(tags);
    	    		} else {
    	        		result.reject("'tags' attribute missing from result", null);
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
	 * Guards against overlapping wishlist syncs. The callback clears the flag on any outcome the
	 * inner sync reports.
	 */
	public void syncWishlist() {
		if (updatingWishlist) {
			if (BCLog.on()) BCLog.i("skipping wishlist update - already updating");
			return;
		}
		updatingWishlist = true;
		syncWishlist(new SyncCollectionCallback() {
			@Override
			public void onSync(SyncEvent event) {
				updatingWishlist = false;
				if (event.itemCount < 0) {
					if (BCLog.on()) BCLog.d("Failed to sync wishlist: " + event.error);
				}
			}
		});
	}
	
	/**
	 * Built lazily from the full purchased collection, newest first, and keyed by tag. It stays
	 * until resetCollectionMap or deleteCollection drops it, so callers see the collection as of
	 * the last rebuild.
	 */
	protected Map<String,CollectionEntry> getCollectionMap() {
		if (collectionMap == null) {
			List<CollectionEntry> entries = getCollection(0, CollectionSort.DATE_ADDED);
			collectionMap = new HashMap<String, CollectionController.CollectionEntry>(entries.size());
			for (CollectionEntry c : entries) {
				collectionMap.put(c.tag(), c);
			}
		}
		return collectionMap;
	}
	
	public CollectionEntry getCollectionEntry(char talreviaType, long talreviaID) {
		Map<String, CollectionEntry> map = getCollectionMap();
		String key = Character.toString(talreviaType) + talreviaID;
		return map.get(key);
	}
	
	public boolean isInCollection(char talreviaType, long talreviaId) {
		return getCollectionEntry(talreviaType, talreviaId) != null;
	}
	
	/**
	 * Fills out tracks for every album in the map before scanning. The map holds the same entries,
	 * so the tracks stay attached and later calls skip the query. Only tracks of purchased albums
	 * are found this way.
	 */
	public boolean isAlbumTrackInCollection(long trackId) {
		Map<String, CollectionEntry> map = getCollectionMap();
		List<ISearchableCollectionItem> items = new ArrayList<ISearchableCollectionItem>(map.values());
		fillOutTracks(items);
		for (CollectionEntry entry : map.values()) {
			if (entry.tracks == null) continue;
			for (CollectionEntry track : entry.tracks) {
				if (track.talreviaID == trackId) return true;
			}
		}
		return false;
	}
	
	/**
	 * Called after an import so the diff compares against the new tables. rebuildNow reads the
	 * tables immediately, which also refreshes preorderIDsCache through getCollection.
	 */
	protected Map<String, CollectionEntry> resetCollectionMap(boolean rebuildNow) {
		collectionMap = null;
		if (rebuildNow) collectionMap = getCollectionMap();
		return collectionMap;
	}
	
	
	/**
	 * Null until getCollection has run at least once in this process; in that case syncCollection
	 * falls back to the plain request.
	 */
	protected List<Long> openPreorderIDs() {
		if (preorderIDsCache == null) {
			if (BCLog.on()) BCLog.d("Preorder ids requested before collection was loaded");
			return null;
		}
		return preorderIDsCache;
	}
	
	/**
	 * Queues downloads of item art into the collection_art cache at background priority. The first
	 * call in a process reads the whole collection even when sinceTime is set, so art missed
	 * earlier is also fetched; later calls read only items bought after sinceTime. Example: a
	 * first call with sinceTime 1700 reads everything, and a next call with 1800 reads only
	 * purchases after 1800. Runtime errors are logged and swallowed.
	 */
	protected void loadMissingArt(long sinceTime) {
		if (!app.api().loggedIn()) {
			return;
		}
		try {
			final List<CollectionEntry> items = getCollection(sinceTime==0 || weCheckedForOldArt ? sinceTime : 0, CollectionSort.DATE_ADDED);
			if (BCLog.on()) BCLog.i("CollectionController: Fetching " + items.size() + " originals for thumbs");
			ImageCache.getImageCachePromise("collection_art").done(new Promise.DoneListener<ImageCache>() {
				@Override
				public void onPromiseDone(ImageCache cache) {
					for (CollectionEntry item : items) {
						cache.getImage(item.artID, null, WorkQueue.BACKGROUND_PRIORITY, false);
					}
				}
			});
			// Set as soon as the fetches are queued, before the cache promise has delivered.
			weCheckedForOldArt = true;
		} catch (RuntimeException e) {
			if (BCLog.on()) BCLog.w("CollectionController: Problem loading missing art: ", e);
		}
	}
	
	
	/**
	 * Rebuilds the banner list from the response and hands the whole list to the login controller,
	 * replacing what it had. Entries missing name, text or target_url, or with any of them empty,
	 * are skipped. A malformed entry is logged and skipped without stopping the rest.
	 */
	protected void processBanners(JSONArray bannerObjs) {
		List<LoginController.Banner> banners = new ArrayList<LoginController.Banner>(bannerObjs.length());
		int n = bannerObjs.length();
		for (int i = 0; i < n; i++) {
			try {
				JSONObject bannerObj = (JSONObject)bannerObjs.get(i);
				LoginController.Banner b = new LoginController.Banner();
				// isNull is also true when the key is missing, so an absent field skips the banner
				// too.
				if (bannerObj.isNull("name") || bannerObj.isNull("text") || bannerObj.isNull("target_url")) {
					continue;
				}
				
				b.name = bannerObj.getString("name");
				b.text = bannerObj.getString("text");
				b.url = bannerObj.getString("target_url");
				if (b.text.isEmpty() || b.name.isEmpty() || b.url.isEmpty()) {
					continue;
				}

				// A null dismissible leaves the banner fixed. An integer 1 makes it dismissible
				// and other integers don't. Values getInt can't read fall to the catch below.
				try {
					if (bannerObj.isNull("dismissible")) {
						b.dismissible = false;
					} else if (!bannerObj.has("dismissible")) {
						b.dismissible = true;
					} else {
						b.dismissible = bannerObj.getInt("dismissible") == 1;
					}
				} catch (Exception e) {
					// make any banner with an invalid value for this field dismissible
					b.dismissible = true;
				}
				
				banners.add(b);
			} catch (JSONException je) {
				if (BCLog.on()) BCLog.d("banner exception: " + je.getMessage());
				continue; 
			} 
		}
		app.login().setBanners(banners);
	}
	
	protected void updateDiscoverCustomizations(JSONObject data) {
		app.discover().updateCustomizations(data);
	}
	
	/**
	 * Copies the fan profile from a sync response into settings, with missing fields falling back
	 * to defaults such as -1 for the fan ID and 0 followers. There are two exceptions. The email
	 * set is replaced only when a non-empty array arrives, and a lite sync never writes the image
	 * ID.
	 */
	protected void updateFanInfo(JSONObject fanData, boolean isLite) {
		String name = fanData.optString("name");
		
		app.settings().setIdentityName(name);
		app.settings().setIdentityUsername(fanData.optString("username",""));
		app.settings().setIdentityID(fanData.optLong("fan_id",-1));
		app.settings().setIdentityFollowerCount(fanData.optInt("followers", 0));
		app.settings().setIsPrivateFan(fanData.optBoolean("private", false));

        app.bands().setFollowingBandIds(fanData.optJSONArray("following_band_ids"));

		JSONArray emails = fanData.optJSONArray("paypal_emails");
		if (emails != null && emails.length() > 0) {
			Set<String> emailSet = new HashSet<String>(emails.length());
			int n = emails.length();
			for (int i = 0; i < n; i++) {
				String email = emails.optString(i, null);
				if (email != null) emailSet.add(email);
			}
			app.settings().setIdentityEmails(emailSet);
		}
		
		// Subscription data is stored only when the feature constant is on. An absent array counts
		// as 0 subscriptions.
		if (Constants.SUBSCRIPTIONS != false) {
            JSONArray subs = fanData.optJSONArray("subscriptions_info");
            app.subscriptions().storeSubscriptionInfo(subs);
            app.settings().setSubscriptionCount(subs != null ? subs.length() : 0L);

            // store the band service info sent with the fan data
            JSONObject rawBandServiceInfo = fanData.optJSONObject("band_service");
            if(rawBandServiceInfo != null)
	            app.subscriptions().storeBandServiceInfo(rawBandServiceInfo);
		}
		
		long imageID = fanData.optLong("image_id", -1);
        if (!isLite) {
            app.settings().setIdentityImageID(imageID);
        }
	}
	
	/**
	 * Replaces the stored wishlist with the IDs in the array. Null entries are dropped, and
	 * duplicates collapse in the set.
	 */
	protected void updateWishlist(JSONArray wishlist) {
		if (BCLog.on()) BCLog.i("fan wishlist: " + wishlist.toString());
		
		Set<String> wishlistSet = new HashSet<String>(wishlist.length());
		for (int i = 0; i < wishlist.length(); i++) {
			String wishlistItem = wishlist.optString(i, null);
			if (wishlistItem != null) wishlistSet.add(wishlistItem);
		}
		
		app.settings().setWishlist(wishlistSet);
		
	}
	
	/**
	 * Turns the extra deletion logging in CollectionDeleter on or off.
	 */
	static boolean LOG_DELETIONS = true;
	
	/**
	 * Applies server deletion records off the main thread. For each array it removes the matching
	 * collection rows, then the album and track rows they depend on, and finally purges their
	 * audio, art and band entries. Album and track rows are read for their band and art IDs before
	 * they are deleted, because those IDs come from the rows themselves. The event goes to the
	 * callback and the observers on the main thread.
	 */
	protected class CollectionDeleter extends AsyncTask<JSONArray, Void, SyncEvent> {
		
		SyncCollectionCallback callback;
		/**
		 * The sync time the request used. -1 marks a single-item update, which must not move the
		 * stored sync time.
		 */
		long lastSync;
		
		public CollectionDeleter(SyncCollectionCallback callback, long lastSync) {
			super();
			this.callback = callback;
			this.lastSync = lastSync;
		}
		
	    @Override
	    protected SyncEvent doInBackground(JSONArray... theResults) {	
			// If logged out, the task wipes the sync state and reports a failure without touching
			// the tables.
			if (!app.api().loggedIn()) {
				if (LOG_DELETIONS && BCLog.on()) BCLog.w("CollectionDeleter: bailing, not logged in");
				clear();
				return new SyncEvent(new RuntimeException("not logged in importing collection"));
			}
			long totalDeletedItems = 0l;
    	
			for (JSONArray results : theResults) {
		    	long maxSyncDate = 0l;
				List<Long> album_ids = new ArrayList<Long>(results.length());
				List<Long> track_ids = new ArrayList<Long>(results.length());
				// Only 'a' and 't' records with a nonzero ID count, and the others are skipped.
				// maxSyncDate tracks the newest removed_date among the records that count.
				for (int i = 0; i < results.length(); i++) {
					JSONObject item = results.optJSONObject(i);
					if (item == null) continue;
					String typeS = item.optString("talrevia_type");
					if (typeS == null || typeS.length() == 0) continue;
					char type = typeS.charAt(0);
					long id;
					if (type == 'a') {
						id = item.optLong("talrevia_id", 0);
						if (id == 0l) continue;
						album_ids.add(id);
					} else if (type == 't') {
						id = item.optLong("talrevia_id", 0);
						if (id == 0l) continue;
						track_ids.add(id);
					} else {
						continue;
					}
					long removedDate = item.optLong("removed_date");
					if (removedDate > maxSyncDate) maxSyncDate = removedDate;
				}	
				
				if (LOG_DELETIONS && BCLog.on()) BCLog.w("processing collection deletions; albums: " + Utils.join(album_ids, ",") + "; tracks: " + Utils.join(track_ids, ","));
				// An array with no usable records ends the whole task with a count of 0.
				if (album_ids.size() == 0 && track_ids.size() == 0) {
					if (LOG_DELETIONS && BCLog.on()) BCLog.d("no deletion items");
					return new SyncEvent(lastSync, false, 0, null, null, null, null, false);
				}

				Set<Long> artIDs = new HashSet<Long>(album_ids.size() + track_ids.size());
				Set<Long> bandIDs = new HashSet<Long>(album_ids.size() + track_ids.size());

				// The first transaction deletes only collection rows, and the counts it yields
				// decide whether any cleanup follows.
				SQLiteDatabase db = app.model().getWritableDatabase();	
				db.beginTransactionNonExclusive();
				try {
					if (album_ids.size() > 0) {
						String ids = Utils.join(album_ids, ",");
						int deleted_album_items = db.delete("collection_items", "talrevia_type = 'a' AND talrevia_id IN ( " + ids + " ) ", null);
						totalDeletedItems += deleted_album_items;
						if (LOG_DELETIONS && BCLog.on()) BCLog.d("deleted " + deleted_album_items + " album collection items");
					}
					if (track_ids.size() > 0) {
						String ids = Utils.join(track_ids, ",");
						int deleted_track_items = db.delete("collection_items", "talrevia_type = 't' AND talrevia_id IN ( " + ids + " ) ", null);
						totalDeletedItems += deleted_track_items;
						if (LOG_DELETIONS && BCLog.on()) BCLog.d("deleted " + deleted_track_items + " track collection items");
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				// When anything was removed, playback stops and the UI goes back to the landing
				// screen.
				if (totalDeletedItems > 0) {
					Player player = app.player();
					if (player != null) player.stop(true);
					// Only the track IDs named in the deletion records are purged here. The tracks
					// of deleted albums are added to track_ids later and purged after that lookup.
					app.audio().purgeTracks(new HashSet<Long>(track_ids));
					app.views().showLanding(app.getCurrentActivity());
				}

				// The second transaction handles catalog rows. Album lookups must run before the
				// album rows are deleted, and the track lookup must run after the album tracks are
				// added, so that band and art IDs are collected for every removed row.
				db = app.model().getWritableDatabase();	
				db.beginTransactionNonExclusive();
				try {
					
					if (album_ids.size() > 0) {
						String ids = Utils.join(album_ids, ",");
						
						// we'll need to use the album_id to find dependent band ids and art ids.
						String sql = "SELECT band_id, art_id FROM albums WHERE id IN ( " + ids + " ) ";
						if (LOG_DELETIONS && BCLog.on()) BCLog.d(sql);
						Cursor c = db.rawQuery(sql, null);
						try {
							while (c.moveToNext()) {
								int index = c.getColumnIndex("art_id");
								if (!c.isNull(index)) artIDs.add(c.getLong(index));
								index = c.getColumnIndex("band_id");
								if (!c.isNull(index)) bandIDs.add(c.getLong(index));
							}
						} finally {
							c.close();
						}

						// add the tracks of the deleted albums to the track ids
						if (LOG_DELETIONS && BCLog.on()) BCLog.d("track ids before album track lookup: " + Utils.join(track_ids, ","));
						// Example: deleting album 7, which has tracks 70 and 71, alongside a
						// record for track 90 turns track_ids [90] into [90, 70, 71]. indexOf
						// keeps IDs already listed from being added twice.
						sql = "SELECT id FROM tracks WHERE album_id IN ( " + ids + " ) ";
						if (LOG_DELETIONS && BCLog.on()) BCLog.d(sql);
						c = db.rawQuery(sql, null);
						try {
							while (c.moveToNext()) {
								int index = c.getColumnIndex("id");
								if (c.isNull(index)) continue;
								long id = c.getLong(index);
								int found = track_ids.indexOf(id);
								if (found == -1) track_ids.add(id);
							}
						} finally {
							c.close();
						}

						if (LOG_DELETIONS && BCLog.on()) BCLog.d("track ids after album track lookup: " + Utils.join(track_ids, ","));
						int deleted_albums = db.delete("albums", "id IN ( " + ids + " ) ", null);
						if (LOG_DELETIONS && BCLog.on()) BCLog.d("deleted " + deleted_albums + " album rows");
					}
					
					if (track_ids.size() > 0) {
						// need to fetch band ids and art ids so we can purge those from their upstream caches.
						String ids = Utils.join(track_ids, ",");
						
						String sql = "SELECT band_id, art_id FROM tracks WHERE id IN ( " + ids + " ) ";
						if (LOG_DELETIONS && BCLog.on()) BCLog.d(sql);
						Cursor c = db.rawQuery(sql, null);
						try {
							while (c.moveToNext()) {
								int index = c.getColumnIndex("art_id");
								if (!c.isNull(index)) artIDs.add(c.getLong(index));
								index = c.getColumnIndex("band_id");
								if (!c.isNull(index)) bandIDs.add(c.getLong(index));
							}
						} finally {
							c.close();
						}
				
						int deleted_tracks = db.delete("tracks", "id IN ( " + ids + " ) ", null);
						
						if (LOG_DELETIONS && BCLog.on()) BCLog.d("deleted " + deleted_tracks + " track rows");
					}
		
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				// This second purge also covers the tracks found through deleted albums.
				if (totalDeletedItems > 0) app.audio().purgeTracks(new HashSet<Long>(track_ids));
				if (!artIDs.isEmpty()) {
					ImageCache.getImageCachePromise("collection_art").done(new Promise.DoneListener<ImageCache>() {
						@Override
						public void onPromiseDone(ImageCache data) {
							data.remove(artIDs);
						}
					});
				}
				// Bands referenced by the removed rows are dropped from the band controller.
				if (!bandIDs.isEmpty()) app.bands().remove(bandIDs);
		    	
		    	long now = System.currentTimeMillis() / 1000;
		    	// setSyncTime never moves a nonzero time backwards. If maxSyncDate is 0, because
		    	// no record had removed_date, the stored time is reset instead, since setSyncTime
		    	// treats 0 as a reset.
		    	if (lastSync != -1) { // don't advance sync time for single-item updates
		    		setSyncTime(maxSyncDate);
		    	}
			}
			// A count of 0 signals success after deletions. When nothing was deleted, the event
			// has count -1 and a null error.
			return totalDeletedItems > 0 ? new SyncEvent(0,false,0,null,null,null,null,false) : new SyncEvent(null);
	    }
	    
	    @Override
	    protected void onPostExecute(SyncEvent event) {
	    	if (callback != null) callback.onSync(event);
	    	observable.notifyObservers(event);
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	SyncEvent event = new SyncEvent(null);
	    	if (callback != null) callback.onSync(event);
	    	observable.notifyObservers(event);
	    }
	    
	}
	
	/**
	 * Writes a collection, wishlist or single-item response into the tables off the main thread.
	 * It then reports which items are new, updated or released compared with the map from before
	 * the import. A lastSync of -1 marks a single-item update, and requestTalreviaType 'x' means
	 * no single item was requested. The event goes to the callback and the observers on the main
	 * thread.
	 */
	protected class CollectionImporter extends AsyncTask<JSONObject, Void, SyncEvent> {
		
		SyncCollectionCallback callback;
		long lastSync;
		boolean lite;
		char requestTalreviaType;
		long requestTalreviaID;
        /**
         * Set only by the six-argument constructor. It is written back over the imported row's why
         * after the import.
         */
        private String oldWhy;
        private final boolean forWishlist;
		
		public CollectionImporter(SyncCollectionCallback callback, long lastSync, boolean lite) {
			super();
			this.callback = callback;
			this.lastSync = lastSync;
			this.lite = lite;
			this.requestTalreviaType = 'x';
			this.requestTalreviaID = -1;
            this.forWishlist = false;
		}

        public CollectionImporter(SyncCollectionCallback callback, long lastSync, boolean lite, boolean forWishlist) {
            super();
            this.callback = callback;
            this.lastSync = lastSync;
            this.lite = lite;
            this.requestTalreviaType = 'x';
            this.requestTalreviaID = -1;
            this.forWishlist = forWishlist;
        }
		
		public CollectionImporter(SyncCollectionCallback callback, long lastSync, boolean lite, char type, long id) {
			super();
			this.callback = callback;
			this.lastSync = lastSync;
			this.lite = lite;
			this.requestTalreviaType = type;
			this.requestTalreviaID = id;
            this.forWishlist = false;
		}

        public CollectionImporter(SyncCollectionCallback callback, int lastSync, boolean lite, char type, long id, String why) {
            super();
            this.callback = callback;
            this.lastSync = lastSync;
            this.lite = lite;
            this.requestTalreviaType = type;
            this.requestTalreviaID = id;
            this.oldWhy = why;
            this.forWishlist = false;
        }
		
	    @Override
	    protected SyncEvent doInBackground(JSONObject... theResults) {	
	    	// Snapshot taken before any write; building it may read the tables here. It is the
	    	// baseline for the preorder check and for the final diff.
	    	Map<String, CollectionEntry> beforeItems = getCollectionMap();
			if (!app.api().loggedIn()) {
				if (BCLog.on()) BCLog.w("CollectionImporter: bailing, not logged in");
				clear();
				return new SyncEvent(new RuntimeException("not logged in importing collection"));
			}
			JSONArray collection = null;
	    	try {
				for (JSONObject results : theResults) {
					collection = results.optJSONArray("collection");
					// An empty or missing collection array ends the task with count 0 and no
					// lists, and nothing is written.
					if (collection == null || collection.length() == 0) {
						if (BCLog.on()) BCLog.d("no collection items");
						return new SyncEvent(lastSync, lite, 0, null, null, null, null, forWishlist);
					}
					long maxPurchaseDate = 0;
					long now = System.currentTimeMillis() / 1000;
					// Each item is stamped with the local time in seconds as sync_date, and the
					// newest purchase_date becomes the candidate sync time.
					for (int i = 0; i < collection.length(); i++) {
						JSONObject o = collection.getJSONObject(i);
						o.put("sync_date", now);
						long purchaseDate = o.optLong("purchase_date", 0);
						if (purchaseDate > maxPurchaseDate) maxPurchaseDate = purchaseDate;
					}
					
					JSONArray tracks = results.optJSONArray("tracks");
					JSONArray albums = results.optJSONArray("albums");

					// A stats row with play count 0 is built for each track and album in the
					// response. These rows are inserted with false as the last argument, unlike
					// the other inserts.
					JSONArray tralbums = new JSONArray();
					if (tracks != null ) {
						int n = tracks.length();
						for (int i = 0; i < n; i++) {
							JSONObject item = tracks.getJSONObject(i);
							JSONObject trItem = new JSONObject();
							trItem.put("talrevia_type", "t");
							trItem.put("talrevia_id", item.getLong("id"));
							trItem.put("play_count", 0);
							tralbums.put(trItem); 
						}
					}
					if (albums != null ) {
						int n = albums.length();
						for (int i = 0; i < n; i++) {
							JSONObject item = albums.getJSONObject(i);
							JSONObject trItem = new JSONObject();
							trItem.put("talrevia_type", "a");
							long id = item.getLong("id");
							trItem.put("talrevia_id", id);
							trItem.put("play_count", 0);
							tralbums.put(trItem); 
							
							// a preorder album released since the last sync gets its purchase date
							// bumped to now, so it sorts as a new item
							String key = "a" + id;
							// Example: album 42 was a preorder in the snapshot and arrives with
							// is_preorder false, so its collection item's purchase_date becomes
							// now and it sorts among the newest under DATE_ADDED.
							CollectionEntry beforeItem = beforeItems.get(key); 
							if (beforeItem != null && beforeItem.isPreorder) {
								boolean stillPreorder = item.getBoolean("is_preorder");
								if (!stillPreorder) { // released since last sync
									if (BCLog.on()) BCLog.d("Seeking to bump purchase date " + now + " of released preorder album " + id);
									for (int j = 0; j < collection.length(); j++) {
										JSONObject cItem = collection.getJSONObject(j);
										if (cItem.optString("talrevia_type","x").equals("a") &&
												cItem.optLong("talrevia_id",-1) == id) {
											if (BCLog.on()) BCLog.d("Bumping purchase date " + now + " of released preorder album " + id);
											cItem.put("purchase_date", now);
											break;
										}
									}
								}
							}
						}
					}
					
					SQLiteDatabase db = app.model().getWritableDatabase();
					db.beginTransactionNonExclusive();
					// If logged out once the transaction has begun, the transaction ends without
					// being marked successful, so nothing is committed, and the sync state is
					// cleared.
					if (!app.api().loggedIn()) {
						if (BCLog.on()) BCLog.w("CollectionImporter: bailing, not logged in");
						db.endTransaction();
						clear();
						return new SyncEvent(new RuntimeException("not logged in importing collection"));
					}
					try {

                        if (forWishlist) {
                            // drop the entries without a purchase date; they're replaced by the imported ones
                            db.execSQL("DELETE FROM collection_items WHERE purchase_date IS NULL OR purchase_date = 0");
                        }

						Band.SCHEMA.insertFromJSON(db, results.getJSONArray("bands"), true);
						BandSite.SCHEMA.insertFromJSON(db, results.optJSONArray("band_sites"), true);
                        if (!forWishlist) Album.wipeoutTracks(db, albums);
						Track.SCHEMA.insertFromJSON(db, tracks, true);
						Album.SCHEMA.insertFromJSON(db, albums, true);
						TalreviaStats.SCHEMA.insertFromJSON(db, tralbums, false);
						CollectionItem.SCHEMA.insertFromJSON(db, collection, true);
                        // A single-item update created with a why value restores that why after
                        // the import has rewritten the collection row.
                        if (requestTalreviaType != 'x' && oldWhy != null) {
                            ContentValues values = new ContentValues();
                            values.put("why", oldWhy);
                            db.update("collection_items", values, "talrevia_id = " + requestTalreviaID + " AND talrevia_type = '" + requestTalreviaType + "'", null);
                        }
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					// If logged out by the time the write finished, the sync state and the whole
					// model are cleared, which discards what was just written.
					if (!app.api().loggedIn()) {
						if (BCLog.on()) BCLog.w("CollectionImporter: bailing, not logged in");
						clear();
						app.model().clear(true);
						return new SyncEvent(new RuntimeException("not logged in importing collection"));
					}
					// A lite or wishlist import records the lite time. Only a full import that
					// isn't a single-item update advances the sync time, to the newest purchase
					// date in the response. Example: purchase dates 900 and 1200 with 1000 stored
					// give a stored 1200.
					if (lite) {
						setLiteSync(now);
					}
					if (!lite && lastSync != -1) { // don't advance sync time for single-item updates
						setSyncTime(maxPurchaseDate);
					}
					// Each import resets the supporter sync time and restarts the deets sync, so
					// deets are fetched from the start.
					syncSupporterDeets(true);
				}
			} catch (JSONException e) {
		    	if (BCLog.on()) BCLog.e("syncCollection failed, JSON exception:", e);
		    	return new SyncEvent(e);
			} 

			// compare the rebuilt collection with the one before the import
			Map<String, CollectionEntry> afterItems = resetCollectionMap(true);
			List<String> newItems = new ArrayList<String>();
			List<String> updatedItems = new ArrayList<String>();
			List<String> releasedItems = new ArrayList<String>();
			
			int n = collection.length();
				for (int i = 0; i < n; i++) {
				JSONObject cItem = collection.optJSONObject(i);
				if (cItem == null) continue;
				String key = cItem.optString("talrevia_type", "x");
				if (key.equals("x")) continue;
				long id = cItem.optLong("talrevia_id", -1);
				if (id == -1) continue;
				key += id;
				CollectionEntry beforeItem = beforeItems.get(key);
				CollectionEntry afterItem = afterItems.get(key);
				if (afterItem == null) continue; // item isn't in the collection after the import
				if (beforeItem != null) {
					updatedItems.add(key);
					if (beforeItem.isPreorder && !afterItem.isPreorder) { 
						releasedItems.add(key);
					}
				} else {
					newItems.add(key);
				}
			}

			if (BCLog.on()) BCLog.d("sync: new items: " + Utils.join(newItems, ","));
			if (BCLog.on()) BCLog.d("sync: updated items: " + Utils.join(updatedItems, ","));
			if (BCLog.on()) BCLog.d("sync: released items: " + Utils.join(releasedItems, ","));
			
			OwnedTalreviaDeets requestItem = null;
			// Only single-item updates carry the item's deets back. The fallback object is created
			// when the item isn't found after the import.
			if (requestTalreviaType != 'x') {
				requestItem = app.model().collectionTalreviaDeets(requestTalreviaType, requestTalreviaID);
				if (requestItem == null) requestItem = new OwnedTalreviaDeets(requestTalreviaType, requestTalreviaID, true);
			}
			
			return new SyncEvent(lastSync, lite, collection.length(), newItems, updatedItems, releasedItems, requestItem, forWishlist);
	    	
	    }
	    
	    @Override
	    protected void onPostExecute(SyncEvent event) {
	    	if (callback != null) callback.onSync(event);
	    	observable.notifyObservers(event);
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	SyncEvent event = new SyncEvent(null);
	    	if (callback != null) callback.onSync(event);
	    	observable.notifyObservers(event);
	    }
	    
	}
	
	/**
	 * Receives the SyncEvent of a sync step on the main thread. When a response holds deletions,
	 * it is called twice per sync: once by the deleter and once by the importer.
	 */
	public interface SyncCollectionCallback {
		public void onSync(SyncEvent event);
	}
	
	/**
	 * Makes the collection request and wires the response into the deleter and the importer. With
	 * a stored sync time and known open preorders, it uses the request variant that names those
	 * album IDs; otherwise it asks by sync time and lite flag. Failures are retried with the same
	 * handler while retries are left, and reported only after that.
	 */
	protected void syncCollection(boolean lite, SyncCollectionCallback callback) {
		if (! app.api().loggedIn() && BCLog.on()) BCLog.w("Sync command: not logged in!!");
		long lastSync = lastSyncTime();
		List<Long> preorders;
		// Preorder IDs come from the last getCollection call and are ignored on a first sync.
		if (lastSync > 0)
			preorders = openPreorderIDs();
		else
			preorders = null;
		
		// The app's version code goes with the request; it is -1 when the package lookup fails.
		int version = -1;
	    try {
	        PackageInfo pinfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
	        version = pinfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    final int finalVersion = version;
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject results) { 
	    		// A response that arrives after logout is ignored.
	    		if (! app.api().loggedIn() ) {
	    			if (BCLog.on()) BCLog.w("Sync command: not logged in after collectionInfo");
	    		} else {
	    		
	        	JSONObject fanInfo = results.optJSONObject("fan_info");
	        	if (fanInfo != null) updateFanInfo(fanInfo, lite);

				JSONArray banners = results.optJSONArray("banners");
				if (banners != null) processBanners(banners);
				
				JSONArray wishlist = results.optJSONArray("wishlist");
				if (wishlist != null) updateWishlist(wishlist);

		    	// Deletions run in their own task, started before the import, and both tasks use
		    	// the same callback.
		    	JSONArray deletions = results.optJSONArray("deletions");
		    	if (deletions != null && deletions.length() > 0) {
		    		new CollectionDeleter(callback, lastSync).execute(deletions);
		    	}
		    	
		    	JSONObject discoverCustomizations = results.optJSONObject("discover_customizations");
		    	if (discoverCustomizations != null) updateDiscoverCustomizations(discoverCustomizations); 
		    			    	
		    	if (!results.isNull("image_siteroot")) {
		    		String imageSite = results.optString("image_siteroot");
		    		if (!imageSite.isEmpty()) {
		    			ImageCache.setBaseImageURL(imageSite);
		    		}
		    	}
		        	    	
		    	// A successful response restores the shared retry budget for the next failure.
		    	syncRetriesLeft = COLLECTION_SYNC_RETRIES;
		    	
		    	new CollectionImporter(callback, lastSync, lite).execute(results);
	    		}
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject results) {
		    	if (BCLog.on()) BCLog.e("syncCollection failed: " + error );
		    	// Allows three retries after the first attempt, four requests in all, each re-sent
		    	// with this same handler. The counter is a field shared by every sync, and it is
		    	// reset once the retries run out.
		    	if (syncRetriesLeft > 0) {
                    --syncRetriesLeft;
                    if (BCLog.on()) BCLog.d("syncCollection retrying, " + syncRetriesLeft + " retries left");
                    if (preorders != null && preorders.size() > 0)
                        app.api().collectionInfo(lastSync, finalVersion, 'a', preorders, this);
                    else
                        app.api().collectionInfo(lastSync, lite, finalVersion, this);
                } else {
                    syncRetriesLeft = COLLECTION_SYNC_RETRIES; // reset for the next sync
                    SyncEvent event = new SyncEvent(error);
                    if (callback != null) callback.onSync(event);
                    observable.notifyObservers(event);
                }
		    }

		    @Override 
		    public void onFailure(int statusCode, Header[] headers, String body, Throwable throwable) {
				if (throwable instanceof API.NoNetworkException) {
		    		if (BCLog.on()) BCLog.d("syncCollection failed due to network problems");
				} else {
		    		if (BCLog.on()) BCLog.d("syncCollection failed, no json " + throwable.toString() + "; body:'" + body + "'");
				}
                if(syncRetriesLeft > 0) {
                    --syncRetriesLeft;
                    if(BCLog.on()) BCLog.d("syncCollection retrying, " + syncRetriesLeft + " retries left");
                    if (preorders != null && preorders.size() > 0)
                        app.api().collectionInfo(lastSync, finalVersion, 'a', preorders, this);
                    else
                        app.api().collectionInfo(lastSync, lite, finalVersion, this);
                } else {
                    syncRetriesLeft = COLLECTION_SYNC_RETRIES; // reset for the next sync
                    SyncEvent event = new SyncEvent(throwable);
                    if (callback != null) callback.onSync(event);
                    observable.notifyObservers(event);
                }
		        
		    }
		};
		
		if (preorders != null && preorders.size() > 0)
			app.api().collectionInfo(lastSync, version, 'a', preorders, handler);
		else
			app.api().collectionInfo(lastSync, lite, version, handler);
	}
	
	/**
	 * Fetches the wishlist and imports it as a lite wishlist import. The request always asks from
	 * time 0 and has no retries, so a failure is reported on the first error.
	 */
	protected void syncWishlist(SyncCollectionCallback callback) {
		if (! app.api().loggedIn() && BCLog.on()) BCLog.w("Sync wishlist command: not logged in!!");
		long lastSync = lastSyncTime();
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject results) {
                if (! app.api().loggedIn() ) {
                    if (BCLog.on()) BCLog.w("Sync wishlist command: not logged in after wishlistInfo");
                } else {

                    if (!results.isNull("image_siteroot")) {
                        String imageSite = results.optString("image_siteroot");
                        if (!imageSite.isEmpty()) {
                            ImageCache.setBaseImageURL(imageSite);
                        }
                    }

                    JSONArray wishlist = results.optJSONArray("wishlist");
                    if (wishlist != null) updateWishlist(wishlist);

                    new CollectionImporter(callback, lastSync, true, true).execute(results);
                }
            }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject results) {
                if (BCLog.on()) BCLog.e("syncWishlist failed: " + error );
                SyncEvent event = new SyncEvent(error);
                callback.onSync(event);
                observable.notifyObservers(event);
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, String body, Throwable throwable) {
                if (throwable instanceof API.NoNetworkException) {
                    if (BCLog.on()) BCLog.d("syncWishlist failed due to network problems");
                } else {
                    if (BCLog.on()) BCLog.d("syncWishlist failed, no json " + throwable.toString() + "; body:'" + body + "'");
                }
                SyncEvent event = new SyncEvent(throwable);
                if (callback != null) callback.onSync(event);
		    }
		};
				
		app.api().wishlistInfo(0, handler);
	}

	
	/**
	 * Decides whether one owned item needs a refresh and starts it if so. Before a synced
	 * collection exists, or for an item with no tracks, the update is forced. An item whose tracks
	 * are all cached is left alone. Otherwise it is refreshed when its sync date is more than
	 * AUDIO_SYNC_TIME old or when forced. Example: now 100,000 s and syncDate 88,000 s is older
	 * than 100,000 - 10,800 = 89,200, so it updates. Returns whether an update was started.
	 */
	public boolean maybeUpdateCollectionItem(OwnedTalreviaDeets deets, boolean forceIt, final SyncCollectionCallback callback) {
		boolean allCached = true;
		if (haveSyncedCollection() && deets.tracks.size() > 0) {
			for (AlbumTrack trk : deets.tracks) {
				if (!trk.cached) {
					allCached = false;
					break;
				}
			}
		} else {
			allCached = false;
			forceIt = true;
		}
		if (allCached) {
			if (BCLog.on()) BCLog.d("maybeUpdateCollectionItem: no update, " + Character.toString(deets.talreviaType) + deets.talreviaID + " all cached");
			return false;			
		} else if (deets.syncDate < (System.currentTimeMillis() / 1000) - AUDIO_SYNC_TIME) {
			if (BCLog.on()) BCLog.d("maybeUpdateCollectionItem: updating " + Character.toString(deets.talreviaType) + deets.talreviaID);
			updateCollectionItem(deets.talreviaType, deets.talreviaID, callback);
			return true;
		} else if (forceIt) {
			if (BCLog.on()) BCLog.d("maybeUpdateCollectionItem: forced update for " + Character.toString(deets.talreviaType) + deets.talreviaID );
			updateCollectionItem(deets.talreviaType, deets.talreviaID, callback);
			return true;
		} else {
			if (BCLog.on()) BCLog.d("maybeUpdateCollectionItem: no update, " + Character.toString(deets.talreviaType) + deets.talreviaID + " still fresh");
			return false;
		}
	}
	
	/**
	 * Number of retries allowed after a failed collection request before the failure is reported.
	 */
	private static final int COLLECTION_SYNC_RETRIES = 3;
	/**
	 * Shared by every collection sync in flight rather than kept per request.
	 */
	private int syncRetriesLeft = COLLECTION_SYNC_RETRIES;
	/**
	 * Fetches one item and imports it with lastSync -1, so the stored sync time stays put and the
	 * event carries the item's deets. While logged out, only a warning is logged and no event is
	 * produced.
	 */
	public void updateCollectionItem(final char talreviaType, final long talreviaID, final SyncCollectionCallback callback) {
        BCLog2.d("entered with talreviaType:", talreviaType, "talreviaId:", talreviaID, "callback:", callback);
		if (! app.api().loggedIn()) {
    		BCLog2.w("not logged in!!");
		} else {
			
			app.api().collectionInfo(talreviaType, talreviaID, new JsonHttpResponseHandler() {
	    	    @Override
	    	    public void onSuccess(int statusCode, Header[] headers, JSONObject results) {
	    	    	if (! app.api().loggedIn() ) {
		    			SyncEvent err = new SyncEvent(new RuntimeException("Not logged in after collectionInfo"));
		    	    	callback.onSync(err);
		    	    	observable.notifyObservers(err);
	    	    	} else {
                        BCLog2.d("success:", talreviaType, talreviaID);
	    	    		new CollectionImporter(callback, -1L, false, talreviaType, talreviaID).execute(results);
	    	    	}
	    	    }
	    	    
	    	    @Override
	    	    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject results) {
                    BCLog2.e(error, "update failed");
                    SyncEvent event = new SyncEvent(error);
	    	    	if (callback != null) callback.onSync(event);
	    	    	observable.notifyObservers(event);
	    	    }

	    	    @Override 
	    	    public void onFailure(int statusCode, Header[] headers, String body, Throwable throwable) {
					if (throwable instanceof API.NoNetworkException) {
                        BCLog2.e("failed to update item: no network");
					} else {
                        BCLog2.e(throwable, "no json; body:", "'", body, "'");
					}
	    	        SyncEvent event = new SyncEvent(throwable);
	    	        if (callback != null) callback.onSync(event);
	    	    }
	    	});
		}
	}
	
	/**
	 * Seconds of the newest purchase date imported by a full sync; 0 means no full sync has
	 * happened.
	 */
	private long lastSyncTime() {
		return prefs.getLong("last_sync_time", 0);
	}

    private long supporterSyncTime() {
        return prefs.getLong("last_supporter_sync_time", 0);
    }
	
	/**
	 * 0 resets the stored time. Any other value is raised to the stored one, so the time never
	 * moves back. Example: with 1000 stored, time 900 keeps 1000 and time 1200 stores 1200.
	 */
	private void setSyncTime(long time) {
		if (BCLog.on()) BCLog.i("CollectionController: setting list sync time " + time);
		if (time != 0) {
			// Make sure the sync time can't move backwards.
			time = Math.max(time, lastSyncTime());
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("last_sync_time", time);
		editor.commit();
	}

    /**
     * Unlike setSyncTime, this can move backwards; syncSupporterDeets(true) relies on it to write
     * 0.
     */
    private void setSupporterSyncTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_supporter_sync_time", time);
        editor.commit();
    }

	/**
	 * Local seconds when a lite import last finished. 0 means none yet, which makes the next
	 * public sync lite.
	 */
	private long liteSyncTime() {
		return prefs.getLong("lite_sync_time", 0);
	}

	
	private void setLiteSync(long time) {
		if (BCLog.on()) BCLog.i("CollectionController: setting list sync time " + time);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lite_sync_time", time);
		editor.commit();
	}
	
	/**
	 * Stored in milliseconds, unlike the other stored times, to match System.currentTimeMillis in
	 * the delay check.
	 */
	private long lastUpdateTime() {
		return prefs.getLong("collection_update_time", 0);
	}

	private static final long MIN_UPDATE_DELAY = 60*1000; // don't do another collection sync for a minute. 
	private void setUpdateTime() {
		setUpdateTime(System.currentTimeMillis());
	}
	
	private void setUpdateTime(long time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("collection_update_time", time);
		editor.commit();
	}
	

	
	// column name for the current sort preference
	public String sortPrefSym() {
		// ALPHABETICAL and DATE_MODIFIED fall to the default and give purchase_date.
		switch (sortPref()) {
		case DATE_PLAYED:
			return "last_play_date";
		case MOST_PLAYED:
			return "play_count";
		default:
			return "purchase_date";
		}
	}

    /**
     * Reads the stored ordinal. Only values 1 to 4 map directly; 0, which is DATE_ADDED, and
     * anything out of range give DATE_ADDED. Example: 4 gives ALPHABETICAL, and 7 gives
     * DATE_ADDED.
     */
    public CollectionSort sortPref() {
		CollectionSort[] values = CollectionSort.values();
		int pref = prefs.getInt("collection_activity.sort", CollectionSort.DATE_ADDED.ordinal());
		if (pref > 0 && pref < values.length) return values[pref];
		return CollectionSort.DATE_ADDED;
    }
    
    public void setSortPref(CollectionSort pref) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("collection_activity.sort", pref.ordinal());
        editor.commit();        
    }
	
	public boolean isSyncing() { return updatingCollection; }
	
	public boolean haveSyncedCollection() {
    	return lastSyncTime() != 0;
    }
	
	public boolean haveLiteCollection() {
    	return liteSyncTime() != 0;
	}
	
	/**
	 * True between the first lite import and the first full sync. Top-level album entries loaded
	 * during that time never count as cached.
	 */
	public boolean isLiteCollection() {
		return haveLiteCollection() && !haveSyncedCollection();
	}
	
	/**
	 * Returns keys like a42 or t7 for every purchased item. They are read straight from the table
	 * without joins, so items the collection query would drop for a missing band row are still
	 * included.
	 */
	public List<String> getAllIdentifiers() {
		List<String> itemIDs = new ArrayList<String>();
		SQLiteDatabase db = app.model().getReadableDatabase();
		String sql = "SELECT collection_items.talrevia_type AS talreviaType, collection_items.talrevia_id AS talreviaID FROM collection_items WHERE purchase_date != 0 AND purchase_date IS NOT NULL";
		Cursor c = db.rawQuery(sql, null);
		try {
			while (c.moveToNext()) {
				char talreviaType = c.getString(c.getColumnIndex("talreviaType")).charAt(0);
				long talreviaID = c.getLong(c.getColumnIndex("talreviaID"));
				itemIDs.add(Character.toString(talreviaType) + talreviaID);
			}
		} finally {
			c.close();
		}
		return itemIDs;
	}
	
	
    /**
     * Reads purchased items in the given order, optionally only those bought after sinceTime. A
     * title falls back from track to album. An artist falls back from track, to the track's album,
     * to the album, to the band name. Art prefers the track's album, then the track, then the
     * album. Play stats take the larger of the item's own and, for a track, its album's: own count
     * 2 and album 5 give 5. The inner join on bands drops items whose band row is missing. Every
     * call replaces preorderIDsCache with the preorders among the returned rows.
     */
    public List<CollectionEntry> getCollection(final long sinceTime, final CollectionSort sortOrder) {

		SQLiteDatabase db = app.model().getReadableDatabase();
		
		String whereClause = "WHERE purchase_date IS NOT NULL AND purchase_date != 0";
		whereClause += sinceTime > 0 ? " AND purchase_date > " + sinceTime : "";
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
		case DATE_ADDED:
		default:
			orderClause = "ORDER BY purchase_date DESC, artist ASC, TITLE ASC";
			break;
		}

		String sql = 
		"SELECT\n" +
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
		"LEFT JOIN (" + 
		"   SELECT album_id, COUNT(*) - COUNT(audio_cache_date) AS uncached_album_tracks " + 
		"   FROM tracks t1 LEFT JOIN talrevia_stats ts1 ON (t1.id=ts1.talrevia_id AND ts1.talrevia_type = 't')" + 
		"   GROUP BY album_id) album_cache_stats" + 
		"   ON (c.talrevia_type = 'a' AND c.talrevia_id = album_cache_stats.album_id)\n" +
		"JOIN bands AS b ON b.id IN (t.band_id, a.band_id)\n"  +
		whereClause + "\n" +
		orderClause;
		
		Cursor c = db.rawQuery(sql, null);
		List<CollectionEntry> itemList;
		try {
			itemList = new ArrayList<CollectionEntry>(c.getCount());
			List<Long> preorders = new ArrayList<Long>();
			while (c.moveToNext()) {
				CollectionEntry item = new CollectionEntry(c, isLiteCollection());
				itemList.add(item);
				if (item.isPreorder) preorders.add(item.talreviaID);
			}
			preorderIDsCache  = preorders;
		} finally {
			c.close();
		}
		return itemList;
	}
	
	/**
	 * Attaches track entries to purchased album entries whose tracks are still null, using one
	 * query for all of them, ordered by track number. Other items, and albums already filled, are
	 * left untouched, and no query runs when there is no such album. Track rows carry album_track,
	 * so their entries take the album ID from trackAlbumID and are matched back through it.
	 */
	public void fillOutTracks(List<? extends ISearchableCollectionItem> collection) {
		List<Long> albumIDs = new ArrayList<Long>(collection.size());
		Map<Long, CollectionEntry> albumHash = new HashMap<Long, CollectionController.CollectionEntry>(collection.size());

		for (ISearchableCollectionItem e : collection) {
			if (!(e instanceof CollectionEntry)) continue;
			CollectionEntry ce = (CollectionEntry) e;
			if (ce.talreviaType == 'a' && ce.tracks == null && ce.purchaseDate > 0) {
				albumIDs.add(ce.talreviaID);
				albumHash.put(ce.talreviaID, ce);
			}
		}
		if (albumIDs.size() == 0) return;
		
		SQLiteDatabase db = app.model().getReadableDatabase();
		String sql = 
		"SELECT\n" +
		"   1 AS album_track, \n" +		
		"   't' AS talreviaType,\n" +
		"   t.id AS talreviaID,\n" +
		"   c.purchase_date AS purchase_date,\n" +
		"   c.mod_date AS mod_date,\n" +
		"   c.gift_sender_name,\n" +
		"   ta.id AS trackAlbumID,\n" +
		"   t.title AS title,\n" +
		"   COALESCE(t.artist, ta.artist, b.name) AS artist,\n" +
		"   COALESCE(cs.play_count,0) AS play_count,\n" +
		"   COALESCE(cs.last_play_date, 0) AS last_play_date,\n" +
		"   cs.audio_cache_date AS track_cache_date,\n" +
		"   COALESCE(ta.art_id, t.art_id) AS art_id\n" +
		"FROM collection_items AS c\n" +
		"JOIN albums AS ta ON c.talrevia_type = 'a' AND ta.id = c.talrevia_id\n" +
		"JOIN tracks AS t ON t.album_id = ta.id\n" +
		"LEFT JOIN talrevia_stats AS cs ON c.talrevia_type = cs.talrevia_type AND c.talrevia_id = cs.talrevia_id\n" +
		"JOIN bands AS b ON b.id = ta.band_id\n" + 
		"WHERE ta.id IN ( " + Utils.join(albumIDs, ",") + " ) \n" +
		"ORDER BY t.track_number";
		
		Cursor c = db.rawQuery(sql, null);
		try {
			while (c.moveToNext()) {
				CollectionEntry trk = new CollectionEntry(c, isLiteCollection());
				CollectionEntry album = albumHash.get(trk.albumID);
				if (album != null) {
					if (album.tracks == null) album.tracks = new ArrayList<CollectionController.CollectionEntry>();
					album.tracks.add(trk);
				}
		
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Starts a CollectionTask and returns it so the caller can cancel it. Passing null loads the
	 * whole collection.
	 */
	public AsyncTask getCollectionAsync(List<CollectionEntry> collection, boolean getDetails, CollectionReadyCallback callback) {
		CollectionTask task = new CollectionTask(collection, getDetails, callback);
		task.execute();
		return task;
	}


	/**
	 * Gives access to the API, the database model, the settings and the other controllers this
	 * class uses.
	 */
	PlayerApplication app;
	
	/**
	 * A cached view keyed by tag; null means it is rebuilt on next use.
	 */
	protected Map<String,CollectionEntry> collectionMap;
	/**
	 * Album IDs of open preorders from the latest getCollection call.
	 */
	protected List<Long> preorderIDsCache;
	/**
	 * Becomes true after the first art pass, which scans the whole collection.
	 */
	protected boolean weCheckedForOldArt = false;
	private final SharedPreferences prefs; 
	
	/**
	 * Changes the hidden flag locally first, then tells the server. The outcome is only logged, so
	 * a failed request leaves the local change in place. The collection map is not rebuilt, and
	 * its current size is sent as the index.
	 */
	public void setItemHidden(final char talreviaType, long talreviaID, boolean hidden) {
        SQLiteDatabase db = app.model().getWritableDatabase();
		db.execSQL( "UPDATE collection_items SET hidden = " + (hidden?"1":"0") + " WHERE talrevia_type = '" + talreviaType + "' AND talrevia_id = " + talreviaID);
		long index = getCollectionMap().size();
		app.api().collectionUpdate(talreviaType, talreviaID, hidden, index, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject results) {
	    		if (BCLog.on()) BCLog.d("setItemHidden failed: " + results.toString());
			}
			@Override
			public void onSuccess(int response, Header[] headers, JSONObject results) {}
			@Override 
			public void onFailure(int statusCode, Header[] headers, String body, Throwable throwable) {
	    		if (BCLog.on()) BCLog.d("setItemHidden failed: " + throwable.toString());
			}
		});
	}


}
