/*
 * Reads track title, artist, album name and ids; getId and getAlbumId each take a default id.
 */
package com.mivevex.android.playback.model;

public interface TrackMetadata {

    String getTitle(long albumId);

    String getTrackArtistName(long albumId);

    String getAlbumName( long defaultId );

    long getId( long defaultId );

    long getAlbumId( long defaultId );
}
