/*
 * Holds one collection item in full, including its tracks, band info, dates and user notes, and
 * implements CollectionOrderable so the comparers can sort it. Reflection fills the fields through
 * the private no-argument constructor. The public constructor turns a zero featured track ID into
 * null and null tracks into an empty list. The emptyStub factories build placeholders carrying
 * only a token, or a token plus type and ID. The share URL, release date text and first streamable
 * track are computed from stored fields on demand, and needsFullItemSync uses them to decide
 * whether a full sync is needed.
 */
package com.mivevex.tellato.collection.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.collection.model.ItemIds;
import util.DateUtils2;
import util.StringUtils;

public class CollectionItem implements CollectionOrderable {

    private String about;
    private long bandID;
    private String artist;
    private List<CollectionTrack> tracks;
    private Long artID;
    /**
     * Purchase, release, mod and preorder dates are kept as raw numbers; the Millis getters
     * multiply them by 1000.
     */
    private long purchaseDate;
    private Long releaseDate;
    private long modDate;
    /**
     * Read by needsFullItemSync, where null or 0 means an album has not been fully synced.
     */
    private Long albumSyncDate;
    private String pageURL;
    private String credits;
    /**
     * Boxed fields such as index, featuredTrackID and releaseDate may be null; primitive fields
     * default to 0 or false.
     */
    private Integer index;
    /**
     * Maps the JSON key "hidden" onto isHidden through Gson.
     */
    @SerializedName("hidden")
    private boolean isHidden;
    private String why;
    private String whyEdited;
    private Long featuredTrackID;
    private String giftSenderName;
    private String giftSenderNote;
    private String token;
    private String talreviaType;
    private long talreviaID;
    private String title;
    private Long preorderReleaseDate;
    private boolean isPreorder;
    private CollectionBandInfo bandInfo;

    private int playCount;
    private Long lastPlayDate;

    /**
     * Cache for getReleaseDateString, filled on its first call.
     */
    private String releaseDateString;

    @SuppressWarnings("unused")
    private CollectionItem() {
        // reflection only
    }

    /**
     * Stub with only the token set. The type is null and the ID is 0, so getCollectionID gives
     * "null0". Tracks stay null, and getTracks substitutes an empty list for them.
     */
    public static CollectionItem emptyStub(final String token) {
        return new CollectionItem(token);
    }

    /**
     * Builds one stub per token in the same order; duplicate tokens give duplicate stubs, and an
     * empty list gives an empty result.
     */
    public static List<CollectionItem> emptyStubs(List<String> tokens) {
        final List<CollectionItem> items = new ArrayList<CollectionItem>(tokens.size());
        for (final String token : tokens) {
            items.add(emptyStub(token));
        }
        return items;
    }

    /**
     * Shared by both emptyStub factories; leaves every field except the token at its default.
     */
    private CollectionItem(final String token) {
        this.token = token;
    }

    /**
     * Also sets the type and ID, so getCollectionID and getTalreviaKey return real keys.
     */
    public static CollectionItem emptyStub(final String collectionItemToken, final String talreviaType, final long talreviaID) {
        CollectionItem emptyStub = new CollectionItem(collectionItemToken);
        emptyStub.talreviaType = talreviaType;
        emptyStub.talreviaID = talreviaID;
        return emptyStub;
    }

    public void clearFeaturedTrackID() {
        featuredTrackID = null;
    }

    @Override
    public boolean equals(Object o) {
        // Items are equal when their tokens match; hashCode also uses only the token.
        return o instanceof CollectionItem &&
               ((CollectionItem) o).getToken().equals(token);
    }

