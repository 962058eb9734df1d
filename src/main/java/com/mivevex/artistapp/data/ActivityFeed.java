package com.mivevex.artistapp.data;

/**
 * The activity feed of a band.
 */
public class ActivityFeed {

    /**
     * The feed class that BandStats' filter listener hands messages to; nothing in this tree
     * sets it, so the listener passes nothing on.
     */
    public static Class<?> feedClass;

    /**
     * The part of the activity feed that the artistapp sync returns.
     */
    public static class SyncActivityFeed {
    }

    /** The activity feed of the last sync; null before one. */
    private SyncActivityFeed mSyncFeed;

    /**
     * Keeps the activity feed of a sync.
     *
     * @return whether it is another feed than the one kept
     */
    public boolean updateFromSync(SyncActivityFeed feed) {
        boolean changed = !java.util.Objects.equals(mSyncFeed, feed);
        mSyncFeed = feed;
        return changed;
    }
}
