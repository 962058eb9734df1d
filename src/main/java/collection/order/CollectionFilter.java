/*
 * Four collection filters with ALL as the default; fromString matches a constant name
 * case-insensitively and returns null for unknown or null text.
 */
package collection.order;

public enum CollectionFilter {
    ALL,
    DOWNLOADED,
    NOT_DOWNLOADED,
    HIDDEN;

    public static CollectionFilter defaultFilter() { return ALL; }

    public static CollectionFilter fromString(String text) {
        for (CollectionFilter v: values()) {
            if (v.toString().equalsIgnoreCase(text)) {
                return v;
            }
        }
        return null;
    }
}
