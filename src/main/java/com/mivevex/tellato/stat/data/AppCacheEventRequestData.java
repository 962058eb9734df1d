/*
 * Collects the fields of an app cache statistics event into a string-keyed map through a builder.
 * The Builder constructor fills device and platform fields from Platform, and the chained setters
 * add item, action, size and date fields. build wraps the builder's own map without copying it, so
 * getParams returns that same map. Keys whose setters are never called are simply absent.
 */
package com.mivevex.tellato.stat.data;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppCacheEventRequestData {

	/**
	 * The play action and the playlist item type share the letter "p". They stay distinct only
	 * because they are stored under different keys, cache_action_type and cache_item_type.
	 */
	public static final String CACHE_ACTION_TYPE_DOWNLOAD = "d";
	public static final String CACHE_ACTION_TYPE_PLAY = "p";
	public static final String CACHE_ACTION_TYPE_RECENT_PURCHASE = "r";

	public static final String CACHE_ITEM_TYPE_COLLECTION_TALREVIA = "c";
	public static final String CACHE_ITEM_TYPE_PLAYLIST = "p";

	private static final String FIELD_APP_VERSION = "app_version";
	private static final String FIELD_CACHE_ACTION_TYPE = "cache_action_type";
	private static final String FIELD_CACHE_ITEM_TYPE = "cache_item_type";
	private static final String FIELD_DEVICE_CAPACITY = "device_capacity";
	private static final String FIELD_DEVICE_FREE_SPACE = "device_free_space";
	private static final String FIELD_DEVICE_MODEL = "device_model";
	private static final String FIELD_EVENT_DATE = "event_date";
	private static final String FIELD_IS_WIFI = "is_wifi";
	private static final String FIELD_ITEM_DOWNLOAD_SIZE = "item_download_size";
	private static final String FIELD_ITEM_ID = "item_id";
	private static final String FIELD_ITEM_NUM_TRACKS = "item_num_tracks";
	private static final String FIELD_ITEM_TOTAL_DURATION = "item_total_duration";
	private static final String FIELD_ITEM_TYPE = "item_type";
	private static final String FIELD_NUM_COLLECTION_ITEMS = "num_collection_items";
	private static final String FIELD_NUM_COLLECTION_ITEMS_CACHED = "num_collection_items_cached";
	private static final String FIELD_PLATFORM_TYPE = "platform_type";
	private static final String FIELD_TOTAL_CACHE_SIZE = "total_cache_size";

	/**
	 * This is the same map instance the Builder filled, so setter calls on that Builder after
	 * build() still change what getParams returns.
	 */
	private final Map<String, Object> params;

	private AppCacheEventRequestData(Map<String, Object> params) {
		this.params = params;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public static class Builder {
		private final Map<String, Object> params;

		public Builder() {
			Configuration config = Platform.getConfiguration();
			Configuration.DeviceInfo deviceInfo = config.getDeviceInfo();
			// The constructor sets six keys here; the other eleven appear only if their setters
			// are called.
			params = new HashMap<>(16);
			params.put(FIELD_PLATFORM_TYPE, config.getPlatformType().getTypeStr());
			// Joins deviceInfo.versionName and deviceInfo.versionCode with a dash, in that order.
			// Locale.US keeps the format independent of the device locale.
			params.put(FIELD_APP_VERSION, String.format(Locale.US, "%s-%s", deviceInfo.versionName, deviceInfo.versionCode));
			params.put(FIELD_DEVICE_MODEL, config.getDeviceInfo().deviceModel);
			params.put(FIELD_DEVICE_CAPACITY, config.r());
			params.put(FIELD_DEVICE_FREE_SPACE, config.c());
			// The Wi-Fi flag is sampled once, when the Builder is created, not when build() runs.
			params.put(FIELD_IS_WIFI, Platform.getNetwork().isWifi());
		}

		/**
		 * Set the type of cache item and cached action.
		 *
		 * @param itemType Expected one of:
		 * 	- CACHE_ITEM_TYPE_COLLECTION_TALREVIA
		 * 	- CACHE_ITEM_TYPE_PLAYLIST
		 * @param actionType Expected one of:
		 * 	- CACHE_ACTION_TYPE_DOWNLOAD
		 * 	- CACHE_ACTION_TYPE_PLAY
		 * 	- CACHE_ACTION_TYPE_RECENT_PURCHASE
		 */
		public Builder cacheItemActionType(String itemType, String actionType) {
			// Both values are stored as given, with no check against the listed codes. Calling a
			// setter again overwrites the earlier values for its keys.
			params.put(FIELD_CACHE_ITEM_TYPE, itemType);
			params.put(FIELD_CACHE_ACTION_TYPE, actionType);
			return this;
		}

		/**
		 * Writes item_type, which is a different key from the cache_item_type set by
		 * cacheItemActionType.
		 */
		public Builder itemIDType(long itemID, String itemType) {
			params.put(FIELD_ITEM_ID, itemID);
			params.put(FIELD_ITEM_TYPE, itemType);
			return this;
		}

		public Builder itemNumTracksDuration(int numTracks, float totalDuration) {
			params.put(FIELD_ITEM_NUM_TRACKS, numTracks);
			params.put(FIELD_ITEM_TOTAL_DURATION, totalDuration);
			return this;
		}

		public Builder numCollectionItemsCached(int totalCollectionSize, int itemsCached) {
			params.put(FIELD_NUM_COLLECTION_ITEMS, totalCollectionSize);
			params.put(FIELD_NUM_COLLECTION_ITEMS_CACHED, itemsCached);
			return this;
		}

		/**
		 * The returned object holds the builder's map itself rather than a snapshot of it.
		 */
		public AppCacheEventRequestData build() {
			return new AppCacheEventRequestData(params);
		}

		public Builder eventDate(long date) {
			params.put(FIELD_EVENT_DATE, date);
			return this;
		}

		public Builder itemDownloadSize(long itemDownloadSize) {
			params.put(FIELD_ITEM_DOWNLOAD_SIZE, itemDownloadSize);
			return this;
		}

		public Builder totalCacheSize(long size) {
			params.put(FIELD_TOTAL_CACHE_SIZE, size);
			return this;
		}
	}

}
