package app.lifecycle;

/**
 * An implementation of {@link LifecycleManager} which only passes its start callbacks.
 */
public class StartingLifecycleManager implements LifecycleManager {
    @Override
    public void addListener(LifecycleListener listener) {
        // Every listener starts immediately. Stop and destroy never arrive.
        listener.onStart();
    }
}
