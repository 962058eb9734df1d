/*
 * Carries a locale array, set by the public constructor or by GSON through the private one.
 */
package com.mivevex.tellato.settings.data;

public class EmailOptStatesParams {
	private String[] mLocales;

	@SuppressWarnings("unused")
	private EmailOptStatesParams() {
		// used by GSON deserializer
	}

	public EmailOptStatesParams(String[] locales) {
		mLocales = locales;
	}
}
