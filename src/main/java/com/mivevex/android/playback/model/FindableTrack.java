/*
 * Supplies the intent extras and preferred stack id used to locate a track.
 */
package com.mivevex.android.playback.model;

import android.os.Bundle;

public interface FindableTrack {
    Bundle getTrackLocatorIntentExtras();

    int getPreferredStackId();
}
