/*
 * Defines the contract for collection search entries: a type code, an id, an intent for taps,
 * facets to match with their own bonuses, an overall ranking multiplier, a slot for the matched
 * facet and an analytics event name.
 */
package com.mivevex.android.sitesearch.model;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public interface CollectionSearchResult {
    int getType();

    long getId();

    Intent getIntent(Context context);

    List<SearchFacet> getSearchFacets();

    double getOverallBonus();

    SearchFacet getMatchedFacet();

    void setMatchedFacet(SearchFacet facet);

    String getTapEventName();
}
