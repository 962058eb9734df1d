/*
 * Four sort orders, codes 0 to 3, each pairing a display title with a comparator that delegates to
 * CollectionOrderableComparers. Codes map both ways through asInt and fromInt and are specific to
 * this enum: 1 means MOD_DATE here but ALPHABETICAL_TITLE in CollectionSort. fromString matches
 * constant names without regard to case. Both lookups return null when nothing matches, and
 * defaultSort gives MOD_DATE.
 */
package collection.order;

import com.mivevex.tellato.collection.data.CollectionOrderable;
import com.mivevex.tellato.collection.data.CollectionOrderableComparers;

import java.util.Comparator;

public enum UpdatedCollectionSort {
    ALPHABETICAL_TITLE(0) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            // Each call returns a new comparator that wraps the first item and compares it with
            // the second, so the direction comes from compareByTitle.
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


    MOD_DATE(1) {
        @Override
        public Comparator<CollectionOrderable> comparator()  {
            return new Comparator<CollectionOrderable>() {
                @Override
                public int compare(CollectionOrderable one, CollectionOrderable two) {
                    // Compares by modification date, the same comparison CollectionSort uses for
                    // its MOD_DATE order.
                    return new CollectionOrderableComparers(one).compareByModDate(two);
                }
            };
        }
        @Override
        public String title() { return "Recently updated"; }
    },

    PLAY_COUNT(2) {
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

    PLAY_DATE(3) {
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

    public static UpdatedCollectionSort defaultSort() { return MOD_DATE; }

    /**
     * Scans in declaration order: 2 gives PLAY_COUNT and 4 gives null, so callers must handle
     * null.
     */
    public static UpdatedCollectionSort fromInt(int i) {
        for (UpdatedCollectionSort s : values()) {
            if (s.value == i) {
                return s;
            }
        }
        return null;
    }

    /**
     * Compares against the constant name, so "mod_date" gives MOD_DATE, while "Recently updated"
     * or null gives null.
     */
    public static UpdatedCollectionSort fromString(String text) {
        for (UpdatedCollectionSort s : values()) {
            if (s.toString().equalsIgnoreCase(text)) {
                return s;
            }
        }
        return null;
    }

    // instance
    private final int value;
    UpdatedCollectionSort(int value) {
        this.value = value;
    }

    /**
     * Returns the code given in the constant's declaration, which fromInt turns back into that
     * constant.
     */
    public int asInt() {
        return value;
    }

    public abstract String title();
    public abstract Comparator<CollectionOrderable> comparator();
}
