/*
 * Connectivity-watching lifecycle listener, with a nested callback for changes.
 */
package app.lifecycle;

public interface NetworkListener extends LifecycleListener {
    interface ConnectivityCallback {
        void onConnectivityChanged(boolean isConnected);
    }
}
