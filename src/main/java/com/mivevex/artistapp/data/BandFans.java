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
}
