/*
 * Collects device, settings, cache and event statistics into one flat key-value map for the stats
 * upload. Callers chain Builder setters, call build(), and hand the result to
 * NetworkedStatsApi.recordStats, which sends the map as request parameters. Each setter writes one
 * or more fixed field names, so setting a field twice keeps only the last value.
 */
package com.mivevex.android.stats.network;

import com.mivevex.android.shared.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class StatsRequestBody {
    private static final String FIELD_SYNC_DATE = "sync_date";
    private static final String FIELD_EVENTS = "events";
    private static final String FIELD_PLATFORM = "platform";
    private static final String FIELD_PLATFORM_VERSION = "platform_version";
    private static final String FIELD_DEVICE_MODEL = "device_model";
    private static final String FIELD_APP_VERSION = "app_version";
    private static final String FIELD_SCREEN_WIDTH = "screen_width";
    private static final String FIELD_SCREEN_HEIGHT = "screen_height";
    private static final String FIELD_SCREEN_DENSITY = "screen_density";
    private static final String FIELD_SORT_SETTING = "sort_setting";
    private static final String FIELD_CACHE_SETTING = "cache_setting";
    private static final String FIELD_CACHE_SIZE = "cache_size";
    private static final String FIELD_CACHED_TRACKS = "cached_tracks";

    /**
     * The builder's map itself, handed over by build() without copying, so getParams, the builder
     * and any later builder calls all act on the same map.
     */
    private final Map<String, Object> mParams;

    private StatsRequestBody(Map<String, Object> params) {
        mParams = params;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    public static class Builder {
        /**
         * Initial capacity matches the thirteen field names declared above.
         */
        private final Map<String, Object> mParams = new HashMap<>(13);

        public Builder() {
            // Every body starts with platform "a"; a later platform() call overwrites it.
            platform("a");
        }

        public Builder syncDate(long syncDateSeconds) {
            mParams.put(FIELD_SYNC_DATE, syncDateSeconds);
            return this;
        }

        public Builder platform(String platform) {
            mParams.put(FIELD_PLATFORM, platform);
            return this;
        }

        public Builder deviceInfo(Utils.DeviceInfo info) {
            mParams.put(FIELD_PLATFORM_VERSION, info.osVersion);
            mParams.put(FIELD_DEVICE_MODEL, info.device);
            // Joins the two versions with a hyphen under a fixed locale, e.g. short "2.1" and long
            // "150" give "2.1-150".
            mParams.put(FIELD_APP_VERSION, String.format(Locale.US, "%s-%s", info.appShortVersion, info.appLongVersion));
            mParams.put(FIELD_SCREEN_WIDTH, info.screenWidth);
            mParams.put(FIELD_SCREEN_HEIGHT, info.screenHeight);
            mParams.put(FIELD_SCREEN_DENSITY, info.screenDensity);
            return this;
        }

        public Builder sortSetting(String sortPref) {
            mParams.put(FIELD_SORT_SETTING, sortPref);
            return this;
        }

        public Builder audioCacheSetting(String audioCacheSetting) {
            mParams.put(FIELD_CACHE_SETTING, audioCacheSetting);
            return this;
        }

        public Builder audioCacheSize(long cacheSizeBytes) {
            mParams.put(FIELD_CACHE_SIZE, cacheSizeBytes);
            return this;
        }

        public Builder cachedTracks(long cachedTracksCount) {
            mParams.put(FIELD_CACHED_TRACKS, cachedTracksCount);
            return this;
        }

        /**
         * The array is stored as given and sent under the "events" field.
         */
        public Builder events(JSONArray events) {
            mParams.put(FIELD_EVENTS, events);
            return this;
        }

        public StatsRequestBody build() {
            return new StatsRequestBody(mParams);
        }
    }
}
