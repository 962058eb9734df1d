/*
 * Describes one track with its ids, pricing, ownership and wishlist flags, and its stream and
 * share URLs, and converts it to a TrackInfo. equals and hashCode rest on trackID alone. Some
 * fields are filled after loading through setters such as setArtID, setAlbumTitle and
 * setCustomArtist. The transient trackType lets a caller relabel the track before toTrackInfo.
 */
package com.mivevex.tellato.talrevia.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.player.data.TrackInfo;

import util.ObjectUtils;
import util.StringUtils;

public class UnownedTalreviaTrack {
    private String albumURL;
    private long trackID;
    private long bandID;

    private String title;
    /**
     * Set through setCustomArtist, for example by UnownedTalreviaDetails.postProcess when bandName
     * differs from the release artist.
     */
    private String customArtist;

    private String bandName;
    private int trackNumber;
    private double price;
    private String currency;
    /**
     * The release's streamable count compares this with 0, so a track with zero duration is left
     * out of that count.
     */
    private float duration;
    private long[] merchIDs;
    private boolean merchSoldOut;
    private boolean isPurchasable;
    private boolean isOwned;
    private boolean isSetPrice;

    private boolean isStreamable;

    private boolean isAlbumWishlisted;
    private boolean isAlbumPurchasable;
    private boolean isAlbumOwned;
    private boolean isWishlisted;

    private Long artID;
    private Long albumID;
    private String albumTitle;
    private String lyrics;

    @SerializedName("label")
    private String labelName;

    private String trackURL;
    private String statName;
    private Long labelID;

    /**
     * Gson reads either the "streaming_url" or the "streaming_urls" key into this object and
     * writes it back under "streaming_url".
     */
    @SerializedName(value = "streaming_url", alternate = "streaming_urls")
    private StreamingUrls streamingURLs;

    /**
     * Transient, so never read from the payload. Null means UNOWNED_TALREVIA in getTrackType and
     * toTrackInfo.
     */
    private transient TrackInfo.TrackType trackType;

    /**
     * After this call, getStreamingURL returns null and toTrackInfo passes no stream URL.
     */
    public void clearStreamingURL() {
        streamingURLs = null;
    }

    /**
     * Two tracks are equal when their ids match, whatever their other fields hold. hashCode hashes
     * the class with the same id, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object object) {
        boolean result;

        if (object instanceof UnownedTalreviaTrack) {
            UnownedTalreviaTrack talreviaTrack = (UnownedTalreviaTrack) object;
            result = talreviaTrack.getID() == getID();

        } else {
            result = false;
        }
        return result;
    }

    public Long getAlbumID() {
        return albumID;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public Long getArtID() {
        return artID;
    }

    public long getBandID() {
        return bandID;
    }

    public String getBandName() {
        return bandName;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCustomArtist() {
        return customArtist;
    }

    public float getDuration() {
        return duration;
    }

    public long getID() {
        return trackID;
    }

    public String getLyrics() {
        return lyrics;
    }

    /**
     * Returns the array itself, so any change a caller makes to it also changes this track.
     */
    public long[] getMerchIDs() {
        return merchIDs;
    }

    public double getPrice() {
        return price;
    }

    /**
     * When the track can't be bought on its own and albumURL is non-empty, the album URL is
     * shared; otherwise the track URL, which may be null. For example, isPurchasable false with
     * albumURL set gives albumURL.
     */
    public String getShareURL() {
        String result = null;

        if (!isPurchasable && !StringUtils.isEmpty(albumURL)) {
            result = albumURL;
        } else {
            result = trackURL;
        }
        return result;
    }

    public String getStatName() {
        return statName;
    }

    /**
     * Uses the standard (non-V0) streaming URL
     * @return URL or null
     */
    public String getStreamingURL() {
        return streamingURLs == null ? null : streamingURLs.getUrl(false);
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public TrackInfo.TrackType getTrackType() {
        return trackType != null ? trackType : TrackInfo.TrackType.UNOWNED_TALREVIA;
    }

    public String getTrackURL() {
        return trackURL;
    }

    public boolean hasLyrics() {
        return !StringUtils.isEmpty(lyrics);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashAll(getClass(), getID());
    }

    public boolean isAlbumOwned() {
        return isAlbumOwned;
    }

    public boolean isAlbumPurchasable() {
        return isAlbumPurchasable;
    }

    public boolean isAlbumWishlisted() {
        return isAlbumWishlisted;
    }

    public boolean isMerchSoldOut() {
        return merchSoldOut;
    }

    public boolean isOwned() {
        return isOwned;
    }

    public boolean isPurchasable() {
        return isPurchasable;
    }

    public boolean isSetPrice() {
        return isSetPrice;
    }

    public boolean isStreamable() {
        return isStreamable;
    }

    public boolean isWishlisted() {
        return isWishlisted;
    }

    public void setAlbumID(Long albumID) {
        this.albumID = albumID;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public void setArtID(Long artID) {
        this.artID = artID;
    }

    public void setCustomArtist(String customArtist) {
        this.customArtist = customArtist;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public void setStatName(String statName) {
        this.statName = statName;
    }

    public void setTrackType(TrackInfo.TrackType trackType) {
        this.trackType = trackType;
    }

    public TrackInfo toTrackInfo() {
        // Shorthand for toTrackInfo(null), which shares the URL from getShareURL.
        return toTrackInfo(null);
    }

    /**
     * An override that StringUtils.isEmpty reports as empty falls back to getShareURL. The stream
     * URL always comes from the non-V0 choice in getStreamingURL. The arguments are positional, so
     * their order must match the TrackInfo constructor, including the two fixed boolean values.
     */
    public TrackInfo toTrackInfo(String shareUrlOverride) {
        return new TrackInfo(
                trackType != null ? trackType : TrackInfo.TrackType.UNOWNED_TALREVIA,
                trackID,
                bandID,
                title,
                bandName,
                duration,
                getStreamingURL(),
                artID,
                albumID,
                albumTitle,
                customArtist,
                trackNumber,
                false,
                true,
                StringUtils.isEmpty(shareUrlOverride) ? getShareURL() : shareUrlOverride
        );
    }

    private UnownedTalreviaTrack() {}
}
