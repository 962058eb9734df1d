/*
 * Represents one album found by a collection or wishlist search and supplies what ranking and
 * navigation need from it. Two search facets are built in the constructor: the title with bonus
 * 1.0 and the artist with bonus 1.01. The overall bonus multiplies the album weight by a wishlist
 * or collection weight. getIntent opens a limited view for wishlist items and the full view
 * otherwise.
 */
package com.mivevex.android.sitesearch.model;

import android.content.Context;
import android.content.Intent;

import app.stats.ReferrerSources;

import api.Controllers;

import java.util.ArrayList;
import java.util.List;

public class AlbumSearchResult extends BaseCollectionSearchResult {

    private final long mId;
    private final String mTitle;
    private final String mArtist;
    private final long mBandId;
    private final Long mArtId;
    private final boolean mIsWishlist;
    private final List<SearchFacet> mSearchFacets;

    public AlbumSearchResult(long id,
                             String title,
                             String artist,
                             long bandId,
                             Long artId,
                             boolean isWishList) {

        mId = id;
        mTitle = title;
        mArtist = artist;
        mBandId = bandId;
        mArtId = artId;
        mIsWishlist = isWishList;

        // Facets are built once, in a fixed order: title, then artist. getSearchFacets hands back
        // this same list instance on every call.
        mSearchFacets = new ArrayList<>(2);
        mSearchFacets.add(new TitleSearchFacet(mTitle));
        mSearchFacets.add(new ArtistSearchFacet(mArtist));
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public List<SearchFacet> getSearchFacets() {
        return mSearchFacets;
    }

    @Override
    public double getOverallBonus() {
        // Worked numbers: a wishlist album scores 1.2 * 0.99 = 1.188, and a collection album
        // scores 1.2 * 1.0 = 1.2. Owned albums therefore rank slightly above wishlisted ones.
        return MatchBonus.ALBUM_BONUS.getValue() * (mIsWishlist ? MatchBonus.WISHLIST_BONUS.getValue() : MatchBonus.COLLECTION_BONUS.getValue());
    }

    @Override
    public Intent getIntent(Context context) {

        Intent startIntent;

        // A wishlist album gets the limited view, which needs the band id and the search referrer.
        // An owned album gets the full view keyed by 'a' and its own id.
        if(isWishlist()) {
            startIntent = Controllers.getViewUtils().buildLimitedTalreviaIntent(context, getBandId(), 'a', getId(), ReferrerSources.getSearchSource());
        } else {
            startIntent = Controllers.getViewUtils().buildTalreviaIntent(context, 'a', getId(), (Long) null);
        }

        return startIntent;
    }

    @Override
    public int getType() {
        // Type code for albums. BandSearchResult uses 0, and TrackSearchResult uses 2 or 3.
        return 1;
    }

    public String getArtist() {
        return mArtist;
    }

    public long getBandId() {
        return mBandId;
    }

    public Long getArtId() {
        return mArtId;
    }

    public boolean isWishlist() {
        return mIsWishlist;
    }

    @Override
    public String getTapEventName() {
        return "search_result_tap_album_collection";
    }

    public String getTitle() {
        return mTitle;
    }
}
