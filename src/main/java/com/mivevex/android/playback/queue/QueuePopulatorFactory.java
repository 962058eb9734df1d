/*
 * Maps a requested playback mode and the current track to a QueuePopulator. getPopulator first
 * checks, through isModePossible and its per-mode helpers, that the track type supports the mode
 * and that the track allows it. Only then does it build the populator or ask the track for one.
 */
package com.mivevex.android.playback.queue;

import android.support.annotation.Nullable;

import com.mivevex.android.playback.PlaybackMode;
import com.mivevex.android.playback.model.LoopableTrack;
import com.mivevex.android.playback.model.ShuffleableTrack;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.playback.CollectionShufflePopulator;

public class QueuePopulatorFactory {

    @Nullable
    public QueuePopulator getPopulator(PlaybackMode newMode, Track track) {
        QueuePopulator populator = null;
        if ((track instanceof ShuffleableTrack || track instanceof LoopableTrack) && isModePossible(newMode, track)) {
            switch (newMode) {
                case NORMAL:
                    populator = NormalPopulator.create(track);
                    break;

                case LOOP_TRACK:
                    populator = new LoopTrackPopulator(track);
                    break;

                case LOOP_ITEM:
                    // The cast is safe because isModePossible returned true only if the track is a
                    // LoopableTrack.
                    populator = ((LoopableTrack)track).getLoopSiblingsPopulator();
                    break;

                case SHUFFLE_COLLECTION:
                    populator = new CollectionShufflePopulator();
                    break;

                case SHUFFLE_ITEM:
                    // This case is last in the switch, so having no break does not fall through
                    // into another case.
                    populator = ((ShuffleableTrack)track).getShuffleSiblingsPopulator();

            }
        }
        return populator;
    }

    public boolean isModePossible(PlaybackMode newMode, Track track) {
        // NORMAL is always possible. The other modes need the matching track interface and the
        // track's own permission, and any mode not listed is refused.
        boolean possible;
        switch (newMode) {
            case NORMAL:
                possible = true;
                break;
            case LOOP_TRACK:
                possible = isLoopTrackPossible(track);
                break;
            case LOOP_ITEM:
                possible = isLoopItemPossible(track);
                break;
            case SHUFFLE_COLLECTION:
                possible = isShuffleCollectionPossible(track);
                break;
            case SHUFFLE_ITEM:
                possible = isShuffleItemPossible(track);
                break;
            default:
                possible = false;
        }
        return possible;
    }

    boolean isShuffleItemPossible(Track track) {
        if (!(track instanceof ShuffleableTrack))
            return false;
        ShuffleableTrack st = (ShuffleableTrack)track;
        return st.canShuffleParent();
    }

    boolean isShuffleCollectionPossible(Track track) {
        return (track instanceof ShuffleableTrack) && ((ShuffleableTrack)track).canShuffleWithCollection();
    }

    boolean isLoopItemPossible(Track track) {
        if (!(track instanceof LoopableTrack))
            return false;
        LoopableTrack lt = (LoopableTrack)track;
        return lt.canLoopParent();
    }

    boolean isLoopTrackPossible(Track track) {
        if (!(track instanceof LoopableTrack))
            return false;
        LoopableTrack lt = (LoopableTrack)track;
        return lt.canLoopTrack();
    }

}
