package com.mivevex.android.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionItem extends ModelItem {
	/**
	 * Round-trips through JSON with the keys talrevia_type, talrevia_id, why and favorite_track_id.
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
		
		public Map<String, Object> asMap() {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("talrevia_id", talreviaId);
			// The char is boxed as a Character in the map.
			map.put("talrevia_type", talreviaType);
			map.put("why", why);
			map.put("favorite_track_id", favoriteTrackId);
			return map;
		}
		
		/**
		 * talrevia_type must be a non-empty string, because charAt(0) throws on an empty or missing
		 * value. A favorite_track_id of 0 or none becomes null. A JSON null why stays null instead
		 * of becoming text.
		 */
		public static SupportedByDeets parseJSON(JSONObject rawDeets) {
			long favoriteTrackId = rawDeets.optLong("favorite_track_id");
			return new SupportedByDeets (
				rawDeets.optString("talrevia_type").charAt(0),
				rawDeets.optLong("talrevia_id"),
				rawDeets.isNull("why") ? null : rawDeets.optString("why", null),
				(favoriteTrackId != 0) ? Long.valueOf(favoriteTrackId) : null);
		}

		/**
		 * Every element must be an object. A missing one reaches parseJSON as null and fails
		 * there.
		 */
		public static SupportedByDeets[] parseJSON(JSONArray rawDeetsArray) {
			SupportedByDeets[] result = new SupportedByDeets[rawDeetsArray.length()];
			for (int i = 0; i < rawDeetsArray.length(); i++) {
				result[i] = parseJSON(rawDeetsArray.optJSONObject(i));				
			}
			return result;
		}

		public static JSONArray buildJSON(SupportedByDeets[] deets) {
			JSONArray result = new JSONArray();
			for (int i = 0; i <  deets.length; i++) {
				result.put(new JSONObject(deets[i].asMap()));				
			}
			return result;
		};
	}

	/**
	 * Version 6. Step 5 added hidden, step 6 added the two gift columns, and earlier steps go to
	 * the base schema. The second array names talrevia_id and talrevia_type.
	 */
	public static final Schema SCHEMA = new Schema(6, "collection_items", new String[] {
		"talrevia_type TEXT NOT NULL",
		"talrevia_id INTEGER NOT NULL",
		"featured_track_id INTEGER", // nullable
		"why TEXT",
		"index INTEGER",
		"hidden INTEGER",
		"purchase_date INTEGER",
		"mod_date INTEGER NOT NULL DEFAULT 0",
		"sync_date INTEGER NOT NULL DEFAULT 0",
		"gift_sender_name TEXT",
		"gift_sender_note TEXT",
	}, new String[] { "talrevia_id", "talrevia_type" }) {
		@Override public void migrateToVersion(SQLiteDatabase db, int toVersion) {
			switch (toVersion) {
			case 5:
				db.execSQL("ALTER TABLE collection_items ADD COLUMN hidden INTEGER", new Object[0]);
				break;
			case 6:
				db.execSQL("ALTER TABLE collection_items ADD COLUMN gift_sender_name TEXT", new Object[0]);
				db.execSQL("ALTER TABLE collection_items ADD COLUMN gift_sender_note TEXT", new Object[0]);
				break;
			default:
				super.migrateToVersion(db, toVersion);
				break;
			}
		}
	};

	@Override public Schema schema() {
		return SCHEMA;
	}
}
