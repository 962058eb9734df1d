package com.mivevex.android.playback.model;

import com.mivevex.android.playback.queue.QueuePopulator;
import com.mivevex.android.shared.player.Track;

// Allows a track to participate in shuffling.
public interface ShuffleableTrack extends Track {

    boolean canShuffleWithCollection();

    boolean canShuffleParent();

    /**
     * Populator that queues the sibling tracks when the parent is shuffled.
     */
    QueuePopulator getShuffleSiblingsPopulator();
}
