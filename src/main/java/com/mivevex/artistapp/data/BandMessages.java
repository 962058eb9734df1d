package com.mivevex.artistapp.data;

/**
 * The messages of a band.
 */
public class BandMessages {

    /**
     * The messages that the artistapp sync returns.
     */
    public static class SyncMessages {
    }
}
