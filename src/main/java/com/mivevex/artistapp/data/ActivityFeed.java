package com.mivevex.artistapp.data;

/**
 * The activity feed of a band.
 */
public class ActivityFeed {

    /**
     * The part of the activity feed that the artistapp sync returns.
     */
    public static class SyncActivityFeed {
    }
}
