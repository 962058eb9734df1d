package platform;

import connectivity.ConnectivityMonitor.ConnectivityListener;

/**
 * Runs work on the main thread and keeps track of the requests that run in the background.
 */
public interface Dispatcher {

    /**
     * Registers a running task under a name.
     *
     * @return the handle to pass to {@link #unregister(int)}
     */
    int register(String name, ConnectivityListener listener);

    /**
     * Ends the task registered under the handle.
     */
    void unregister(int handle);

    void post(Runnable runnable);

    void postDelayed(Runnable runnable, long millis);

    boolean isMainThread();
}
