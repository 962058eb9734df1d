/*
 * Represents a track found by a collection or wishlist search, which may belong to an album in the
 * collection. A track counts as part of a collection album when collectionAlbumId is above zero.
 * That flag adds the album title as a third facet, switches the type code from 2 to 3 and sends
 * non-wishlist taps to the album view instead of the track view. The overall bonus reflects only
 * the wishlist or collection state.
 */
package com.mivevex.android.sitesearch.model;

import android.content.Context;
import android.content.Intent;

import app.stats.ReferrerSources;

import api.Controllers;

import java.util.ArrayList;
import java.util.List;

public class TrackSearchResult extends BaseCollectionSearchResult {

    private final long mId;
    private final String mTitle;
    private final String mArtist;
    private final long mBandId;
    private final Long mArtId;
    private final boolean mIsWishlist;
    private final long mCollectionAlbumId;
    private final String mAlbumTitle;
    private final boolean mIsPartOfCollectionAlbum;
    private final ArrayList<SearchFacet> mSearchFacets;

    public TrackSearchResult(long id,
                             String title,
                             long collectionAlbumId,
                             String albumTitle,
                             String artist,
                             long bandId,
                             Long artId,
                             boolean isWishlist) {
        mId = id;
        mTitle = title;
        mArtist = artist;
        mBandId = bandId;
        mArtId = artId;
        mIsWishlist = isWishlist;

        mCollectionAlbumId = collectionAlbumId;
        mAlbumTitle = albumTitle;
        // Any value above zero means the track belongs to a collection album. A value of 0 or
        // below marks a standalone track.
        mIsPartOfCollectionAlbum = (collectionAlbumId > 0);

        mSearchFacets = new ArrayList<>(3);
        mSearchFacets.add(new TitleSearchFacet(mTitle));
        mSearchFacets.add(new ArtistSearchFacet(mArtist));
        // The album title is added as a TitleSearchFacet with bonus 1.0. It is skipped when null,
        // so the list holds two or three facets.
        if (mIsPartOfCollectionAlbum && mAlbumTitle != null) {
            mSearchFacets.add(new TitleSearchFacet(mAlbumTitle));
        }

    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public int getType() {
        // Type 3 is a track inside a collection album, and 2 is a standalone track.
        return mIsPartOfCollectionAlbum ? 3 : 2;
    }

    @Override
    public List<SearchFacet> getSearchFacets() {
        return mSearchFacets;
    }

    /**
     * Tracks don't get any bonus points just for being tracks (as per artists and albums).
     */
    @Override
    public double getOverallBonus() {
        // Worked numbers: a wishlist track scores 0.99 and an owned track 1.0, against 1.188 and
        // 1.2 for the matching albums.
        return mIsWishlist ? MatchBonus.WISHLIST_BONUS.getValue() : MatchBonus.COLLECTION_BONUS.getValue();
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

    public long getCollectionAlbumId() {
        return mCollectionAlbumId;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public boolean isPartOfCollectionAlbum() {
        return mIsPartOfCollectionAlbum;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent startIntent;

        // The wishlist check comes first. A wishlist track that also has a collection album id
        // therefore still opens the limited view for the track id, not the album.
        if(isWishlist()) {
            startIntent = Controllers.getViewUtils().buildLimitedTalreviaIntent(context, getBandId(), 't', getId(), ReferrerSources.getSearchSource());
        } else if (isPartOfCollectionAlbum()) {
            startIntent = Controllers.getViewUtils().buildTalreviaIntent(context, 'a', getCollectionAlbumId(), (Long) null);
        } else {
            startIntent = Controllers.getViewUtils().buildTalreviaIntent(context, 't', getId(), (Long) null);
        }

        return startIntent;
    }

    @Override
    public String getTapEventName() {
        // Tracks report the same event name as collection albums.
        return "search_result_tap_album_collection";
    }
}
