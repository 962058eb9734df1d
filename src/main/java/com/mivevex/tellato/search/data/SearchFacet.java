/*
 * Bundles one searchable text with the kind of match it represents and a score multiplier taken
 * from MatchBonus.
 */
package com.mivevex.tellato.search.data;

public class SearchFacet {

	public enum MatchBonus {
		ALBUM_BONUS(1.2),
		ARTIST_BONUS(1.01),
		/**
		 * Product of the two bonuses, 1.2 × 1.01 = 1.212, so a result matching on both ranks above
		 * either alone.
		 */
		ALBUM_ARTIST_BONUS(ALBUM_BONUS.getValue() * ARTIST_BONUS.getValue()),
		COLLECTION_BONUS(1.0),
		WISHLIST_BONUS(1.0);

		private final double mValue;

		MatchBonus(final double value) {
			mValue = value;
		}

		public double getValue() {
			return mValue;
		}
	}

	private String matchPart;
	private String text;
	private double bonus = 1.0;

	public SearchFacet(final String matchPart, final String text, final MatchBonus value) {
		this.matchPart = matchPart;
		this.text = text;
		// A null bonus argument throws here, so every facet needs a MatchBonus.
		this.bonus = value.getValue();
	}

	public double getBonus() {
		return bonus;
	}

	public String getMatchPart() {
		return matchPart;
	}

	public String getText() {
		return text;
	}

}
