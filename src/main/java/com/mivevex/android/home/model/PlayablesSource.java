/*
 * Maps a story to its queue index, its playable track and a queue preparer for the player.
 */
package com.mivevex.android.home.model;

import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.tellato.home.data.story.Story;

public interface PlayablesSource {
    int getQueueIndex(Story story);

    Track getTrack(Story story);

    PlayerView.QueuePreparer getQueuePreparer(Story story);
}
