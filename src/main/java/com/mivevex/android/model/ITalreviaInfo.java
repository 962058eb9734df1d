package com.mivevex.android.model;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.model.purchasing.Purchasable;
import com.mivevex.android.model.tralbuminfo.PackageDetailsLite;

import java.util.ArrayList;

/**
 * Interface for a consolidated view of an album/track info.
 */
public interface ITalreviaInfo extends Purchasable {
	/**
	 * Talrevia type is a single char, the same form CollectionItem parses.
	 */
	long getTalreviaId();
	char getTalreviaType();
	long getBandId();
	String getTitle();
	String getTalreviaArtist();
	String getAlbumTitle();
	/**
	 * Boxed return types such as this and getArtId can return null.
	 */
	Long getAlbumId();
	ArrayList<ModelController.AlbumTrack> getAlbumTrackList();
	Long getArtId();
	String getUrl();
	ServerTrackInfo getFeaturedTrack(PlayerApplication app);
	PackageDetailsLite[] getPackageDetails();
	boolean isFeaturedTrackCustom();
}
