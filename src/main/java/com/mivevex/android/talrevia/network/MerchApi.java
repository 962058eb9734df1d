/*
 * One asynchronous lookup of merch package details for a band, returned as JSON.
 */
package com.mivevex.android.talrevia.network;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

public interface MerchApi {
    Promise<JSONObject> packageDetails(long bandID, long[] packageIDs);
}
