/*
 * Fixed lookup tables for the discover filters: genre, format and location choices as pairs of a
 * key and a display label, plus a map from genre key to analytics event name.
 * DiscoverArgs.normalized matches tags against the first column of the two genre tables. The first
 * rows of GENRES_RANK1, FORMATS and LOCATIONS hold the keys DiscoverArgs treats as its defaults.
 */
package com.mivevex.tellato.discover.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoverCategories {

    /**
     * Column 0 is the key stored in DiscoverArgs.genre and column 1 the label, so the all row is
     * shown as best selling. normalized() treats a match in this table and in GENRES_RANK2 the
     * same way.
     */
    public static String[][] GENRES_RANK1 = {
            { "all",          "best selling" },
            { "hip-hop-rap",  "hip-hop/rap" },
            { "electronic",   "electronic" },
            { "experimental", "experimental" },
            { "jazz",         "jazz" },
            { "r-b-soul",     "r&b/soul" },
            { "funk",         "funk" },
            { "blues",        "blues" },
            { "country",      "country" },
            { "devotional",   "devotional" },
            { "reggae",       "reggae" },
            { "latin",        "latin" },
            { "world",        "world" },
            { "podcasts",     "podcasts" },
    };
    /**
     * Keys use hyphens where the label has a space, as spoken-word for spoken word; a tag must
     * equal the hyphenated key to be promoted to a genre.
     */
    public static String[][] GENRES_RANK2 = {
            { "rock",      "rock" },
            { "alternative",  "alternative" },
            { "metal",        "metal" },
            { "pop",          "pop" },
            { "punk",         "punk" },
            { "folk",         "folk" },
            { "acoustic",     "acoustic" },
            { "ambient",      "ambient" },
            { "soundtrack",   "soundtrack" },
            { "classical", "classical" },
            { "comedy",    "comedy" },
            { "audiobooks",   "audiobooks" },
            { "spoken-word",  "spoken word" },
    };

    // Special strings we don't display as subgenres.
    static List<String> SUBGENRE_IGNORES = Arrays.asList(null, "all", "podcasts", "audiobooks");

    /**
     * Column 0 is the value DiscoverArgs keeps in format; all equals DEFAULT_FORMAT, which
     * normalized() turns into null.
     */
    public static final String[][] FORMATS = {
            { "all",       "any format" },
            { "vinyl",     "vinyl" },
            { "cd",        "compact disc" },
            { "cassette",  "cassette" },
            { "digital",   "digital" },
    };

    // Geoname ids with their display names.
    public static final String[][] LOCATIONS = {
            { "0",       "artists from anywhere" },
            { "2759794", "amsterdam" },
            { "4180439", "atlanta" },
            { "4671654", "austin" },
            { "4347778", "baltimore" },
            { "2950159", "berlin" },
            { "4930956", "boston" },
            { "5110302", "brooklyn" },
            { "3435907", "buenos aires" },
            { "4887398", "chicago" },
            { "5419384", "denver" },
            { "4990729", "detroit" },
            { "2964574", "dublin" },
            { "3333231", "glasgow" },
            { "2643743", "london" },
            { "5368361", "los angeles" },
            { "3117735", "madrid" },
            { "2643123", "manchester" },
            { "2158177", "melbourne" },
            { "3530597", "mexico city" },
            { "4164138", "miami" },
            { "5037649", "minneapolis" },
            { "6077243", "montreal" },
            { "4644585", "nashville" },
            { "4335045", "new orleans" },
            { "5128581", "new york city" },
            { "5378538", "oakland" },
            { "2988507", "paris" },
            { "4560349", "philadelphia" },
            { "5746545", "portland" },
            { "5391959", "san francisco" },
            { "5809844", "seattle" },
            { "2147714", "sydney" },
            { "6167865", "toronto" },
            { "6173331", "vancouver" },
            { "4140963", "washington, dc" },
    };

    /**
     * Every first-column key of GENRES_RANK1 and GENRES_RANK2 has an entry, 27 in all, and get
     * returns null for any other key. The map is filled once when the class loads.
     */
    public static final Map<String, String> EVENTS = new HashMap<>();
    static {
        // Analytics event names keyed by genre.
        EVENTS.put("all", "discover_genre_tap_all");
        // The event suffix does not always match the key: hip-hop-rap maps to rap and r-b-soul to
        // soul.
        EVENTS.put("hip-hop-rap", "discover_genre_tap_rap");
        EVENTS.put("electronic", "discover_genre_tap_electronic");
        EVENTS.put("experimental", "discover_genre_tap_experimental");
        EVENTS.put("jazz", "discover_genre_tap_jazz");
        EVENTS.put("r-b-soul", "discover_genre_tap_soul");
        EVENTS.put("funk", "discover_genre_tap_funk");
        EVENTS.put("blues", "discover_genre_tap_blues");
        EVENTS.put("country", "discover_genre_tap_country");
        EVENTS.put("devotional", "discover_genre_tap_devotional");
        EVENTS.put("reggae", "discover_genre_tap_reggae");
        EVENTS.put("latin", "discover_genre_tap_latin");
        EVENTS.put("world", "discover_genre_tap_world");
        EVENTS.put("podcasts", "discover_genre_tap_podcasts");

        // Rank 2 genres follow the same pattern, with spoken-word using an underscore in its event
        // name.
        EVENTS.put("rock", "discover_genre_tap_rock");
        EVENTS.put("alternative", "discover_genre_tap_alternative");
        EVENTS.put("metal", "discover_genre_tap_metal");
        EVENTS.put("pop", "discover_genre_tap_pop");
        EVENTS.put("punk", "discover_genre_tap_punk");
        EVENTS.put("folk", "discover_genre_tap_folk");
        EVENTS.put("acoustic", "discover_genre_tap_acoustic");
        EVENTS.put("ambient", "discover_genre_tap_ambient");
        EVENTS.put("soundtrack", "discover_genre_tap_soundtrack");
        EVENTS.put("classical", "discover_genre_tap_classical");
        EVENTS.put("comedy", "discover_genre_tap_comedy");
        EVENTS.put("audiobooks", "discover_genre_tap_audiobooks");
        EVENTS.put("spoken-word", "discover_genre_tap_spoken_word");
    }
}
