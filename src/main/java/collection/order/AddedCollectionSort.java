/*
 * Three sort orders, each pairing a display title with a comparator that delegates to
 * CollectionOrderableComparers. Each constant holds an int code that asInt returns and fromInt
 * maps back to the constant. fromString matches constant names without regard to case. Both
 * lookups return null when nothing matches, and defaultSort gives ADDED_DATE.
 */
package collection.order;

import com.mivevex.tellato.collection.data.CollectionOrderable;
import com.mivevex.tellato.collection.data.CollectionOrderableComparers;

import java.util.Comparator;

public enum AddedCollectionSort {
    ALPHABETICAL_ARTIST(0) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            // Each call returns a new comparator. Each comparison wraps the first item and
            // compares it with the second, so the direction of the order comes from the
            // CollectionOrderableComparers methods.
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
        public String title() { return "Recently added"; }
    };

    public static AddedCollectionSort defaultSort() { return ADDED_DATE; }

    /**
     * Scans the constants in declaration order: 1 gives ALPHABETICAL_TITLE and 7 gives null, so
     * callers must handle null.
     */
    public static AddedCollectionSort fromInt(int i) {
        for (AddedCollectionSort s: values()) {
            if (s.value == i) {
                return s;
            }
        }
        return null;
    }

    /**
     * Matches the constant name, not the title: "added_date" gives ADDED_DATE, while "Recently
     * added" or null gives null.
     */
    public static AddedCollectionSort fromString(String text) {
        for (AddedCollectionSort s: values()) {
            if (s.toString().equalsIgnoreCase(text)) {
                return s;
            }
        }
        return null;
    }

    // instance
    private final int value;
    AddedCollectionSort(int value) {
        this.value = value;
    }

    /**
     * The codes 0 to 2 are distinct, so fromInt(asInt()) returns the same constant.
     */
    public int asInt() {
        return value;
    }

    public abstract String title();

    public abstract Comparator<CollectionOrderable> comparator();
}
