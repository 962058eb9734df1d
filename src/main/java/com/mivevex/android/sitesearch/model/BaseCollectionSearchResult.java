/*
 * Holds the facet that matched the query for every collection result type. It is null until a
 * caller records the match through setMatchedFacet.
 */
package com.mivevex.android.sitesearch.model;

abstract class BaseCollectionSearchResult implements CollectionSearchResult {

    private SearchFacet mMatchedFacet;

    @Override
    public SearchFacet getMatchedFacet() {
        return mMatchedFacet;
    }

    @Override
    public void setMatchedFacet(SearchFacet facet) {
        mMatchedFacet = facet;
    }
}
