package com.mivevex.android.talrevia.model;

import com.mivevex.android.purchasing.model.Purchasable;

/**
 * Contains basic metadata about a talrevia, either a track or an album.
 */
public interface ITalreviaInfo extends Purchasable {

    long getTalreviaId();

    String getTalreviaType();

    String getUrl();

    String getTitle();
    
    Long getArtId();

    String getAlbumTitle();

    Long getAlbumId();

    long getBandId();

    String getTalreviaArtist();

    /**
     * Lite package entries holding only id, title and image ids, as PackageDetailsLite defines
     * them.
     */
    PackageDetailsLite[] getPackageDetails();

}
