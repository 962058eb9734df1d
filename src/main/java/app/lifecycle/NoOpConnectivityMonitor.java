/*
 * Used when network-state permission is denied; every lifecycle callback does nothing.
 */
package app.lifecycle;

public class NoOpConnectivityMonitor implements NetworkListener {
    @Override
    public void onStart() {
        // NO-OP
    }

    @Override
    public void onStop() {
        // NO-OP
    }

    @Override
    public void onDestroy() {
        // NO-OP
    }
}
