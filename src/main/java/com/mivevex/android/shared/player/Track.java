/*
 * Contract the queue relies on for copying, comparing, timing, URL lookup and TrackInfo
 * conversion.
 */
package com.mivevex.android.shared.player;

import com.mivevex.tellato.player.data.TrackInfo;

public interface Track {
    Track copyTrack();

    boolean equals(Track track);

    int getDuration();

    String getURL(boolean flag);

    TrackInfo toTrackInfo();
}
