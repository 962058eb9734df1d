/*
 * Wraps a map from string keys to enabled flags, stored as given for serialization.
 */
package com.mivevex.tellato.settings.data;

import java.util.Map;

public class UpdateEmailOptStatesParams {
	private Map<String, Boolean> mOpts;

	@SuppressWarnings("unused")
	private UpdateEmailOptStatesParams() {
		// used by GSON deserializer
	}

	public UpdateEmailOptStatesParams(Map<String, Boolean> opts) {
		mOpts = opts;
	}
}
