/*
 * Contract for getting weekly show data as raw JSON promises: paged listings and a single show
 * looked up by id.
 */
package com.mivevex.android.bcweekly.network;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

public interface BCWeeklyApi {
	public Promise<JSONObject> list(int limit);
	public Promise<JSONObject> list(int offset, int limit);
	public Promise<JSONObject> get(long id);
}
