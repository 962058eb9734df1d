/*
 * Reads and clears a boolean in the "clientprefs" SharedPreferences that records whether downloads
 * onboarding has been shown. The flag counts as false while it is absent. Both methods are static,
 * so the protected constructor is not needed to use them.
 */
package app.collection;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.android.TellaTo;

import app.ui.base.FullscreenDialog;

public class DownloadsOnboardingPrefs extends FullscreenDialog {

	private static final String PREF_SHOWN_KEY = "com.mivevex.DownloadsOnboarding.hasShown";
	public static boolean hasShownOnboarding() {
		SharedPreferences prefs = TellaTo.getInstance().getSharedPreferences(
			"clientprefs",
			Context.MODE_PRIVATE
		);
		return prefs.getBoolean(PREF_SHOWN_KEY, false);
	}

	public static void resetOnboarding() {
		SharedPreferences prefs = TellaTo.getInstance().getSharedPreferences(
			"clientprefs",
			Context.MODE_PRIVATE
		);
		SharedPreferences.Editor edit = prefs.edit();
		// Removing the key, rather than writing false, makes hasShownOnboarding fall back to its
		// false default.
		edit.remove(PREF_SHOWN_KEY);
		edit.apply();
	}

	protected DownloadsOnboardingPrefs() {
		super(null);
	}

}
