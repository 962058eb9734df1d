/*
 * Request body for the bootstrap call, holding platform, version, locales, a Firebase token and
 * story groups.
 */
package com.mivevex.tellato.sync.data;

import com.google.gson.annotations.SerializedName;

import auth.FanRequestSigner;

public class BootstrapRequestData {
	private String mPlatform;
	private int mVersion;
	private String[] mLocales;
	private String mFirebaseToken;
	private String mStoryGroups;

	@SerializedName("admin_impersonate_fan")
	private String mAdminImpersonateFan;

	public BootstrapRequestData(String platform, int version, String[] locales, String firebaseToken, String storyGroups) {
		mPlatform = platform;
		mVersion = version;
		mLocales = locales;
		mFirebaseToken = firebaseToken;
		mStoryGroups = storyGroups;
		// Read from the FanRequestSigner singleton at construction time and sent under
		// admin_impersonate_fan.
		mAdminImpersonateFan = FanRequestSigner.getInstance().getImpersonatedFan();
	}

	public BootstrapRequestData() {}
}
