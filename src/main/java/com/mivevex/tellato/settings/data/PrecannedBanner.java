/*
 * Read-only model of a preset banner filled by GSON, exposing its ID, name, mobile image ID and
 * alignment; two banners are equal when ID and name match.
 */
package com.mivevex.tellato.settings.data;

import util.ObjectUtils;

public class PrecannedBanner {

	private long bannerID;
	private String name;
	private long bannerImageID;
	private long mobileImageID;
	private int alignment;

	@SuppressWarnings("unused")
	private PrecannedBanner() {
		// used by GSON deserializer
	}

	public long getID() {
		return bannerID;
	}

	public String getName() {
		// A missing name becomes the empty string, so equals and hashCode below never dereference
		// null.
		return name != null ? name : "";
	}

	public long getImageID() {
		// Returns the mobile image ID, not bannerImageID.
		return mobileImageID;
	}

	public int getAlignment() {
		return alignment;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PrecannedBanner)) {
			return false;
		}
		PrecannedBanner precannedBanner = (PrecannedBanner) o;
		return precannedBanner.getID() == getID() && precannedBanner.getName().equals(getName());
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashAll(PrecannedBanner.class, getID(), getName());
	}
}
