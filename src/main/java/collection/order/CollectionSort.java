/*
 * Six sort orders, codes 0 to 5, each pairing a display title with a comparator that delegates to
 * CollectionOrderableComparers. asInt and fromInt convert between constants and codes, fromString
 * matches constant names without regard to case, and both lookups return null when nothing
 * matches. defaultSort gives ADDED_DATE.
 */
package collection.order;

import com.mivevex.tellato.collection.data.CollectionOrderable;
import com.mivevex.tellato.collection.data.CollectionOrderableComparers;

import java.util.Comparator;

public enum CollectionSort {
    ALPHABETICAL_ARTIST(0) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            // Each call returns a new comparator that wraps the first item and compares it with
            // the second, so the direction of the order comes from the compareBy method.
            return new Comparator<CollectionOrderable>() {
                @Override
                public int compare(CollectionOrderable one, CollectionOrderable two) {
                    return new CollectionOrderableComparers(one).compareByArtist(two);
                }
            };
        }
        @Override
        public String title() { return "Artist: A-Z"; }
    },

    ALPHABETICAL_TITLE(1) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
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

    /**
     * This order compares by added date, yet its title reads "Recently purchased", unlike the same
     * constant in AddedCollectionSort.
     */
    ADDED_DATE(2) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            return new Comparator<CollectionOrderable>() {
                @Override
                public int compare(CollectionOrderable one, CollectionOrderable two) {
                    return new CollectionOrderableComparers(one).compareByAddedDate(two);
                }
            };
        }
        @Override
        public String title() { return "Recently purchased"; }
    },

    MOD_DATE(3) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            return new Comparator<CollectionOrderable>() {
                @Override
                public int compare(CollectionOrderable one, CollectionOrderable two) {
                    return new CollectionOrderableComparers(one).compareByModDate(two);
                }
            };
        }
        @Override
        public String title() { return "Recently updated"; }
    },

    /**
     * Comparison goes through compareByPlayCount, so how ties and direction are handled depends on
     * that method.
     */
    PLAY_COUNT(4) {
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

    PLAY_DATE(5) {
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
    };

    public static CollectionSort defaultSort() { return ADDED_DATE; }

    /**
     * Scans in declaration order: 5 gives PLAY_DATE and 6 gives null. If two constants ever shared
     * a code, the first declared would always win.
     */
    public static CollectionSort fromInt(int i) {
        for (CollectionSort s: values()) {
            if (s.value == i) {
                return s;
            }
        }
        return null;
    }

    /**
     * Compares against the enum's name, so "play_count" gives PLAY_COUNT, while a title such as
     * "Most played" or null gives null.
     */
    public static CollectionSort fromString(String text) {
        for (CollectionSort s: values()) {
            if (s.toString().equalsIgnoreCase(text)) {
                return s;
            }
        }
        return null;
    }

    // instance
    private final int value;
    /**
     * Codes here are not shared with the other sort enums; the same code can name a different
     * order in each of them.
     */
    CollectionSort(int value) { this.value = value; }

    public int asInt() { return value; }

    public abstract String title();
    public abstract Comparator<CollectionOrderable> comparator();
}
