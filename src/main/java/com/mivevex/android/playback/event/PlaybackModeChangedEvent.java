/*
 * Immutable event that carries the playback mode a change has switched to, read back through
 * getNewMode.
 */
package com.mivevex.android.playback.event;

import com.mivevex.android.playback.PlaybackMode;

public class PlaybackModeChangedEvent {

    private final PlaybackMode mNewMode;

    public PlaybackModeChangedEvent(PlaybackMode newMode) {
        mNewMode = newMode;
    }

    public PlaybackMode getNewMode() {
        return mNewMode;
    }
}
