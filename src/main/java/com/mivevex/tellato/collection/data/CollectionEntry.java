/*
 * Stores a compact collection entry (type, ID, title, artist, dates, and play and cache stats) and
 * exposes it to the sorting code through CollectionOrderable. Play statistics change only through
 * bumpPlayStat, and the cache date and preorder flag through their setters; all other fields are
 * fixed at construction. Equality compares tokens, while hashCode falls back to the type-plus-ID
 * key when the token is null. The mod date is compared in seconds, as isNew shows by dividing the
 * clock by 1000.
 */
package com.mivevex.tellato.collection.data;

public class CollectionEntry implements CollectionOrderable {

    /**
     * Three days in seconds: 3 × 24 × 60 × 60 = 259200, added to modDate in isNew.
     */
    private static final long NEWNESS_DURATION = 3 * 24 * 60 * 60;

    private Long albumID;
    private String albumTitle;
    private Long artID;
    private String token;
    private Long bandGenreID;
    private long bandID;
    private String artist;
    private String talreviaType;
    private long talreviaID;
    private String title;
    private Long modDate;
    private boolean isGift;
    private boolean isPreorder;

    private Long trackCacheDate;
    private int uncachedAlbumTracks;

    // updated by bumpPlayStat
    private int playCount;
    private Long lastPlayDate;

    private CollectionEntry() {}

    /**
     * Picks the later date when both exist, otherwise the purchase date, and the fallback only
     * when the purchase date is null. Example: newModDate 200 and purchaseDate 100 give 200; 50
     * and 100 give 100; a null purchaseDate gives the fallback even when newModDate is set.
     */
    public static long selectAddedDate(final Long newModDate, final Long purchaseDate, final long fallbackTimestamp) {
        if (newModDate != null && purchaseDate != null && newModDate > purchaseDate) {
            return newModDate;
        }

        // otherwise the purchase date, or the fallback if it is missing
        return (purchaseDate != null) ? purchaseDate : fallbackTimestamp;
    }

    /**
     * Counts one more play and records its time; these values feed compareByPlayCount and
     * compareByPlayDate.
     */
    public void bumpPlayStat(final long playTimestamp) {
        ++playCount;
        lastPlayDate = playTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        // Entries are equal when their tokens match; all other fields are ignored.
        return o instanceof CollectionEntry &&
               ((CollectionEntry) o).getToken().equals(token);
    }

    /**
     * Added-date sorting reads modDate here, so ordering entries by added date and by mod date
     * agree.
     */
    @Override
    public Long getAddedDateForSorting() {
        return getModDate();
    }

    @Override
    public Long getLastPlayDate() {
        return lastPlayDate;
    }

    @Override
    public Long getModDate() {
        return modDate;
    }

    @Override
    public int getPlayCount() {
        return playCount;
    }

    public Long getAlbumID() {
        return albumID;
    }
    public String getAlbumTitle() {
        return albumTitle;
    }
    @Override
    public String getArtist() {
        return artist;
    }
    public Long getArtID() {
        return artID;
    }
    public Long getBandGenreID() {
        return bandGenreID;
    }
    public long getBandID() {
        return bandID;
    }
    /**
     * Joins type and ID into one string, e.g. type "a" and ID 42 give "a42", the same result as
     * getTalreviaKey.
     */
    public String getCollectionID() {
        return "" + getTalreviaType() + getTalreviaID();
    }
    @Override
    public long getID() { return getTalreviaID(); }
    public Long getPurchaseDate() {
        return modDate;
    }
    @Override
    public String getTitle() {
        return title;
    }
    public String getToken() {
        return token;
    }
    public Long getTrackCacheDate() {
        return trackCacheDate;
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
    public int getUncachedAlbumTracks() {
        return uncachedAlbumTracks;
    }

    @Override
    public int hashCode() {
        // Hashes by token when present, matching equals; without a token the type-plus-ID key is
        // used instead.
        if (token != null) {
            return token.hashCode();

        } else {
            return getCollectionID().hashCode();
        }
    }

    public boolean isAlbum() {
        // Throws when talreviaType is null.
        return talreviaType.equals("a");
    }
    /**
     * A null, zero or negative cache date all count as not cached.
     */
    public boolean isCached() {
        return trackCacheDate != null && trackCacheDate > 0;
    }
    public boolean isGift() {
        return isGift;
    }
    /**
     * Works in seconds. With modDate 1000, the entry stays new while the current time is at most
     * 260200 seconds, and stops being new one second later.
     */
    public boolean isNew() {
        return ((modDate + NEWNESS_DURATION) >= (System.currentTimeMillis() / 1000));
    }
    public boolean isPreorder() {
        return isPreorder;
    }

    public void setPreorder(boolean preorder) {
        isPreorder = preorder;
    }
    public void setTrackCacheDate(Long cacheDate) {
        trackCacheDate = cacheDate;
    }

    public CollectionEntry(final String token, final String talreviaType, final long talreviaId,
                           final String title, final String artist, final long bandId,
                           final Long artId, final Long bandGenreId,
                           final Long albumId, final String albumTitle, final boolean isPreorder, final boolean isGift,
                           final Long modDate, final int playCount, final Long lastPlayDate,
                           final Long trackCacheDate, final int uncachedAlbumTracks) {
        this.token = token;
        this.talreviaType = talreviaType;
        this.talreviaID = talreviaId;
        this.title = title;
        this.artist = artist;
        this.bandID = bandId;
        this.artID = artId;
        this.bandGenreID = bandGenreId;
        this.albumID = albumId;
        this.albumTitle = albumTitle;
        this.isPreorder = isPreorder;
        this.isGift = isGift;
        this.modDate = modDate;
        this.playCount = playCount;
        this.lastPlayDate = lastPlayDate;
        this.trackCacheDate = trackCacheDate;
        this.uncachedAlbumTracks = uncachedAlbumTracks;
    }
}
