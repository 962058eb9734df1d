package com.mivevex.android.stats.network;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

/**
 * Sends collected stats to the site in a single request.
 */
public interface StatsApi {
    /**
     * Communicate statistics information to site.
     *
     * @param data Body of the request.
     * @return Server response.
     */
    Promise<JSONObject> recordStats(StatsRequestBody data);
}
