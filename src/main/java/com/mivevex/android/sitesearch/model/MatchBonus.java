/*
 * Ranking multipliers. Artist facets get 1.01 and album results 1.2. A wishlist item gets 0.99,
 * which puts it just under an owned item at 1.0.
 */
package com.mivevex.android.sitesearch.model;

public enum MatchBonus {

    ARTIST_BONUS(1.01),
    ALBUM_BONUS(1.2),
    WISHLIST_BONUS(0.99),
    COLLECTION_BONUS(1.0),
    ;

    private final double mValue;

    MatchBonus(double value) {
        mValue = value;
    }

    public double getValue() {
        return mValue;
    }

}
