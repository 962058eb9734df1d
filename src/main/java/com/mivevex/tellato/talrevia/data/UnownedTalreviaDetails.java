/*
 * Models a release whose type code is "a" or "t", with its tracks, band, art, tags, merch packages
 * and purchase data, and implements Purchasable over those fields. Once the fields are filled,
 * postProcess looks up currencyInfo from the currency code and pushes release-level defaults down
 * to the tracks. Until postProcess runs, the tracks lack those defaults. The track helpers find a
 * track by id or by streamability and return null when nothing matches. getReleaseDateString
 * builds its display text from the seconds-based releaseDate and caches it.
 */
package com.mivevex.tellato.talrevia.data;

import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.purchasing.data.CurrencyInfo;
import com.mivevex.tellato.purchasing.data.Discount;
import com.mivevex.tellato.purchasing.data.Purchasable;

import app.download.ErrorResponse;

import tellato.purchasing.PurchaseRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import util.DateUtils2;

public class UnownedTalreviaDetails extends ErrorResponse implements Purchasable {
    public String about;
    public String bandcampUrl;
    public String credits;
    public long id;
    public int numDownloadableTracks;
    public String title;
    public String type;
    public List<UnownedTalreviaTrack> tracks;
    public Long featuredTrackID;
    public List<Tag> tags;
    public String talreviaArtist;
    public BandInfo band;
    public Long artID;
    /**
     * Seconds since the epoch; getReleaseDateString multiplies it by 1000 before comparing it with
     * the clock.
     */
    public Long releaseDate;
    public boolean hasDigitalDownload;
    /**
     * Keyed by merch id written as decimal text; getMerchIDs parses these keys back into longs.
     */
    public Map<String, PackageDetailsLite> packageDetailsLite;
    public List<Long> packageArt;
    public boolean merchSoldOut;
    public Long labelID;
    public String label;
    public int streamingLimit;
    /**
     * Cache for getReleaseDateString; once it is non-null, it is returned unchanged.
     */
    public String releaseDateString;

    // purchasable fields
    public boolean freeDownload;
    public float price;
    public boolean isSetPrice;
    public boolean isPreorder;
    public String currency;
    public boolean requireEmail;
    private Map<String, Discount> discounts;
    public CurrencyInfo currencyInfo;

    public boolean isWishlisted;
    public boolean isPurchasable;
    public String albumTitle;
    public Long albumID;

