/*
 * Holds the bands and the fans a user follows, and answers counts and emptiness over both lists,
 * reading each list as empty when it is missing.
 */
package com.mivevex.tellato.fan.data;

import app.download.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

// describes the bands and fans a user follows
public class FanFollows extends ErrorResponse {
	private List<BandFollow> followingBands;
	private List<FanFollow> followingFans;

	public FanFollows() {
	}

	public int getFollowCount() {
		// Adds the two list sizes, so 2 bands and 3 fans give 5.
		return getFollowingFans().size() + getFollowingBands().size();
	}

	public List<BandFollow> getFollowingBands() {
		// A null list yields a new empty list on each call, so items added to that list are not
		// kept.
		return followingBands == null ? new ArrayList<BandFollow>() : followingBands;
	}

	public List<FanFollow> getFollowingFans() {
		return followingFans == null ? new ArrayList<FanFollow>() : followingFans;
	}

	public boolean isEmpty() {
		return getFollowingFans().size() == 0 && getFollowingBands().size() == 0;
	}

	public static FanFollows empty() {
		return new FanFollows(new ArrayList<BandFollow>(), new ArrayList<FanFollow>());
	}

	public FanFollows(List<BandFollow> bands, List<FanFollow> fans) {
		followingBands = bands;
		followingFans = fans;
	}
}
