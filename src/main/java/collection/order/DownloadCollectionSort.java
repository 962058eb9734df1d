/*
 * Four sort orders, each with an int code, a display title and a comparator that delegates to
 * CollectionOrderableComparers. The codes belong to this enum only: 0 means ALPHABETICAL_TITLE
 * here but ALPHABETICAL_ARTIST in CollectionSort, so a stored code must be read back through the
 * same enum. fromInt and fromString return null when nothing matches, and defaultSort gives
 * DOWNLOAD_DATE.
 */
package collection.order;

import com.mivevex.tellato.collection.data.CollectionOrderable;
import com.mivevex.tellato.collection.data.CollectionOrderableComparers;

import java.util.Comparator;

// sort orderings including download date
public enum DownloadCollectionSort {
    ALPHABETICAL_TITLE(0) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            // Each comparison wraps the first item and compares it with the second, so the order
            // direction comes from compareByTitle.
            return new Comparator<CollectionOrderable>() {
                @Override
                public int compare(CollectionOrderable one, CollectionOrderable two) {
                    return new CollectionOrderableComparers(one).compareByTitle(two);
                }
            };
        }
        @Override
        public String title() { return "Title: A-Z"; }
    },

    PLAY_COUNT(1) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            return new Comparator<CollectionOrderable>() {
                @Override
                public int compare(CollectionOrderable one, CollectionOrderable two) {
                    return new CollectionOrderableComparers(one).compareByPlayCount(two);
                }
            };
        }
        @Override
        public String title() { return "Most played"; }
    },

    PLAY_DATE(2) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            return new Comparator<CollectionOrderable>() {
                @Override
                public int compare(CollectionOrderable one, CollectionOrderable two) {
                    return new CollectionOrderableComparers(one).compareByPlayDate(two);
                }
            };
        }
        @Override
        public String title() { return "Recently played"; }
    },

    DOWNLOAD_DATE(3) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            return new Comparator<CollectionOrderable>() {
                @Override
                public int compare(CollectionOrderable one, CollectionOrderable two) {
                    // This is the only enum here that compares by download date, and its title
                    // reads "Recently added".
                    return new CollectionOrderableComparers(one).compareByDownloadDate(two);
                }
            };
        }
        @Override
        public String title() { return "Recently added"; }
    };

    public static DownloadCollectionSort defaultSort() { return DOWNLOAD_DATE; }

    /**
     * Scans in declaration order: 3 gives DOWNLOAD_DATE and 4 gives null.
     */
    public static DownloadCollectionSort fromInt(int i) {
        for (DownloadCollectionSort s: values()) {
            if (s.value == i) {
                return s;
            }
        }
        return null;
    }

    /**
     * Matches the constant name case-insensitively, so "download_date" gives DOWNLOAD_DATE, while
     * its title text or null gives null.
     */
    public static DownloadCollectionSort fromString(String text) {
        for (DownloadCollectionSort s: values()) {
            if (s.toString().equalsIgnoreCase(text)) {
                return s;
            }
        }
        return null;
    }

    // instance
    private final int value;
    DownloadCollectionSort(int value) {
        this.value = value;
    }

    /**
     * The codes 0 to 3 are distinct, so fromInt(asInt()) returns the same constant.
     */
    public int asInt() { return value; }

    public abstract String title();
    public abstract Comparator<CollectionOrderable> comparator();
}
