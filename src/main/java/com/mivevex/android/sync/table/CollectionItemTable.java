/*
 * Manages the collection_items table: its schema, its step-by-step column additions, and
 * replace-on-conflict writes of CollectionItem data stamped with the sync time. Upgrading to
 * version 8 also registers an observer that starts a full collection sync when a
 * ControllersReadyEvent arrives. SupportedByDeets is a separate value type that moves supporter
 * details between JSON and maps.
 */
package com.mivevex.android.sync.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.android.model.ModelItem;
import com.mivevex.tellato.model.Schema;
import com.mivevex.tellato.collection.data.CollectionItem;
import api.Controllers;
import app.collection.state.CollectionSyncController;
import com.mivevex.generated.ControllersReadyEvent;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionItemTable extends ModelItem {

	/**
	 * Keyed on talrevia_id and talrevia_type, so an album and a track may share an id.
	 */
	public static final Schema SCHEMA = new Schema(8, "collection_items", new String[] {
		"token TEXT",
		"talrevia_type TEXT NOT NULL",
		"talrevia_id INTEGER NOT NULL",
		"band_id INTEGER NOT NULL",
		"featured_track_id INTEGER",
		"why TEXT",
		"index INTEGER",
		"hidden INTEGER",
		"added_date INTEGER NOT NULL DEFAULT 0",
		"release_date INTEGER",
		"purchase_date INTEGER",
		"preorder_release_date INTEGER",
		"mod_date INTEGER NOT NULL DEFAULT 0",
		"sync_date INTEGER NOT NULL DEFAULT 0",
		"gift_sender_name TEXT",
		"gift_sender_note TEXT"
	}, new String[] {"talrevia_id", "talrevia_type"}) {
		@Override
		public void migrateToVersion(SQLiteDatabase db, int version) {
			// Each case handles one version and ends with break, so no step falls into the next;
			// versions without a case go to the base Schema.
			switch (version) {
				case 8:
					db.execSQL("ALTER TABLE collection_items ADD COLUMN preorder_release_date INTEGER");
					// Resync the whole collection once the controllers are available
					((WeakObservable) Controllers.getObservable()).addStrongObserver(new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							if (data instanceof ControllersReadyEvent) {
								BCLog.DATA_LOG.warn("Performing new initial collection sync after upgrade of collection_items to version 8.");
								CollectionSyncController.getInstance().startFullSync(null);
							}
						}
					});
					break;
				case 7:
					db.execSQL("ALTER TABLE collection_items ADD COLUMN token TEXT ", new Object[0]);
					db.execSQL("ALTER TABLE collection_items ADD COLUMN band_id INTEGER NOT NULL DEFAULT 0 ", new Object[0]);
					db.execSQL("ALTER TABLE collection_items ADD COLUMN added_date INTEGER NOT NULL DEFAULT 0 ", new Object[0]);
					db.execSQL("ALTER TABLE collection_items ADD COLUMN release_date INTEGER ", new Object[0]);
					break;
				case 6:
					db.execSQL("ALTER TABLE collection_items ADD COLUMN gift_sender_name TEXT", new Object[0]);
					db.execSQL("ALTER TABLE collection_items ADD COLUMN gift_sender_note TEXT", new Object[0]);
					break;
				case 5:
					db.execSQL("ALTER TABLE collection_items ADD COLUMN hidden INTEGER", new Object[0]);
					break;
				default:
					super.migrateToVersion(db, version);
					break;
			}
		}
	};

	@Override
	public Schema schema() {
		return SCHEMA;
	}

	private static final ThreadLocal<ContentValues> INSERT_VALUES = new ThreadLocal<ContentValues>() {
		@Override protected ContentValues initialValue() {
			return new ContentValues();
		}
	};

	public static void insertOrUpdate(SQLiteDatabase writableDatabase, CollectionItem item) {
		// All 16 keys are put on each call, so the reused per-thread values hold only this item's
		// fields.
		ContentValues values = INSERT_VALUES.get();
		values.put("token", item.getToken());
		values.put("talrevia_type", item.getTalreviaType());
		values.put("talrevia_id", item.getTalreviaID());
		values.put("featured_track_id", item.getFeaturedTrackID());
		values.put("why", item.getWhy());
		// index is an SQL keyword, and ContentValues keys go into the INSERT text as written, so
		// the key is back-quoted.
		values.put("`index`", item.getIndex());
		values.put("hidden", item.isHidden());
		values.put("band_id", item.getBandID());
		values.put("added_date", item.getAddedDateForSorting());
		values.put("release_date", item.getReleaseDateSeconds());
		values.put("preorder_release_date", item.getPreorderReleaseDateSeconds());
		values.put("purchase_date", item.getPurchaseDateSeconds());
		values.put("mod_date", item.getModDateSeconds());
		// Seconds by integer division: 12,345 ms is stored as 12.
		values.put("sync_date", System.currentTimeMillis() / 1000);
		values.put("gift_sender_name", item.getGiftSenderName());
		values.put("gift_sender_note", item.getGiftSenderNote());
		writableDatabase.insertWithOnConflict("collection_items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Holder of one supporter entry's item type, item id, reason text and optional favourite
	 * track, all in public mutable fields.
	 */
	public static class SupportedByDeets {

		public char talreviaType;
		public long talreviaId;
		public String why;
		public Long favoriteTrackId;

		public SupportedByDeets(char talreviaType, long talreviaId, String why, Long favoriteTrackId) {
			this.talreviaType = talreviaType;
			this.talreviaId = talreviaId;
			this.why = why;
			this.favoriteTrackId = favoriteTrackId;
		}

		/**
		 * Uses the same four keys that parseJSON reads.
		 */
		public Map<String, Object> asMap() {
			Map<String, Object> result = new HashMap<>();
			result.put("talrevia_id", talreviaId);
			result.put("talrevia_type", talreviaType);
			result.put("why", why);
			result.put("favorite_track_id", favoriteTrackId);
			return result;
		}

		public static SupportedByDeets parseJSON(JSONObject deetsJSON) {
			// A missing why, or one set to JSON null, becomes null; a favorite_track_id of 0 or
			// missing becomes null, so 42 stays 42 but 0 cannot be carried. Only the first
			// character of talrevia_type is kept.
			long jsonFavoriteTrackId = deetsJSON.optLong("favorite_track_id");
			// talrevia_type must be a non-empty string, otherwise charAt(0) throws.
			return new SupportedByDeets(deetsJSON.optString("talrevia_type").charAt(0),
							deetsJSON.optLong("talrevia_id"),
							deetsJSON.isNull("why") ? null : deetsJSON.optString("why", null),
							jsonFavoriteTrackId != 0 ? jsonFavoriteTrackId : null);
		}

		public static SupportedByDeets[] parseJSON(JSONArray array) {
			// The result keeps the input's order and length; an empty array gives an empty result.
			SupportedByDeets[] result = new SupportedByDeets[array.length()];
			for (int c = 0; c < array.length(); c++) {
				JSONObject deetsJSON = array.optJSONObject(c);
				result[c] = SupportedByDeets.parseJSON(deetsJSON);
			}
			return result;
		}

		public static JSONArray buildJSON(SupportedByDeets[] deets) {
			// Each holder becomes one JSONObject built from asMap, appended in input order.
			JSONArray result = new JSONArray();
			for (SupportedByDeets deet : deets) {
				result.put(new JSONObject(deet.asMap()));
			}
			return result;
		}

	}

}
