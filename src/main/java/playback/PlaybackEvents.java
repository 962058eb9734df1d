package playback;

import com.mivevex.android.shared.player.Track;
import com.mivevex.shared.util.WeakObservable;

import java.util.Observable;

/**
 * Process-wide channel for playback state: observers get a PlaybackStateChange each time the
 * player reports playing, buffering, paused or stopped.
 */
public class PlaybackEvents {

    private static final PlaybackEvents instance = new PlaybackEvents();

    private final WeakObservable observable = new WeakObservable("playback-events");

    public static PlaybackEvents getInstance() {
        return instance;
    }

    public Observable getObservable() {
        return observable;
    }

    public void notifyStateChange(PlaybackStateChange change) {
        observable.notifyObservers(change);
    }

    /**
     * The state of playback and the track it refers to; the track is null when playback stopped
     * with nothing left to play.
     */
    public static class PlaybackStateChange {

        public enum State {
            PLAYING,
            BUFFERING,
            PAUSED,
            STOPPED
        }

        private final Track track;
        private final State state;

        public PlaybackStateChange(Track track, State state) {
            this.track = track;
            this.state = state;
        }

        public Track getTrack() {
            return track;
        }

        public boolean isPlaying() {
            return state == State.PLAYING;
        }

        public boolean isPaused() {
            return state == State.PAUSED;
        }

        public boolean isStopped() {
            return state == State.STOPPED;
        }
    }
}
