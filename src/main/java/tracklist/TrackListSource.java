package tracklist;

import com.mivevex.android.shared.player.Track;

import java.util.List;

/**
 * A source of a list of tracks for the player.
 */
public interface TrackListSource {

    /**
     * Gives the tracks in play order.
     */
    interface TrackListProvider {
        List<Track> getTrackList();
    }
}
