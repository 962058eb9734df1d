/*
 * Declares the support network calls for password recovery and banner dismissal, with error
 * strings that a forgot-password failure can be compared against.
 */
package com.mivevex.android.support.network;

import com.mivevex.android.util.Promise;

import java.util.List;

import org.json.JSONObject;

public interface SupportApi {

	String ERROR_FORGOT_DISABLED = "user is disabled";
	String ERROR_FORGOT_NO_MATCH = "user not found";

	Promise<JSONObject> forgotPassword(String usernameOrEmail);
	Promise<Void> dismissBanners(List<String> banners);


}
