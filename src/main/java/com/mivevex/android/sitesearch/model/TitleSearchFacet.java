/*
 * A facet that holds title text: an album title, a track title or a track's album title. Its fixed
 * bonus of 1.0 leaves title matches unweighted, whereas artist facets get 1.01.
 */
package com.mivevex.android.sitesearch.model;

public class TitleSearchFacet implements SearchFacet {

    private static final double BONUS_VALUE = 1.0;
    private final String mText;

    TitleSearchFacet(String text) {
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
