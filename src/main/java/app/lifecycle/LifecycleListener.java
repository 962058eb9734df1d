package app.lifecycle;

/**
 * Interface for receiving activity lifecycle callbacks.
 *
 */
public interface LifecycleListener {

    /**
     * Calls can repeat, and onStop may arrive before any onStart.
     */
    void onStart();

    void onStop();

    void onDestroy();
}
