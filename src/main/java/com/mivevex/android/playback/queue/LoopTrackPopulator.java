/*
 * Queue strategy that repeats a single track. setupQueue adds the track and moves to it unless it
 * is already current. onTrackFinished then rewinds a one-track queue, or steps back in a longer
 * one, so the same track plays again.
 */
package com.mivevex.android.playback.queue;

import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;

class LoopTrackPopulator implements QueuePopulator {

    private final Track mTrack;

    LoopTrackPopulator(Track track) {
        mTrack = track;
    }

    @Override
    public void setupQueue(Queue queue) {
        // A queue that is already on this track is left untouched, so switching to loop mode does
        // not restart playback.
        if (queue.getCurrentTrack() == null || !queue.getCurrentTrack().equals(mTrack)) {
            queue.addTrack(mTrack);
            queue.next();
        }
    }

    @Override
    public void onTrackFinished(Queue queue) {
        // A one-track queue rewinds to index 0. Longer queues call previous instead.
        if (queue.getTracks().size() == 1) {
            queue.playTrackAt(0, true); // rewinds
        } else {
            queue.previous();
        }
    }

    @Override
    public void onTrackChanged(Queue queue, Track newTrack) {

    }

    @Override
    public boolean equalsAndCanBeReused(QueuePopulator thatPopulator) {
        // Any loop populator counts as reusable, even one built for a different track.
        return thatPopulator != null && thatPopulator instanceof LoopTrackPopulator;
    }

    @Override
    public void release() {

    }

}