    /**
     * Returns the index of the first track with an audio URL and a positive duration, or null when
     * tracks is null or no track qualifies. Example: a track with no URL, then one with a URL but
     * duration 0, then one with a URL and duration 180, gives 2.
     */
    public Integer firstStreamableTrackIndex() {
        if (tracks != null) {
            for (int i = 0; i < tracks.size(); ++i) {
                CollectionTrack track = tracks.get(i);

                if (track.getAudioURL() != null && track.getDuration() > 0.f) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * True if any of the item's tracks is downloadable.
     */
    public boolean isDownloadable() {
        for (CollectionTrack track : tracks) {
            if (track.isDownloadable()) {
                return true;
            }
        }
        return false;
    }

    public String getAbout() {
        return about;
    }
    @Override
    public Long getAddedDateForSorting() {
        return getModDate();
    }
    public Long getArtID() {
        return artID;
    }
    @Override
    public String getArtist() {
        return artist;
    }
    public long getBandID() {
        return bandID;
    }
    public CollectionBandInfo getBandInfo() {
        return bandInfo;
    }
    public String getCollectionID() {
        return "" + getTalreviaType() + getTalreviaID();
    }
    public String getCredits() {
        return credits;
    }
    public Long getFeaturedTrackID() {
        return featuredTrackID;
    }
    /**
     * Scans the tracks for the one whose ID matches the featured ID and returns its title. Returns
     * null when no featured ID is set or no track matches.
     */
    public String getFeaturedTrackName() {
        if (featuredTrackID != null) {
            for (int i = 0; i < tracks.size(); i++) {
                CollectionTrack track = tracks.get(i);

                if (track.getID() == featuredTrackID) {
                    return track.getTitle();
                }
            }
        }
        return null;
    }
    public String getGiftSenderName() {
        return giftSenderName;
    }
    public String getGiftSenderNote() {
        return giftSenderNote;
    }
    @Override
    public long getID() { return getTalreviaID(); }
    public Integer getIndex() {
        return index;
    }
    /**
     * Position of the track with this ID in the tracks list, or null when it is absent.
     */
    public Integer getIndexForTrackID(long trackID) {
        for (int i = 0; i < tracks.size(); ++i) {
            if (tracks.get(i).getID() == trackID) {
                return i;
            }
        }
        return null;
    }
    @Override
    public Long getLastPlayDate() {
        return lastPlayDate;
    }
    @Override
    public Long getModDate() {
        return modDate;
    }
    /**
     * Same stored value as getModDate, returned as a primitive.
     */
    public long getModDateSeconds() {
        return modDate;
    }
    public String getPageURL() {
        return pageURL;
    }
    @Override
    public int getPlayCount() {
        return playCount;
    }
    /**
     * Keeps null as null; otherwise multiplies by 1000, e.g. 1500 becomes 1500000.
     */
    public Long getPreorderReleaseDateMillis() {
        return (preorderReleaseDate == null) ? null : 1000L * preorderReleaseDate;
    }
    public Long getPreorderReleaseDateSeconds() {
        return preorderReleaseDate;
    }
    public long getPurchaseDateMillis() {
        return 1000L * purchaseDate;
    }
    public long getPurchaseDateSeconds() {
        return purchaseDate;
    }
    public Long getReleaseDateMillis() {
        return (releaseDate == null) ? null : 1000L * releaseDate;
    }
    public Long getReleaseDateSeconds() {
        return releaseDate;
    }
    /**
     * Composes the release date text once and caches it.
     */
    public String getReleaseDateString() {
        // Once set, the cached text is returned unchanged, so the released-or-upcoming wording
        // reflects the time of the first call.
        if (releaseDateString != null) {
            return releaseDateString;
        }

        if (releaseDate != null) {
            // The stored value is multiplied by 1000 to give milliseconds, which are compared with
            // the current clock and then formatted.
            long timeMillis = 1000L * releaseDate;
            boolean isReleased = timeMillis < System.currentTimeMillis();
            releaseDateString = (isReleased ? "Released " : "Releases on ") + DateUtils2.formatGmtDate(new Date(timeMillis));

        } else {
            releaseDateString = "Release date unknown.";
        }
        return releaseDateString;
    }
    /**
     * The band page URL joined with the item's page URL, or null if either is missing.
     */
    public String getShareURL() {
        // Needs a non-empty item page URL, a band info and a non-empty band page URL. The two are
        // joined with no separator, so "band" and "/album/x" give "band/album/x".
        if (!StringUtils.isEmpty(pageURL) && bandInfo != null &&
                 !StringUtils.isEmpty(bandInfo.getPageURL())) {
            return bandInfo.getPageURL() + pageURL;
        }
        return null;
    }
    @Override
    public String getTitle() {
        return title;
    }
    public String getToken() {
        return token;
    }
    /**
     * Returns the track object with this ID, or null when none matches.
     */
    public CollectionTrack getTrackByID(long trackID) {
        for (CollectionTrack track : tracks) {
            if (track.getID() == trackID) {
                return track;
            }
        }
        return null;
    }
    public List<CollectionTrack> getTracks() {
        // When tracks is null, a fresh empty list is returned, so additions to it are not kept on
        // the item.
        return tracks == null ? new ArrayList<CollectionTrack>(0) : tracks;
    }
    public long getTalreviaID() {
        return talreviaID;
    }
    public String getTalreviaKey() {
        return getTalreviaType() + getTalreviaID();
    }
    @Override
    public String getTalreviaType() {
        return talreviaType;
    }
    public String getWhy() {
        return why;
    }
    public String getWhyEdited() {
        return whyEdited;
    }
    @Override
    public int hashCode() {
        return token.hashCode();
    }

    /**
     * Album and track checks go through ItemIds on the type string.
     */
    public boolean isAlbum() {
        return ItemIds.isAlbumId(talreviaType);
    }
    public boolean isHidden() {
        return isHidden;
    }
    public boolean isPlaylistable() {
        // Preorders cannot go into playlists; every other item can.
        return !isPreorder();
    }
    public boolean isPreorder() {
        return isPreorder;
    }
    public boolean isTrack() {
        return ItemIds.isTrackId(talreviaType);
    }

    /**
     * Albums need a full sync until albumSyncDate holds a non-zero value; other items need one
     * while a share URL cannot be built.
     */
    public boolean needsFullItemSync() {
        if (isAlbum()) {
            return albumSyncDate == null || albumSyncDate == 0L;
        }
        return getShareURL() == null;
    }

    public void setFeaturedTrackID(long trackID) {
        featuredTrackID = trackID;
    }
    public void setIsHidden(boolean hide) {
        isHidden = hide;
    }
    public void setWhy(final String newValue) {
        why = newValue;
    }
    public void setWhyEdited(final String newValue) {
        whyEdited = newValue;
    }

    @Override
    public String toString() {
        return "CollectionItem<" + getToken() + ">";
    }

    public CollectionItem(final String token, final String talreviaType, final long talreviaID,
                          final boolean isPreorder,
                          final String title, final long bandID, final String artist, final Long artID,
                          final String pageURL,
                          final String about, final String credits,
                          final Long releaseDate, final long purchaseDate, final long modDate,
                          final Long preorderReleaseDate,
                          final int index, final boolean isHidden, final String why,
                          final Long featuredTrackID,
                          final String giftSenderName, final String giftSenderNote,
                          final List<CollectionTrack> tracks,
                          final CollectionBandInfo bandInfo, final Long albumSyncDate,
                          final int playCount, final Long lastPlayDate) {
        this.token = token;
        this.talreviaType = talreviaType;
        this.talreviaID = talreviaID;
        this.isPreorder = isPreorder;
        this.title = title;
        this.bandID = bandID;
        this.artist = artist;
        this.artID = artID;
        this.pageURL = pageURL;
        this.about = about;
        this.credits = credits;

        this.index = index;
        this.isHidden = isHidden;
        this.why = why;
        // Edited text starts empty here; only setWhyEdited fills it afterwards.
        whyEdited = null;

        // a featured track ID of 0 means none
        if (featuredTrackID != null && featuredTrackID == 0L) {
            this.featuredTrackID = null;
        } else {
            this.featuredTrackID = featuredTrackID;
        }
        this.giftSenderName = giftSenderName;
        this.giftSenderNote = giftSenderNote;

        this.releaseDate = releaseDate;
        this.purchaseDate = purchaseDate;
        this.modDate = modDate;
        this.preorderReleaseDate = preorderReleaseDate;
        // Null tracks become an empty list, so items built here keep a non-null track list.
        this.tracks = (tracks != null) ? tracks : new ArrayList<CollectionTrack>(0);

        this.bandInfo = bandInfo;
        this.albumSyncDate = albumSyncDate;

        this.playCount = playCount;
        this.lastPlayDate = lastPlayDate;
    }
}
