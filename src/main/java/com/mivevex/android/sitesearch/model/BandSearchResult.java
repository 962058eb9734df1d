/*
 * Represents a band found by a collection search. It exposes its name as its only facet, has a
 * neutral overall bonus and uses type code 0. A tap opens the band page for its id.
 */
package com.mivevex.android.sitesearch.model;

import android.content.Context;
import android.content.Intent;

import api.Controllers;

import java.util.ArrayList;
import java.util.List;

public class BandSearchResult extends BaseCollectionSearchResult {

    private final long mId;
    private final String mName;
    private final Long mImageId;
    private final String mLocation;
    private final List<SearchFacet> mSearchFacets;

    public BandSearchResult(long id,
                            String name,
                            Long imageId,
                            String location) {
        mId = id;
        mName = name;
        mImageId = imageId;
        mLocation = location;

        // The band name is wrapped as an ArtistSearchFacet, so a name match earns the artist bonus
        // of 1.01 rather than the title bonus of 1.0.
        mSearchFacets = new ArrayList<>(1);
        mSearchFacets.add(new ArtistSearchFacet(mName));
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public List<SearchFacet> getSearchFacets() {
        return mSearchFacets;
    }

    public String getName() {
        return mName;
    }

    public Long getImageId() {
        return mImageId;
    }

    public String getLocation() {
        return mLocation;
    }

    @Override
    public Intent getIntent(Context context) {
        return Controllers.getViewUtils().createBandIntent(context, this.getId(), null);
    }

    @Override
    public double getOverallBonus() {
        // A neutral multiplier. An album is weighted 1.2 by comparison, so a band gets no boost
        // for its kind.
        return 1.0;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getTapEventName() {
        return "search_result_tap_artist";
    }
}
