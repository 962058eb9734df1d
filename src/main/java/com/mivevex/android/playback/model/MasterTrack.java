/*
 * Maps an absolute timecode to the timecodes of the next and previous tracks.
 */
package com.mivevex.android.playback.model;

public interface MasterTrack {

    long getNextTrackTimecode( long absoluteTimecode );

    long getPreviousTrackTimecode( long absoluteTimecode );

}
