/*
 * Builds OAuth POST requests that register a push token, fetch the server's opt-in states for a
 * token, and update those states. Each body is a private holder object serialized through
 * usePostGsonParams. The register and fetch bodies also carry the platform type string, version
 * code and preferred locales from Platform. registerPush is package-private and is invoked by
 * FanPushNotifications.registerToken through FanApi.push().
 */
package com.mivevex.tellato.push;

import android.support.annotation.NonNull;

import com.mivevex.tellato.BaseFanApiModule;
import com.mivevex.tellato.push.data.NotificationOptsResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.platform.Platform;

import app.download.ErrorResponse;

import java.util.Map;

public class PushApiModule extends BaseFanApiModule {
	/**
	 * Fields are filled only through the constructor and exist to be serialized as the POST body.
	 */
	private static class RegisterPushParams {
		private String mToken;
		private Map<String, Boolean> mOpts;
		private String mPlatform;
		private int mVersion;
		private String[] mLocales;

		/**
		 * Leaves every field null or zero; the request methods here always use the full
		 * constructor.
		 */
		private RegisterPushParams() {}

		private RegisterPushParams(String token, Map<String, Boolean> opts, String platform, int version,
				String[] locales) {
			mToken = token;
			mOpts = opts;
			mPlatform = platform;
			mVersion = version;
			mLocales = locales;
		}
	}

	/**
	 * Unlike the other two bodies, this one sends no platform, version or locales, only the token
	 * and the new opt states.
	 */
	private static class UpdateNotificationOptStatesParams {
		private String mToken;
		private Map<String, Boolean> mOpts;

		private UpdateNotificationOptStatesParams() {}

		private UpdateNotificationOptStatesParams(@NonNull String token, @NonNull Map<String, Boolean> opts) {
			mToken = token;
			mOpts = opts;
		}
	}

	private static class NotificationOptStatesParams {
		private String mToken;
		private String mPlatform;
		private int mVersion;
		private String[] mLocales;

		private NotificationOptStatesParams() {}

		private NotificationOptStatesParams(@NonNull String token, @NonNull String platform, int version,
				String[] locales) {
			mToken = token;
			mPlatform = platform;
			mVersion = version;
			mLocales = locales;
		}
	}

	public PushApiModule(@NonNull API parent, @NonNull String apiUrl) {
		super(parent, apiUrl);
	}

	@NonNull
	GsonRequest<ErrorResponse> registerPush(@NonNull String token, @NonNull Map<String, Boolean> types) {
		GsonRequest<ErrorResponse> req =
				makeGSONRequest("register_notification_token", ErrorResponse.class);
		// Platform values are read at request-build time, so the body reflects the configuration
		// and locales current when registerPush is called.
		req.usePostGsonParams(new RegisterPushParams(token, types, Platform.getConfiguration().getPlatformType().getTypeStr(),
				Platform.getConfiguration().getVersionCode(), Platform.getLocalization().getPreferredLocales()));
		req.setUseOAuth(true);
		return req;
	}

	public GsonRequest<NotificationOptsResponse> notificationOptStates(@NonNull String token) {
		GsonRequest<NotificationOptsResponse> req =
				makeGSONRequest("notification_opt_states", NotificationOptsResponse.class);
		req.usePostGsonParams(
				new NotificationOptStatesParams(token, Platform.getConfiguration().getPlatformType().getTypeStr(),
						Platform.getConfiguration().getVersionCode(), Platform.getLocalization().getPreferredLocales()));
		req.setUseOAuth(true);
		return req;
	}

	/**
	 * The server's reply is parsed only as an ErrorResponse, so the updated states are not
	 * returned here.
	 */
	public GsonRequest<ErrorResponse> setOpts(@NonNull String token, @NonNull Map<String, Boolean> opts) {
		GsonRequest<ErrorResponse> req =
				makeGSONRequest("update_notification_opt_states", ErrorResponse.class);
		req.usePostGsonParams(
				new UpdateNotificationOptStatesParams(token, opts));
		req.setUseOAuth(true);
		return req;
	}
}
