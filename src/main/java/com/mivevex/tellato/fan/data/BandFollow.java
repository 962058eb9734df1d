/*
 * Holds one band that a fan follows, with its name, location, image and whether the viewing fan
 * follows it. Two entries are equal when their band IDs match, whatever their other fields hold,
 * so list lookups and removals match on the ID.
 */
package com.mivevex.tellato.fan.data;

import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.shared.image.ImageId;

import app.download.ErrorResponse;

public class BandFollow extends ErrorResponse {
	private long bandID;
	private long dateFollowed;
	private String name;
    private String location;
	private ImageId imageID;
	private boolean followedByFan;

	public BandFollow() {
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof BandFollow)) {
			return false;
		}
		BandFollow band = (BandFollow) other;
		return band.getID() == getID();
	}

	public long getID() {
		return bandID;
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

	public boolean hasImage() {
		return imageID != null;
	}

	public boolean isFollowedByFan() {
		return followedByFan;
	}
	
	public void setFollowedByFan(boolean followedByFan) {
		this.followedByFan = followedByFan;
	}

	/**
	 * Builds an entry that carries only the ID, which is enough for equals to match a fuller entry
	 * for the same band.
	 */
	public BandFollow(long bandID) {
		this.bandID = bandID;
	}

	public BandFollow(BandInfo band) {
		bandID = band.getID();
		// The band's bio image becomes this entry's image, and dateFollowed is set to 0 rather
		// than read from the band.
		imageID = band.getBioImageID();
		name = band.getName();
		location = band.getLocation();
		dateFollowed = 0;
		followedByFan = band.isFollowing();
	}
}
