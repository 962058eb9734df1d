package com.mivevex.android.playback.queue;

import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;

import java.util.List;

/**
 * Fills the player queue for one playback mode (normal, loop, shuffle) and keeps it filled as
 * tracks finish or change.
 */
public interface QueuePopulator {

    void setupQueue(Queue queue);

    void onTrackFinished(Queue queue);

    void onTrackChanged(Queue queue, Track newTrack);

    /**
     * @return true if this populator may stay in place of the given new one
     */
    boolean equalsAndCanBeReused(QueuePopulator other);

    void release();

    final class Utils {

        private Utils() {}

        /**
         * @return true if both lists hold equal tracks in the same order
         */
        public static boolean listContentsEqual(List<? extends Track> a, List<? extends Track> b) {
            if (a == null || b == null) {
                return a == b;
            }
            if (a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                Track t = a.get(i);
                if (t == null ? b.get(i) != null : !t.equals(b.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }
}
