/*
 * One piece of text a result can be matched on, together with the multiplier applied when a match
 * lands on it.
 */
package com.mivevex.android.sitesearch.model;

public interface SearchFacet {
    String getText();

    double getBonus();
}
