/*
 * Holds one track of a show, read from its track info: IDs, start time, text, links and the
 * purchase data behind the Purchasable interface. The start time is whole seconds. The duration is
 * left unset here, and BCWeeklyShow fills it from the next track's start or the show's end.
 */
package com.mivevex.android.bcweekly.model;

import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.tellato.bcweekly.data.BCWeeklyTrackInfo;

public class BCWeeklyTrack implements Purchasable {
    private final PurchasableMetaData mPurchasableData;
    private final PurchaseInfo mPurchaseInfo;
    public final long showID, artID;
    public final long trackNumber, trackID, albumID, bandID, timecode;
    public final String title, location, pageUrl, albumTitle, artist, albumPageUrl;
    public final String trackPageUrl;
    public final long bioImageID;
    public boolean isPreorder;
    /**
     * Seconds; 0 until BCWeeklyShow sets it while building its track list.
     */
    public float duration;

    public BCWeeklyTrack(long showID, int trackNumber, BCWeeklyTrackInfo trackInfo) {
        this.showID = showID;
        this.trackNumber = trackNumber;

        trackID = trackInfo.getId();
        artID = trackInfo.getTrackArtId();
        // The cast drops fractional seconds, so 95.7 becomes 95.
        timecode = (long) trackInfo.getTimeCodeSeconds();
        // A missing album becomes -1, and the purchase data below then takes the track path.
        albumID = trackInfo.getAlbumId() != null ? trackInfo.getAlbumId() : -1;
        bandID = trackInfo.getBandId();
        bioImageID = trackInfo.getBioImageId();
        title = trackInfo.getTitle();
        pageUrl = trackInfo.getUrl();
        artist = trackInfo.getArtist();
        trackPageUrl = trackInfo.getTrackUrl();
        albumPageUrl = trackInfo.getAlbumUrl();
        albumTitle = trackInfo.getAlbumTitle();
        location = trackInfo.getLocationText();
        isPreorder = trackInfo.isPreorder();

        mPurchaseInfo = new PurchaseInfo(trackInfo.getCurrency(),
                                         trackInfo.isSetPrice(),
                                         trackInfo.getPrice(),
                                         trackInfo.isRequireEmail(),
                                         false);

        // With an album, the item is type "a" keyed by album ID; without one (-1), type "t" keyed
        // by track ID. The link prefers the album page, then the track page, then the general URL.
        mPurchasableData = new PurchasableMetaData(
                albumID == -1 ? "t" : "a",
                albumID == -1 ? trackID : albumID,
                title, bandID, artist,
                new long[]{artID},
                true,
                trackInfo.isPurchasable(),
                trackInfo.isPreorder(),
                0,
                trackInfo.getLabelName(),
                albumPageUrl != null ? albumPageUrl : trackPageUrl != null ? trackPageUrl : pageUrl,
                trackInfo.getMerchIds()
        );
    }

    @Override
    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    @Override
    public PurchasableMetaData getPurchasableMetadata() {
        return mPurchasableData;
    }

}
