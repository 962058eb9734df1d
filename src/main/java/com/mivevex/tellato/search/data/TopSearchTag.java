/*
 * Fixed set of popular tags offered as search shortcuts, each with the lower-case text users type
 * and a hyphenated normalized name. getTopTag turns typed text into a tag, and discoverArgsForTag
 * turns a tag into Discover arguments built from a genre and the tag's normalized name.
 */
package com.mivevex.tellato.search.data;

import com.mivevex.tellato.discover.data.DiscoverArgs;
import com.mivevex.shared.data.Genre;

public enum TopSearchTag {

	VAPORWAVE("vaporwave", "vaporwave"),
	SHOEGAZE("shoegaze", "shoegaze"),
	BLACK_METAL("black metal", "black-metal"),
	CHIPTUNE("chiptune", "chiptune"),
	HARDCORE("hardcore", "hardcore"),
	EMO("emo", "emo"),
	TRAP("trap", "trap"),
	POP_PUNK("pop punk", "pop-punk");

	/**
	 * Lists the same constants in declaration order; getTopTag searches this array, so a new
	 * constant must also be added here to be found.
	 */
	private static final TopSearchTag[] TOP_TAGS = {
			VAPORWAVE,
			SHOEGAZE,
			BLACK_METAL,
			CHIPTUNE,
			HARDCORE,
			EMO,
			TRAP,
			POP_PUNK };

	private final String searchText;
	private final String normalizedName;

	TopSearchTag(final String lowercaseTagName,
							 final String normalizedName) {
		this.searchText = lowercaseTagName;
		this.normalizedName = normalizedName;
	}

	public static DiscoverArgs discoverArgsForTag(final TopSearchTag topSearchTag) {
		// Most tags pair a parent genre with the tag, for example TRAP gives the hip hop genre
		// plus "trap". HARDCORE and EMO pass null as the genre, so only the tag applies.
		switch (topSearchTag) {
			case VAPORWAVE:
				return new DiscoverArgs(Genre.ELECTRONIC.normalizedName, VAPORWAVE.normalizedName, null, null);
			case SHOEGAZE:
				return new DiscoverArgs(Genre.ALTERNATIVE.normalizedName, SHOEGAZE.normalizedName, null, null);
			case BLACK_METAL:
				return new DiscoverArgs(Genre.METAL.normalizedName, BLACK_METAL.normalizedName, null, null);
			case CHIPTUNE:
				return new DiscoverArgs(Genre.ELECTRONIC.normalizedName, CHIPTUNE.normalizedName, null, null);
			case HARDCORE:
				return new DiscoverArgs(null, HARDCORE.normalizedName, null, null);
			case EMO:
				return new DiscoverArgs(null, EMO.normalizedName, null, null);
			case TRAP:
				return new DiscoverArgs(Genre.HIP_HOP.normalizedName, TRAP.normalizedName, null, null);
			case POP_PUNK:
				return new DiscoverArgs(Genre.PUNK.normalizedName, POP_PUNK.normalizedName, null, null);
			default:
				return null;
		}
	}

	public static TopSearchTag getTopTag(final String tag) {
		// Uses the default locale, then needs an exact match with the lower-case search text:
		// "Black Metal" finds BLACK_METAL, "black-metal" finds nothing. A null tag throws;
		// unmatched text returns null.
		String lowercaseTagName = tag.toLowerCase();
		for (TopSearchTag topTag : TOP_TAGS) {
			if (lowercaseTagName.equals(topTag.searchText)) {
				return topTag;
			}
		}
		return null;
	}

	public String getNormalizedName() {
		return normalizedName;
	}

	public String getSearchText() {
		return searchText;
	}

}
