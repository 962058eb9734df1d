package playback;

import android.os.Handler;
import android.os.Looper;

import com.mivevex.tellato.player.PlayerController;

/**
 * Seeks through the playing track while a skip button is held: startSeeking moves the position by
 * SEEK_STEP_SECONDS in the given direction at once and again every SEEK_INTERVAL_MS until
 * stopSeeking.
 */
public class PlaybackNavigator {

    public enum SeekDirection {
        BACKWARD,
        FORWARD
    }

    public static final float SEEK_STEP_SECONDS = 5f;
    public static final long SEEK_INTERVAL_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SeekDirection direction;

    private final Runnable seekStep = new Runnable() {
        @Override
        public void run() {
            if (direction == null) {
                return;
            }
            if (direction == SeekDirection.FORWARD) {
                PlayerController.getInstance().seekForward(SEEK_STEP_SECONDS);
            } else {
                PlayerController.getInstance().seekBackward(SEEK_STEP_SECONDS);
            }
            handler.postDelayed(this, SEEK_INTERVAL_MS);
        }
    };

    public void startSeeking(SeekDirection direction) {
        stopSeeking();
        this.direction = direction;
        seekStep.run();
    }

    public void stopSeeking() {
        direction = null;
        handler.removeCallbacks(seekStep);
    }

    public boolean isSeeking() {
        return direction != null;
    }
}
