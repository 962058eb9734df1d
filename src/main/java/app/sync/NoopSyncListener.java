package app.sync;

import app.image.ImagePrecacher;

/**
 * Adds nothing, so every Listener method keeps its interface behaviour.
 */
public class NoopSyncListener implements ImagePrecacher.Listener {
}
