package analytics;

/**
 * Told by TimeoutWatcher when its latch was not counted down in time.
 */
public interface ScreenInfo {
    void onTimeout();
}
