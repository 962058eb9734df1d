package com.mivevex.android.controller;

import com.mivevex.android.network.Imager;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ValueMap;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Class to handle setting global server-provided configuration flags. On refresh, data is
 * fetched only if it is more than 60 seconds stale.
 */
public class ServerInfoController {
    private ValueMap mFlags;

    /**
     * The flags are cleared before refresh(), so hasFlag sees an empty map and the first refresh
     * always fetches.
     */
    public ServerInfoController() {
        clearFlags();

        refresh();
    }

    /**
     * Fetch information.
     */
    public void refresh() {
        // refresh if obj does not contain generated, or generated is expired
        if(!hasFlag("generated") || getFlagInt("generated") <= (System.currentTimeMillis() / 1000 - 60)) {
            BCLog.dataLog.d("Refreshing because current server info is stale or nonexistent.");
            Apis.root().getServerInfo()
                    .done(new Promise.DoneListener<JSONObject>() {
                        @Override
                        public void onPromiseDone(JSONObject data) {
                            // isNull is true both for a missing key and for an explicit JSON null,
                            // so either one leaves the current base URL in place.
                            if (!data.isNull("image_siteroot")) {
                                Imager.setBaseUrl(data.optString("image_siteroot"));
                            }

                            if (!data.isNull("bc_stats")) {
                                JSONObject bcStats = data.optJSONObject("bc_stats");
                                // optLong yields 0 when the count is missing or not numeric.
                                Controllers.settings().setBandcampAlbumCount(bcStats.optLong("album_count"));
                                Controllers.settings().setBandcampTrackCount(bcStats.optLong("track_count"));
                            }

                            if (!data.isNull("server_flags")) {
                                JSONObject flagJSON = data.optJSONObject("server_flags");

                                loadFlags(flagJSON);
                            } else {
                                // A response without server_flags wipes every flag, which also
                                // drops "generated" so the next refresh fetches again.
                                clearFlags();
                            }
                        }
                    });
        } else {
            BCLog.dataLog.d("Not refreshing because current server info was generated < 60 seconds ago.");
        }
    }

    /**
     * Reset flag data.
     */
    private void clearFlags() {
        mFlags = new ValueMap();
    }

    /**
     * Load a set of flags.
     *
     * @param serverFlags The JSON object containing the server flags.
     */
    private void loadFlags(JSONObject serverFlags) {
        // Loading replaces the flags rather than merging them. Keys absent from the new response
        // are dropped.
        clearFlags();

        Iterator<String> iter = serverFlags.keys();
        while (iter.hasNext()) {
            String key = iter.next();

            // An explicit JSON null is stored as JSONObject.NULL, which is not Java null, so
            // hasFlag reports it as set.
            mFlags.put(key, serverFlags.opt(key));
        }
    }

    /**
     * Fetch a String by key.
     *
     * @param key Name of the configured value.
     * @return Value as a string, or null if unset.
     */
    public String getFlagString(String key) {
        String result = null;
        // Any exception, such as a missing key or an unconvertible value, is swallowed and null is
        // returned. The other typed getters follow the same rule.
        try {
            result = mFlags.getString(key);
        } catch (Exception e) {}

        return result;
    }

    /**
     * Fetch a Double by key.
     *
     * @param key Name of the configured value.
     * @return Value as a double, or null if unset.
     */
    public Double getFlagDouble(String key) {
        Double result = null;

        try {
            result = mFlags.getDouble(key);
        } catch (Exception e) {}

        return result;
    }

    /**
     * Fetch an Integer by key.
     *
     * @param key Name of the configured value.
     * @return Value as an integer, or null if unset.
     */
    public Integer getFlagInt(String key) {
        Integer result = null;

        try {
            result = mFlags.getInt(key);
        } catch (Exception e) {}

        return result;
    }

    /**
     * Fetch a Long by key.
     *
     * @param key Name of the configured value.
     * @return Value as a long, or null if unset.
     */
    public Long getFlagLong(String key) {
        Long result = null;

        try {
            result = mFlags.getLong(key);
        } catch (Exception e) {}

        return result;
    }

    /**
     * Fetch a Boolean by key.
     *
     * @param key Name of the configured value.
     * @return Value as a boolean, or null if unset.
     */
    public Boolean getFlagBoolean(String key) {
        Boolean result = null;

        try {
            result = mFlags.getBoolean(key);
        } catch (Exception e) {}

        return result;
    }

    /**
     * Whether the flags contain a value at the given key.
     *
     * @param key The key to look for.
     * @return Whether the flag is set or not.
     */
    public boolean hasFlag(String key) {
        return mFlags.containsKey(key) && mFlags.get(key) != null;
    }
}
