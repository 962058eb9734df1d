/*
 * Collects stats request parameters in a string-keyed map through a fluent Builder and hands that
 * map out via getParams. The Builder constructor seeds the platform from the shared Platform
 * configuration. Each setter puts one or more keys and returns the builder for chaining, and build
 * wraps the same map without copying. Keys never set are absent, and calling a setter twice keeps
 * the last value.
 */
package com.mivevex.tellato.stat.data;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StatsRequestData {
	private static final String FIELD_PLATFORM = "platform";
	private static final String FIELD_PLATFORM_VERSION = "platform_version";
	private static final String FIELD_DEVICE_MODEL = "device_model";
	private static final String FIELD_APP_VERSION = "app_version";
	private static final String FIELD_SCREEN_WIDTH = "screen_width";
	private static final String FIELD_SCREEN_HEIGHT = "screen_height";
	private static final String FIELD_SCREEN_DENSITY = "screen_density";
	private static final String FIELD_CACHE_SIZE = "cache_size";
	private static final String FIELD_CACHED_TRACKS = "cached_tracks";
	private static final String FIELD_CACHE_SETTING = "cache_setting";
	private static final String FIELD_SORT_SETTING = "sort_setting";
	private static final String FIELD_EVENTS = "events";
	private static final String FIELD_SYNC_DATE = "sync_date";

	/**
	 * Same map instance the Builder filled, so further Builder calls after build still change it.
	 */
	private final Map<String, Object> mParams;

	public Map<String, Object> getParams() {
		return mParams;
	}

	private StatsRequestData(Map<String, Object> params) {
		mParams = params;
	}

	public static class Builder {
		private final Map<String, Object> mParams;

		public Builder() {
			// Sized for the thirteen field keys declared above.
			mParams = new HashMap<>(13);
			// Platform is always seeded here; calling platform again replaces it.
			platform(Platform.getConfiguration().getPlatformType().getTypeStr());
		}

		public Builder platform(String platform) {
			mParams.put(FIELD_PLATFORM, platform);
			return this;
		}

		public Builder deviceInfo(Configuration.DeviceInfo deviceInfo) {
			mParams.put(FIELD_PLATFORM_VERSION, deviceInfo.osVersion);
			mParams.put(FIELD_DEVICE_MODEL, deviceInfo.deviceModel);
			// Joins version name and code with a hyphen, so name 2.4 and code 120 give 2.4-120;
			// Locale.US keeps the format independent of the device locale.
			mParams.put(FIELD_APP_VERSION, String.format(Locale.US, "%s-%s", deviceInfo.versionName, Long.valueOf(deviceInfo.versionCode)));
			mParams.put(FIELD_SCREEN_WIDTH, deviceInfo.screenWidth);
			mParams.put(FIELD_SCREEN_HEIGHT, deviceInfo.screenHeight);
			mParams.put(FIELD_SCREEN_DENSITY, deviceInfo.screenDensity);
			return this;
		}

		public Builder audioCacheSize(long audioCacheSize) {
			mParams.put(FIELD_CACHE_SIZE, audioCacheSize);
			return this;
		}

		public Builder audioCacheSetting(String audioCacheSetting) {
			mParams.put(FIELD_CACHE_SETTING, audioCacheSetting);
			return this;
		}

		public Builder sortSetting(String sortSetting) {
			mParams.put(FIELD_SORT_SETTING, sortSetting);
			return this;
		}

		public Builder cachedTracks(long numTracks) {
			mParams.put(FIELD_CACHED_TRACKS, numTracks);
			return this;
		}

		public Builder events(List events) {
			mParams.put(FIELD_EVENTS, events);
			return this;
		}

		public Builder syncDate(long date) {
			mParams.put(FIELD_SYNC_DATE, date);
			return this;
		}

		public StatsRequestData build() {
			return new StatsRequestData(mParams);
		}

	}

}
