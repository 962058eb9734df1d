/*
 * Compares one fixed base CollectionOrderable with others, and each method returns a negative
 * number when the base should come first. Each sort falls back through a chain: artist to title to
 * added date, or play count to play date to added date, with ties ending at the ID. Because of
 * this, no method ever returns 0. Dates run newest first, and missing dates and artists go last.
 * Download order reads priorities from the AudioCache singleton, so its result depends on the
 * cache contents at call time.
 */
package com.mivevex.tellato.collection.data;

import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;

import java.text.Normalizer;

public class CollectionOrderableComparers {
    private final CollectionOrderable base;

    public CollectionOrderableComparers(final CollectionOrderable base) {
        this.base = base;
    }

    /**
     * Last resort: a stable order by ID. For equal IDs the album
     * type sorts first.
     */
    private int compareByCollectionID(final CollectionOrderable other) {
        final long otherID = other.getID();
        long myID = base.getID();
        if (myID == otherID) {
            if (base.getTalreviaType().equals("a")) {
                return -1;
            } else {
                return 1;
            }
        }
        return (myID < otherID) ? -1 : 1;
    }

    public int compareByAddedDate(final CollectionOrderable other) {
        final Long myDate = base.getAddedDateForSorting();
        final Long otherDate = other.getAddedDateForSorting();

        if (myDate == null && otherDate == null) {
            return compareByCollectionID(other);
        }
        // A missing date sorts after any present one.
        if (otherDate == null) {
            return -1;
        }
        if (myDate == null) {
            return 1;
        }
        // Equal dates go to the ID; otherwise the later date sorts first. For example, base 200
        // and other 100 give 100.compareTo(200), which is negative.
        if (myDate.equals(otherDate)) {
            return compareByCollectionID(other);
        }
        /*
         * note: inversion for dates, higher number comes first
         */
        return otherDate.compareTo(myDate);
    }

    public int compareByArtist(final CollectionOrderable other) {
        // When both artists are missing, the order falls to the titles; a single missing artist
        // sorts after the named one.
        if (base.getArtist() == null && other.getArtist() == null) {
            return compareByTitle(other);
        }
        if (other.getArtist() == null) {
            return -1;
        }
        if (base.getArtist() == null) {
            return 1;
        }
        // normalize to NFD before a case-insensitive comparison
        String norm1 = Normalizer.normalize(base.getArtist(), Normalizer.Form.NFD).toLowerCase();
        String norm2 = Normalizer.normalize(other.getArtist(), Normalizer.Form.NFD).toLowerCase();
        // NFD splits an accented letter into its base letter plus a mark, so the lowercase
        // comparison ranks e-acute just after plain e rather than after z.
        int titleRank = norm1.compareTo(norm2);

        if (titleRank == 0) {
            return compareByAddedDate(other);
        }
        return titleRank;
    }

    public int compareByDownloadDate(final CollectionOrderable other) {
        // Reads cache state at call time; an item with no cache entry has no download date.
        final AudioCache audioCache = AudioCache.getInstance();

        // The key is type plus ID, so "a" and 42 give "a42", the same shape as getTalreviaKey.
        final DownloadItem myCache = audioCache.getEntryByKey(base.getTalreviaType() + base.getID());
        final DownloadItem otherCache = audioCache.getEntryByKey(other.getTalreviaType() + other.getID());

        // The cache entry's priority serves as the download date, with larger values first.
        final Long myDate = (myCache == null) ? null : myCache.getPriority();
        final Long otherDate = (otherCache == null) ? null : otherCache.getPriority();

        // When neither item is cached, the order falls to added date; equal priorities go straight
        // to the ID.
        if (myDate == null && otherDate == null) {
            return compareByAddedDate(other);
        }
        if (otherDate == null) {
            return -1;
        }
        if (myDate == null) {
            return 1;
        }
        if (myDate.equals(otherDate)) {
            return compareByCollectionID(other);
        }
        /*
         * note: inversion for dates, higher number comes first
         */
        return otherDate.compareTo(myDate);
    }

    /**
     * Same shape as compareByAddedDate, but reads getModDate directly.
     */
    public int compareByModDate(final CollectionOrderable other) {
        final Long myDate = base.getModDate();
        final Long otherDate = other.getModDate();

        if (myDate == null && otherDate == null) {
            return compareByCollectionID(other);
        }
        if (otherDate == null) {
            return -1;
        }
        if (myDate == null) {
            return 1;
        }
        if (myDate.equals(otherDate)) {
            return compareByCollectionID(other);
        }
        /*
         * note: inversion for dates, higher number comes first
         */
        return otherDate.compareTo(myDate);
    }

    public int compareByPlayCount(final CollectionOrderable other) {
        // Higher counts come first: base 5 and other 2 give 2 - 5 = -3, so the base sorts first.
        final int myCount = base.getPlayCount();
        final int otherCount = other.getPlayCount();
        // equal counts fall back to the last play date
        return (myCount == otherCount) ? compareByPlayDate(other) : (otherCount - myCount);
    }

    public int compareByPlayDate(final CollectionOrderable other) {
        final Long myDate = base.getLastPlayDate();
        final Long otherDate = other.getLastPlayDate();

        // null means unplayed; fall back to the added date
        if (myDate == null && otherDate == null) {
            return compareByAddedDate(other);
        }
        if (otherDate == null) {
            return -1;
        }
        if (myDate == null) {
            return 1;
        }
        // Equal play times fall back to the added date, not straight to the ID.
        if (myDate.equals(otherDate)) {
            return compareByAddedDate(other);
        }
        /*
         * note: inversion for dates, higher number comes first
         */
        return otherDate.compareTo(myDate);
    }

    public int compareByTitle(final CollectionOrderable other) {
        // normalize to NFD before a case-insensitive comparison
        String norm1 = Normalizer.normalize(base.getTitle(), Normalizer.Form.NFD).toLowerCase();
        String norm2 = Normalizer.normalize(other.getTitle(), Normalizer.Form.NFD).toLowerCase();
        // Uses the same normalized comparison as artists; equal titles go to the added date.
        final int titleRank = norm1.compareTo(norm2);

        if (titleRank == 0) {
            return compareByAddedDate(other);
        }
        return titleRank;
    }
}
