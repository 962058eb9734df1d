/*
 * Converts between search filters and the one-letter codes used for them as strings.
 */
package com.mivevex.tellato.search.data;

import util.StringUtils;

public enum SearchFilter {

	ALBUM,
	TRACK,
	BAND,
	FAN,
	PLAYLIST,
	DOWNLOAD,
	WISHLIST;

	/**
	 * Returns null for null, empty or unknown codes, so callers must treat null as "no filter".
	 */
	public static SearchFilter fromValue(final String value) {
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		switch (value) {
			case "a":
				return ALBUM;
			case "t":
				return TRACK;
			case "b":
				return BAND;
			case "f":
				return FAN;
			case "p":
				return PLAYLIST;
			case "d":
				return DOWNLOAD;
			case "w":
				return WISHLIST;
			default:
				return null;
		}
	}

	/**
	 * Inverse of fromValue, so every constant survives a round trip, for example WISHLIST to "w"
	 * and back.
	 */
	public String getValue() {
		switch (this) {
			case TRACK:
				return "t";
			case BAND:
				return "b";
			case FAN:
				return "f";
			case PLAYLIST:
				return "p";
			case DOWNLOAD:
				return "d";
			case WISHLIST:
				return "w";
			case ALBUM:
			default:
				return "a";
		}
	}
}
