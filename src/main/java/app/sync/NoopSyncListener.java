package app.sync;

import app.image.ImagePrecacher;

/**
 * Does nothing when a Listener method is called.
 */
public class NoopSyncListener implements ImagePrecacher.Listener {
    @Override
    public void onQueueFinished(boolean hiRes) {
    }
}
