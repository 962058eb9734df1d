/*
 * Implements SupportApi over the session API. forgotPassword posts a JSON body holding the
 * username or email. dismissBanners sends the banner ids joined with commas and drops the JSON
 * reply, so callers learn only whether the request succeeded.
 */
package com.mivevex.android.support.network;

import com.mivevex.android.util.Utils;
import com.mivevex.android.util.Promise;
import api.Apis;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkedSupportApi implements SupportApi {

	public static final String API_PATH = "/api/mobile/21/";

	@Override
	public Promise<JSONObject> forgotPassword(String usernameOrEmail) {
		JSONObject params = new JSONObject();
		try {
			params.put("username_or_email", usernameOrEmail);
		} catch (JSONException e) {
			// A constant string key with a String value gives JSONException no case to throw, so
			// it is rethrown unchecked instead of being declared.
			throw new RuntimeException(e);
		}

		return Apis.getSessionApi().postJson(API_PATH + "forgot_password", false, params);
	}

	@Override
	public Promise<Void> dismissBanners(List<String> banners) {
		HashMap<String, Object> params = new HashMap<>(2);
		params.put("banner", Utils.join(banners, ","));

		return Apis.getSessionApi().request("/api/mobile/26/banner_dismiss", true, params)
			.map(new Promise.Transformer<JSONObject, Void>() {
				@Override
				public Void transform(JSONObject d) {
					// The reply body is discarded, and the mapped promise resolves with null once
					// the request succeeds.
					return null;
				}
			});
	}
}
