/*
 * Describes one track featured in a radio episode, parsed by Gson, and exposes its price,
 * currency, discounts and seller through the Purchasable interface.
 * RadioEpisodeDetails.postProcess fills in two values after parsing, the track number and the
 * currency info. toTrackInfo then converts the track into a player chapter within its episode, and
 * identity, for both equals and hashCode, is the track ID alone.
 */
package com.mivevex.tellato.radio.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.purchasing.data.CurrencyInfo;
import com.mivevex.tellato.purchasing.data.Discount;
import com.mivevex.tellato.purchasing.data.Purchasable;

import java.util.Map;

import util.ObjectUtils;

public class RadioTrackInfo implements Purchasable
{
    /**
     * Boxed so that a missing album ID is null. getTalreviaKey treats null and non-positive values
     * alike.
     */
    private Long albumID;
    private String albumTitle;
    private String albumURL;
    private String artist;
    private long bandID;
    private long bioImageID;
    private String currency;
    private float price;
    /**
     * Set after parsing by RadioEpisodeDetails.postProcess, through setCurrencyInfo, when the
     * track names a currency.
     */
    private CurrencyInfo currencyInfo;
    /**
     * Starts false; setHasBeenViewed is the only method in this class that changes it.
     */
    private boolean hasBeenViewed = false;
    private Map<String, Discount> discounts;
    private boolean isPreorder;
    private boolean isPurchasable;
    private boolean isSetPrice;
    @SerializedName("label")
    private String labelName;
    private String locationText;
    private long[] merchIDs;
    private boolean merchSoldOut;
    private long[] packageImageIDs;
    private boolean requireEmail;
    /**
     * Offset in seconds of this track within the episode's audio; RadioEpisodeDetails subtracts
     * consecutive timecodes to get chapter durations.
     */
    private float timecode;
    private String title;
    private long trackArtID;
    private long trackID;
    /**
     * Assigned 1, 2, 3 and so on in list order by RadioEpisodeDetails.postProcess.
     */
    private int trackNumber;
    private String trackURL;
    private String url;

    private RadioTrackInfo()
    {
    }

    /**
     * Two tracks are equal when their track IDs match, whatever their other fields; hashCode
     * likewise hashes only the ID.
     */
    @Override public boolean equals(Object obj)
    {
        boolean eq = obj instanceof RadioTrackInfo;
        if(eq)
        {
            RadioTrackInfo other = (RadioTrackInfo) obj;
            eq = other.getID() == getID(); // Treat tracks with same IDs as equal
        }
        return eq;
    }

    public Long getAlbumID()
    {
        return albumID;
    }

    public String getAlbumTitle()
    {
        return albumTitle;
    }

    public String getAlbumURL()
    {
        return albumURL;
    }

    public String getArtist()
    {
        return artist;
    }

    @Override public long getBandID()
    {
        return bandID;
    }

    public long getBioImageID()
    {
        return bioImageID;
    }

    @Override public String getCurrency()
    {
        return currency;
    }

    @Override public CurrencyInfo getCurrencyInfo()
    {
        return currencyInfo;
    }

    @Override public Map<String, Discount> getDiscounts()
    {
        return discounts;
    }

    public long getID()
    {
        return trackID;
    }

    public String getLabelName()
    {
        return labelName;
    }

    public String getLocationText()
    {
        return locationText;
    }

    public long[] getMerchIDs()
    {
        return merchIDs;
    }

    public long[] getPackageImageIDs()
    {
        return packageImageIDs;
    }

    @Override public float getPrice()
    {
        return price;
    }

    /**
     * The selling band is the same bandID that getBandID returns.
     */
    @Override public long getSellingBandID()
    {
        return bandID;
    }

    public float getTimeCodeSeconds()
    {
        return timecode;
    }

    public String getTitle()
    {
        return title;
    }

    public long getTrackArtID()
    {
        return trackArtID;
    }

    public int getTrackNumber()
    {
        return trackNumber;
    }

    public String getTrackURL()
    {
        return trackURL;
    }

    /** Album key when an album ID is set, otherwise the track key. */
    public String getTalreviaKey()
    {
        // For example album ID 42 gives "a42", while a null or zero album ID with track ID 7 gives
        // "t7".
        return albumID != null && albumID > 0 ? "a" + albumID : "t" + trackID;
    }

    public String getURL()
    {
        return url;
    }

    public boolean hasBeenViewed()
    {
        return hasBeenViewed;
    }

    @Override public int hashCode()
    {
        return ObjectUtils.hashAll(RadioTrackInfo.class, getID());
    }

    public boolean isMerchSoldOut()
    {
        return merchSoldOut;
    }

    @Override public boolean isPreorder()
    {
        return isPreorder;
    }

    public boolean isPurchasable()
    {
        return isPurchasable;
    }

    public boolean isRequireEmail()
    {
        return requireEmail;
    }

    @Override public boolean isSetPrice()
    {
        return isSetPrice;
    }

    public void setCurrencyInfo(CurrencyInfo currencyInfo)
    {
        this.currencyInfo = currencyInfo;
    }

    public void setHasBeenViewed(boolean hasBeenViewed)
    {
        this.hasBeenViewed = hasBeenViewed;
    }

    public void setTrackNumber(int trackNumber)
    {
        this.trackNumber = trackNumber;
    }

    /**
     * Builds a RADIO player track from this track's own fields, but with the stream URL and
     * duration the caller supplies; the Chapter metadata records the parent show ID, the show's
     * full duration and this track's timecode.
     */
    public TrackInfo toTrackInfo(long parentShowId, String streamingUrl,
        float parentShowDurationSeconds, float durationSeconds)
    {
        TrackInfo track = new TrackInfo(TrackInfo.TrackType.RADIO, trackID, bandID, title, artist,
            durationSeconds, streamingUrl, trackArtID, albumID, albumTitle, null,
            trackNumber, false, true, url);
        track.setMetadata(new TrackMetadata.Chapter(parentShowId, parentShowDurationSeconds,
            timecode));
        return track;
    }
}
