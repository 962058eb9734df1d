/*
 * Fans start, stop and destroy calls out to registered LifecycleListeners and remembers the latest
 * state so a late listener is brought up to it when added. Listeners are held weakly, so one with
 * no other references drops out, and each broadcast walks a snapshot so callbacks may add or
 * remove listeners.
 */
package app.lifecycle;

import util.CollectionUtil;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Central class that dispatches lifecycle callbacks to listeners.
 *
 */
public class LifecycleDispatcher implements LifecycleManager {

    public final Set<LifecycleListener> listeners = Collections.newSetFromMap(new WeakHashMap<LifecycleListener, Boolean>());

    public boolean started;
    public boolean destroyed;

    @Override
    public void addListener(LifecycleListener listener) {
        listeners.add(listener);

        // Bring the new listener up to the current lifecycle state.
        if (destroyed) {
            listener.onDestroy();
        } else if (started) {
            listener.onStart();
        } else {
            // A listener added before any start, or after stop, is told onStop.
            listener.onStop();
        }
    }

    public void destroy() {
        destroyed = true;
        for (LifecycleListener listener : CollectionUtil.getSnapshot(listeners)) {
            listener.onDestroy();
        }
    }

    public void start() {
        started = true;
        for (LifecycleListener listener : CollectionUtil.getSnapshot(listeners)) {
            listener.onStart();
        }
    }

    public void stop() {
        started = false;
        for (LifecycleListener listener : CollectionUtil.getSnapshot(listeners)) {
            listener.onStop();
        }
    }

}
