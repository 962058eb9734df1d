/*
 * Implements BCWeeklyApi by sending session-API requests to the list and get endpoints under
 * API_PATH, passing query parameters as name–value pairs.
 */
package com.mivevex.android.bcweekly.network;

import android.util.Pair;

import com.mivevex.android.util.Promise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import api.Apis;
import app.services.ApiClient;

public class NetworkedBCWeeklyApi implements BCWeeklyApi {

	public static final String API_PATH = "/api/bcweekly/1/";
	private final ApiClient mApi;

	public NetworkedBCWeeklyApi(){
		mApi = Apis.getSessionApi();
	}

	@Override
	public Promise<JSONObject> list(int limit) {
		return list(0, limit);
	}

	@Override
	public Promise<JSONObject> list(int offset, int limit) {
		final List<Pair<String, Object>> params = new ArrayList<>();
		// Limit and id are sent as strings, while offset goes in as a boxed Integer and its
		// formatting is left to ApiClient.
		params.add(new Pair<String, Object>("limit", Long.toString(limit)));
		params.add(new Pair<String, Object>("offset", offset));
		return mApi.request(API_PATH + "list", false, params);
	}

	@Override
	public Promise<JSONObject> get(long id) {
		final List<Pair<String, Object>> params = new ArrayList<>();
		params.add(new Pair<String, Object>("id", Long.toString(id)));
		return mApi.request(API_PATH + "get", false, params);
	}
}
