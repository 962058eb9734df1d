/*
 * A track that reports whether it or its parent can loop, and supplies a populator for its
 * siblings.
 */
package com.mivevex.android.playback.model;

import com.mivevex.android.playback.queue.QueuePopulator;
import com.mivevex.android.shared.player.Track;

public interface LoopableTrack extends Track {

    boolean canLoopTrack();

    boolean canLoopParent();

    QueuePopulator getLoopSiblingsPopulator();
}
