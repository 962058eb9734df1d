package app.lifecycle;

import android.content.Context;
import android.content.pm.PackageManager;

public class ConnectivityMonitorFactory {

    /**
     * Creates a NetworkListener that monitors device connectivity. It checks for the
     * ACCESS_NETWORK_STATE permission, and falls back to a no-op listener if it is denied.
     */
    public NetworkListener create(Context activityContext, NetworkListener.ConnectivityCallback callback) {
        // Querying the active network needs this permission. Without it, the returned monitor
        // never reports anything.
        if (activityContext.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            return new NetworkConnectivityMonitor(activityContext, callback);
        } else {
            return new NoOpConnectivityMonitor();
        }
    }
}
