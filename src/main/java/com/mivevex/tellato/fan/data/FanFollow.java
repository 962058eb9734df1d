/*
 * Holds one fan that a user follows or is followed by, with name, username, image, location and
 * whether the viewing fan follows them. Equality and hashing both use the fan ID alone, so sets
 * and maps treat entries with the same ID as one.
 */
package com.mivevex.tellato.fan.data;

import com.mivevex.shared.image.ImageId;

import app.download.ErrorResponse;

public class FanFollow extends ErrorResponse {
	private long fanID;
	private long dateFollowed;
	private String name;
	private String username;
	private ImageId imageID;
	private String location;
	private boolean followedByFan;

	public FanFollow() {
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FanFollow)) {
			return false;
		}
		FanFollow fan = (FanFollow) other;
		return fan.getID() == getID();
	}

	@Override
	public int hashCode() {
		long id = getID();
		// Folds the high 32 bits into the low ones, which gives the same result as Long.hashCode:
		// ID 5 gives 5.
		return (int) (id ^ (id >>> 32));
	}

	public long getDateFollowed() {
		return dateFollowed;
	}

	public String getDisplayName() {
		// Unlike FanBio, there is no username fallback here, so a null name gives null.
		return name;
	}

	public long getID() {
		return fanID;
	}

	public ImageId getImageID() {
		return imageID;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public boolean isFollowedByFan() {
		return followedByFan;
	}

	public void setFollowedByFan(boolean followedByFan) {
		this.followedByFan = followedByFan;
	}

	public FanFollow(long fanID) {
		this.fanID = fanID;
	}

	public FanFollow(FanBio fan) {
		fanID = fan.getID();
		name = fan.getName();
		username = fan.getUsername();
		imageID = fan.getImageID();
		location = fan.getLocation();
		dateFollowed = 0;
		followedByFan = fan.isFollowing();
	}
}
