/*
 * Story contract for playable entries: whether it plays, the playable track id and info, and the
 * play stat name.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

public interface PlayableStory extends Story {

    boolean isPlayable();
    long getPlayableTrackId();
    UnownedTalreviaTrack getPlayableTrackInfo();
    String getPlayStatName();

}
