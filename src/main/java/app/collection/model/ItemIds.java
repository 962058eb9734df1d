/*
 * Classifies ids by their first character ('t', 'a' or 'q') and extracts the numeric part after
 * it. Empty ids give null from parseId and getPrefix and false from the three predicates.
 */
package app.collection.model;

import util.StringUtils;

public final class ItemIds {
    public static Long parseId(String trackOrAlbumId) {
        if (StringUtils.isEmpty(trackOrAlbumId)) {
            return null;
        }

        // A prefix alone such as "t" leaves an empty string that fails to parse, so it yields null
        // like any non-numeric tail; "a17" gives 17.
        try {
            // Chop off the first character and parse the rest as a long.
            return Long.parseLong(trackOrAlbumId.substring(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isAlbumId(String trackOrAlbumId) {
        return ! StringUtils.isEmpty(trackOrAlbumId) &&
                trackOrAlbumId.charAt(0) == "a".charAt(0);
    }

    public static boolean isQueryId(String id) {
        return ! StringUtils.isEmpty(id) &&
                id.charAt(0) == "q".charAt(0);
    }

    public static boolean isTrackId(String trackOrAlbumId) {
        return ! StringUtils.isEmpty(trackOrAlbumId) &&
                trackOrAlbumId.charAt(0) == "t".charAt(0);
    }

    /**
     * Any other leading character gives null, so a non-null result is always one of the three
     * known prefixes.
     */
    public static String getPrefix(String trackOrAlbumId) {
        if (StringUtils.isEmpty(trackOrAlbumId)) {
            return null;

        } else if (trackOrAlbumId.charAt(0) == "t".charAt(0)) {
            return "t";

        } else if (trackOrAlbumId.charAt(0) == "a".charAt(0)) {
            return "a";

        } else if (trackOrAlbumId.charAt(0) == "q".charAt(0)) {
            return "q";

        } else {
            return null;
        }
    }
}
