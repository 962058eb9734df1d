/*
 * Builds a queue from a track's album. create loads the album's tracks from the collection
 * database, keeps those with at least one audio URL and finds the chosen track's position.
 * setupQueue then places the tracks before that position as history and those after it as
 * upcoming. A track with no album gets a one-track queue. The populator adds no behaviour when
 * tracks finish or change.
 */
package com.mivevex.android.playback.queue;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.tellato.model.ModelController;

import api.Controllers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queue populator with no additional logic. Enveloping the desired track with its album's tracks,
 * if possible.
 */
class NormalPopulator implements QueuePopulator {

    /**
     * Fixed at creation and never changed, so setupQueue and equalsAndCanBeReused compare against
     * the same list.
     */
    private List<? extends Track> mTracks;
    private int mCurrentTrackIndex;

    private NormalPopulator(List<? extends Track> tracks, int currentTrackIndex) {
        mTracks = tracks;
        mCurrentTrackIndex = currentTrackIndex;
    }

    @Override
    public void setupQueue(Queue queue) {
        List<Track> currentQueue = queue.getTracks();
        // An identical queue is kept, so playback position and history are not reset.
        if (QueuePopulator.Utils.listContentsEqual(mTracks, currentQueue)) {
            return; // desired tracks are already set in the right order
        }

        // With 5 tracks and index 2, the current track is tracks[2], the previous tracks are
        // subList(0, 2) (indexes 0 and 1) and the next are subList(3, 5) (3 and 4). For the last
        // index the next list is an empty ArrayList.
        queue.setQueue(
                mTracks.get(mCurrentTrackIndex),
                mTracks.subList(0, mCurrentTrackIndex),
                mCurrentTrackIndex == mTracks.size() - 1 ? new ArrayList<Track>() : mTracks.subList(mCurrentTrackIndex + 1, mTracks.size())
        );
    }

    @Override
    public void onTrackFinished(Queue queue) {

    }

    @Override
    public void onTrackChanged(Queue queue, Track newTrack) {

    }

    @Override
    public boolean equalsAndCanBeReused(QueuePopulator thatPopulator) {
        // Reuse is decided by track list alone, so two populators for the same album but different
        // starting tracks count as reusable.
        return thatPopulator != null
                && thatPopulator instanceof NormalPopulator
                && QueuePopulator.Utils.listContentsEqual(((NormalPopulator)thatPopulator).mTracks, mTracks);
    }

    @Override
    public void release() {

    }

    @Nullable
    public static QueuePopulator create(Track track) {
        if (track instanceof OwnedTalreviaTrack) {
            OwnedTalreviaTrack baseTrack = (OwnedTalreviaTrack)track;

            List<? extends Track> tracks;
            if (baseTrack.albumID > 0) {
                // get all tracks of album with streamable info
                tracks = filterNonplayables(
                        ModelController.getInstance().albumTracks(baseTrack.albumID, Controllers.getCollectionController().readableDatabase()));
            } else {
                tracks = Collections.singletonList(track);
            }

            if (tracks != null && !tracks.isEmpty()) {
                // If the track is not in the list, for example because filtering dropped it for
                // having no URL, the queue starts at index 0.
                int currentTrackIndex = 0;
                for (int i = 0, len = tracks.size() ; i < len ; ++ i) {
                    if (tracks.get(i).equals(track)) {
                        currentTrackIndex = i;
                        break;
                    }
                }
                return new NormalPopulator(tracks, currentTrackIndex);
            }
        }

        return null;
    }

    private static List<? extends Track> filterNonplayables(@NonNull List<? extends Track> toFilter) {
        // Keeps a track if either quality has a URL, so a track with only an HQ URL still plays.
        ArrayList<Track> playables = new ArrayList<>(toFilter.size());
        for (Track track : toFilter) {
            // discards track if it has no audio url
            if (track.getURL(true) != null || track.getURL(false) != null) {
                playables.add(track);
            }
        }
        return playables;
    }
}
