/*
 * A facet that holds an artist or band name, carrying the fixed artist bonus of 1.01. The bonus is
 * read from MatchBonus once, when the class is initialised. The package-private constructor limits
 * creation to the model classes.
 */
package com.mivevex.android.sitesearch.model;

public class ArtistSearchFacet implements SearchFacet {

    private static final double BONUS_VALUE = MatchBonus.ARTIST_BONUS.getValue();
    private final String mText;

    ArtistSearchFacet(String text) {
        mText = text;
    }

    @Override
    public String getText() {
        return mText;
    }

    @Override
    public double getBonus() {
        return BONUS_VALUE;
    }

}
