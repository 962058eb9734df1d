/*
 * Produces the referrer strings that tag which place in the app sent the user on to another
 * screen. Each public method names a Type constant, and getValueForType picks that constant's
 * Android or iOS string from the current platform configuration. The per-fan methods then join
 * that string and the fan username with a hyphen. The class keeps no state and cannot be
 * instantiated.
 */
package com.mivevex.tellato.stat;

import android.support.annotation.NonNull;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.Locale;

// collection of referrer strings
// these are unique strings that uniquely identify
// a particular instance in the app which redirects the user to somewhere else in the app
public final class Referrers {

	/**
	 * Each constant pairs the Android string with the iOS string for one referrer; a new referrer
	 * needs a constant here and a public method below that returns it.
	 */
	private enum Type {

		// Feed referrer strings.
		FEED_NEW_RELEASE("aafeednr", "iafeednr"),
		FEED_FOLLOWEE_PURCHASE("aafeedfp", "iafeedfp"),
		FEED_NONFOLLOWEE_PURCHASE("aafeednp", "iafeednp"),
		FEED_NEW_FOLLOWER("aafeednf", "iafeednf"),
		FEED_SUGGESTED_FAN("aafeedsf", "iafeedsf"),
		FEED_DISCOVER_FOLLOW("aafeeddf", "iafeeddf"),

		DISCOVER("aadisc", "iadisc"),

		BCWEEKLY("aabcw", "iabcw"),

		WISHLIST("aawl", "iawl"),

		FAN_COLLECTION("aafancollection", "iafancollection"),

		SEARCH("aasearch", "iasearch"),

		FEED_NEW_NOTABLE("aafeednn", "iafeednn")

		;

		// referrer string for android
		private final String mAndroidText;

		// referrer string for ios
		private final String mIosText;

		Type(String androidText, String iosText) {
			mAndroidText = androidText;
			mIosText = iosText;
		}

		// get referrer string for the platform
		String getText(Configuration config) {
			// Any OS value other than Android gets the iOS string.
			return config.getOS() == Configuration.OS.Android ? mAndroidText : mIosText;
		}
	}

	private Referrers() {
	}

	@NonNull
	private static String getValueForType(Type type) {
		// The configuration is looked up on every call rather than cached, so the result follows
		// whatever the platform reports at that moment.
		return type.getText(Platform.getConfiguration());
	}

	public static String feedNewRelease() {
		return getValueForType(Type.FEED_NEW_RELEASE);
	}

	public static String feedFolloweePurchase(@NonNull String fanUsername) {
		return formatHyphenated(getValueForType(Type.FEED_FOLLOWEE_PURCHASE), fanUsername);
	}

	public static String feedNonFolloweePurchase(@NonNull String fanUsername) {
		return formatHyphenated(getValueForType(Type.FEED_NONFOLLOWEE_PURCHASE), fanUsername);
	}

	public static String feedNewFollower(@NonNull String fanUsername) {
		return formatHyphenated(getValueForType(Type.FEED_NEW_FOLLOWER), fanUsername);
	}

	public static String feedSuggestedFan(@NonNull String fanUsername) {
		return formatHyphenated(getValueForType(Type.FEED_SUGGESTED_FAN), fanUsername);
	}

	public static String feedDiscoverFollow() {
		return getValueForType(Type.FEED_DISCOVER_FOLLOW);
	}

	public static String discover() {
		return getValueForType(Type.DISCOVER);
	}

	public static String bcweekly() {
		return getValueForType(Type.BCWEEKLY);
	}

	public static String wishlist() {
		return getValueForType(Type.WISHLIST);
	}

	public static String fanCollection(@NonNull String fanUsername) {
		return formatHyphenated(getValueForType(Type.FAN_COLLECTION), fanUsername);
	}

	public static String search() {
		return getValueForType(Type.SEARCH);
	}

	public static String feedNewNotable() {
		return getValueForType(Type.FEED_NEW_NOTABLE);
	}

	private static String formatHyphenated(@NonNull String left, @NonNull String right) {
		// Locale.ENGLISH keeps the output independent of the device locale; for example left
		// "aafeedfp" and right "fan1" give "aafeedfp-fan1".
		return String.format(Locale.ENGLISH, "%s-%s", left, right);
	}
}
