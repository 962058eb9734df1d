/*
 * Tracks whether the device has a connected active network and reports changes to a
 * ConnectivityCallback. onStart registers a receiver for connectivity broadcasts and onStop
 * unregisters it; the registered flag turns repeated calls of either into no-ops. connected is
 * sampled at registration, so the callback fires only when a later broadcast finds a different
 * state.
 */
package app.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectivityMonitor implements NetworkListener {
    public final NetworkListener.ConnectivityCallback listener;
    public final Context appContext;
    public boolean connected;
    public boolean registered;

    public NetworkConnectivityMonitor(Context context, NetworkListener.ConnectivityCallback listener) {
        // The application context outlives the activity, so the receiver registered on it does not
        // hold the activity.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void onStart() {
        register();
    }

    @Override
    public void onStop() {
        unregister();
    }

    @Override
    public void onDestroy() {
        // NO-OP
    }

    public final void register() {
        if (registered) {
            return;
        }

        // Sampled before registering so the baseline reflects now, not the state left over from
        // before the last onStop.
        connected = isNetworkConnected(appContext);
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public final void unregister() {
        if (!registered) {
            return;
        }

        appContext.unregisterReceiver(receiver);
        registered = false;
    }

    public final boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that report the same state as before are swallowed; e.g. connected true
            // then true again gives no callback.
            final boolean wasConnected = connected;
            connected = isNetworkConnected(context);

            // Only notify the listener if the connectivity changed...
            if (wasConnected != connected) {
                listener.onConnectivityChanged(connected);
            }
        }
    };
}
