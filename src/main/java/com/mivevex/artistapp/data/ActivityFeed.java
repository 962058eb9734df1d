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
}