    /**
     * Gets the index from firstStreamableTrackIndex, so the result is null when no track is
     * streamable. tracks must be non-null.
     */
    public UnownedTalreviaTrack firstStreamableTrack() {
        UnownedTalreviaTrack result;

        Integer index = firstStreamableTrackIndex();
        if (index != null) {
            result = tracks.get(index);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Scans in list order and stops at the first streamable track, ignoring duration. For example,
     * streamable flags [false, true, true] give 1.
     */
    public Integer firstStreamableTrackIndex() {
        Integer result = null;

        for (int i = 0; i < tracks.size(); i++) {
            UnownedTalreviaTrack track = tracks.get(i);
            if (track.isStreamable()) {
                result = i;
                break;
            }
        }
        return result;
    }

    public String getAbout() {
        return about;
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

    public BandInfo getBand() {
        return band;
    }

    /**
     * Reads the id from band, which must be non-null; getSellingBandID returns the same value.
     */
    @Override
    public long getBandID() { return band.getID(); }

    public String getBandcampUrl() {
        return bandcampUrl;
    }

    public String getCredits() {
        return credits;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public CurrencyInfo getCurrencyInfo() {
        return currencyInfo;
    }

    @Override
    public Map<String, Discount> getDiscounts() {
        return discounts;
    }

    public Long getFeaturedTrackID() {
        return featuredTrackID;
    }

    public long getID() {
        return id;
    }

    /**
     * Returns the list position of the first track with this id, or null when tracks is null or no
     * id matches.
     */
    public Integer getIndexForTrackID(long trackID) {
        Integer result = null;

        if (tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getID() == trackID) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public String getLabel() {
        return label;
    }

    public Long getLabelID() {
        return labelID;
    }

    /**
     * Builds a new list on each call by parsing the package map keys with Long.valueOf, in the
     * map's key order. A non-numeric key throws NumberFormatException, and a null map gives an
     * empty list.
     */
    public List<Long> getMerchIDs() {
        List<Long> result = new ArrayList<>();
        if (packageDetailsLite != null) {
            for (String merchIdText : packageDetailsLite.keySet()) {
                result.add(Long.valueOf(merchIdText));
            }
        }
        return result;
    }

    public int getNumDownloadableTracks() {
        return numDownloadableTracks;
    }

    public List<Long> getPackageArt() {
        return packageArt;
    }

    public Map<String, PackageDetailsLite> getPackageDetailsLite() {
        return packageDetailsLite;
    }

    @Override
    public float getPrice() {
        return price;
    }

    public Long getReleaseDate() {
        return releaseDate;
    }

    /**
     * Works the text out once and caches it. releaseDate is in seconds, so 1000 becomes 1,000,000
     * ms, which lies before the current time and gives text starting "Released ". A moment in the
     * future gives "Releases on ", and a null date gives the unknown message.
     */
    public String getReleaseDateString() {
        if (releaseDateString != null) {
            return releaseDateString;
        } else if (releaseDate != null) {
            long millis = releaseDate * 1000L;
            releaseDateString = (millis < System.currentTimeMillis() ? "Released " : "Releases on ")
                    + DateUtils2.formatGmtDate(new Date(millis));
        } else {
            releaseDateString = "Release date unknown.";
        }
        return releaseDateString;
    }

    @Override
    public long getSellingBandID() {
        return band.getID();
    }

    public int getStreamingLimit() {
        return streamingLimit;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Unlike getIndexForTrackID, this iterates tracks without a null check, so tracks must be set.
     * It returns null when no id matches.
     */
    public UnownedTalreviaTrack getTrackByID(long trackID) {
        UnownedTalreviaTrack result = null;

        for (UnownedTalreviaTrack track : tracks) {
            if (track.getID() == trackID) {
                result = track;
                break;
            }
        }
        return result;
    }

    public List<UnownedTalreviaTrack> getTracks() {
        return tracks;
    }

    public String getTalreviaArtist() {
        return talreviaArtist;
    }

    /**
     * Same key shape as the CollectedByMap lookups, e.g. type "a" and id 42 give "a42".
     */
    public String getTalreviaKey() {
        return type + String.valueOf(id);
    }

    public String getType() {
        return type;
    }

    /**
     * type must be non-null. Only the exact code "a" counts here and isTrack checks for "t", so
     * any other code is neither an album nor a track.
     */
    public boolean isAlbum() {
        return type.equals("a");
    }

    public boolean isCustomArtist() {
        // Throws if band or its name is null. A null talreviaArtist counts as a custom artist.
        return !band.getName().equals(talreviaArtist);
    }

    public boolean isFreeDownload() {
        return freeDownload;
    }

    public boolean isHasDigitalDownload() {
        return hasDigitalDownload;
    }

    public boolean isMerchSoldOut() {
        return merchSoldOut;
    }

    @Override
    public boolean isPreorder() {
        return isPreorder;
    }

    public boolean isPurchasable() {
        return isPurchasable;
    }

    public boolean isRequireEmail() {
        return requireEmail;
    }

    @Override
    public boolean isSetPrice() {
        return isSetPrice;
    }

    public boolean isTrack() {
        return type.equals("t");
    }

    public boolean isWishlisted() {
        return isWishlisted;
    }

    /**
     * Counts the tracks that are streamable and also have a positive duration, so the count can be
     * lower than the number of streamable tracks. For example, two streamable tracks with
     * durations 0 and 120 give 1. tracks must be non-null.
     */
    public Integer numStreamableTracks() {
        Integer result = 0;

        for (int i = 0; i < tracks.size(); i++) {
            UnownedTalreviaTrack track = tracks.get(i);
            if (track.isStreamable() && track.getDuration() > 0f) {
                result++;
            }
        }
        return result;
    }

    /**
     * Must run after the fields are populated, since it reads currency, tracks, artID, title and
     * type. Art id and album title are filled only on tracks where they are still null, while
     * customArtist is set whenever the band name differs.
     */
    public void postProcess() {
        // Replaces currencyInfo with the repository's entry for the currency code.
        currencyInfo = PurchaseRepository.getInstance().getCurrencyInfo(currency);

        if (tracks != null) {
            for (UnownedTalreviaTrack track : tracks) {
                // getTalreviaArtist() must be non-null whenever a track has a band name, or equals
                // throws.
                if (track.getBandName() != null && !getTalreviaArtist().equals(track.getBandName())) {
                    track.setCustomArtist(track.getBandName());
                }

                // A track without its own art falls back to the release's art id.
                if (track.getArtID() == null) {
                    track.setArtID(getArtID());
                }

                // Only album releases pass their title down to the tracks as the album title.
                if (isAlbum() && track.getAlbumTitle() == null) {
                    track.setAlbumTitle(getTitle());
                }
            }
        }
    }

    public void setIsWishlisted(boolean isWishlisted) {
        this.isWishlisted = isWishlisted;
    }

    private UnownedTalreviaDetails() {}
}
