/*
 * Wraps the list of fans who follow a user and counts them, treating a missing list as zero
 * followers.
 */
package com.mivevex.tellato.fan.data;

import app.download.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

// describes the result of getting followed by by a user
public class FanFollowers extends ErrorResponse {
	private List<FanFollow> followedBy;

	public FanFollowers() {
	}

	public List<FanFollow> getFollowedByFans() {
		// Returns the stored list itself, which stays null after the no-arg constructor unless it
		// is set later.
		return followedBy;
	}

	public int getFollowerCount() {
		if (followedBy == null) {
			return 0;
		} else {
			return followedBy.size();
		}
	}

	public static FanFollowers empty() {
		return new FanFollowers(new ArrayList<FanFollow>());
	}

	public FanFollowers(List<FanFollow> followedBy) {
		this.followedBy = followedBy;
	}
}
