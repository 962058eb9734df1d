package app.lifecycle;

/**
 * Hands lifecycle callbacks to the listeners added to it.
 */
public interface LifecycleManager {
    void addListener(LifecycleListener listener);
}
