/*
 * Mutable follower count that Gson reads from the followers key or a caller sets directly; copy
 * gives an independent instance and empty a zero count.
 */
package com.mivevex.tellato.polling.data;

import com.google.gson.annotations.SerializedName;

public class SocialNewCounts {
	@SerializedName("followers")
	private int mNewFollowers;

	public SocialNewCounts() {
		// gson
	}

	public SocialNewCounts(int newFollowers) {
		mNewFollowers = newFollowers;
	}

	public int getNewFollowers() {
		return mNewFollowers;
	}

	/**
	 * Changes this instance in place; use copy first if another holder must keep the old value.
	 */
	public void setNewFollowers(int newFollowers) {
		mNewFollowers = newFollowers;
	}

	public SocialNewCounts copy() {
		return new SocialNewCounts(mNewFollowers);
	}

	public static SocialNewCounts empty() {
		return new SocialNewCounts(0);
	}
}
