package com.mivevex.artistapp.data;

/**
 * The fans of a band.
 */
public class BandFans {

    /**
     * The fans overview that the artistapp sync returns with a band.
     */
    public static class Overview {
    }

    /**
     * Which fans a supporters list asks for (ArtistAppFansModule.listSupportersWithCounts).
     */
    public static class ListSpec {
    }

    /**
     * A fan in a supporters list.
     */
    public static class ListFan {
    }

    /**
     * The details of one supporter (fan_deets, buyer_deets).
     */
    public static class SupporterDeets {
    }

    /** The fans overview (counts) of the last sync; null before one and after clearCounts. */
    private Overview mOverview;

    /**
     * Keeps the fans overview of a sync.
     *
     * @return whether it is another overview than the one kept
     */
    public boolean updateFromSync(Overview overview) {
        boolean changed = !java.util.Objects.equals(mOverview, overview);
        mOverview = overview;
        return changed;
    }

    /** Drops the kept fan counts; the next sync fills them in again. */
    public void clearCounts() {
        mOverview = null;
    }
}
