/*
 * Builds the two requests for reading and changing the user's email opt states. Each method gets a
 * GSON request for its endpoint from the base module, attaches a parameter object through
 * sendGsonParams, marks the request as needing OAuth and returns it to the caller.
 */
package com.mivevex.tellato.settings;

import android.support.annotation.NonNull;

import com.mivevex.tellato.BaseFanApiModule;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.platform.Platform;

import java.util.Map;

public class SettingsApiModule extends BaseFanApiModule {

	public SettingsApiModule(API parent, String baseUrl) {
		super(parent, baseUrl);
	}

	public GsonRequest<EmailOptsResponse> emailOptStates() {
		GsonRequest<EmailOptsResponse> req = makeGSONRequest("email_opt_states", EmailOptsResponse.class);
		// Locales are read from the platform on each call, so every request carries the preference
		// that was current when it was built.
		req.sendGsonParams(new EmailOptStatesParams(Platform.getLocalization().getPreferredLocales()));
		req.setRequiresOAuth(true);
		return req;
	}

	public GsonRequest<GsonRequest.GsonResponse> setEmailOpts(@NonNull Map<String, Boolean> opts) {
		GsonRequest<GsonRequest.GsonResponse> req = makeGSONRequest("update_email_opt_states", GsonRequest.GsonResponse.class);
		// Keys name the opts and values are their new states; the response is decoded only as the
		// generic GsonResponse, so no opt data comes back from this call.
		req.sendGsonParams(new UpdateEmailOptStatesParams(opts));
		req.setRequiresOAuth(true);
		return req;
	}

	// GSON objects

	private static class EmailOptStatesParams {

		private String[] mLocales;

		private EmailOptStatesParams() {
		}

		private EmailOptStatesParams(String[] locales) {
			mLocales = locales;
		}

	}

	private static class UpdateEmailOptStatesParams {

		private Map<String, Boolean> mOpts;

		private UpdateEmailOptStatesParams() {
		}

		private UpdateEmailOptStatesParams(@NonNull Map<String, Boolean> opts) {
			mOpts = opts;
		}

	}
}
