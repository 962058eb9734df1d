package stats;

/**
 * One point of an artist's stats series (sales or plays).
 */
public interface StatPoint {

    /**
     * The id that a band's stats filter matches (BandStats.filterId).
     */
    long getFilterId();

    /**
     * Makes sure the stats classes are loaded; there is nothing else to set up.
     */
    static void init() {
    }
}
