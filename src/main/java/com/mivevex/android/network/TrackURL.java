/*
 * Pairs a track's download URL with whether it is high quality.
 */
package com.mivevex.android.network;

public class TrackURL {
    public final String url;
    public final boolean isHQ;

    public TrackURL(String url, boolean isHQ) {
        this.url = url;
        this.isHQ = isHQ;
    }
}
