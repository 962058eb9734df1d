/*
 * Relays Android connectivity callbacks to a required NetworkListener. Link-property changes,
 * losses and unavailability are forwarded along with their arguments.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.util.Objects;

public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {
    public final NetworkListener listener;

    /**
     * Availability events stop here and never reach the listener.
     */
    @Override
    public final void onAvailable(Network network) {
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        this.listener.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public final void onLost(Network network) {
        this.listener.onLost(network);
    }

    @Override
    public final void onUnavailable() {
        this.listener.onUnavailable();
    }

    public NetworkCallbackAdapter(NetworkListener listener) {
        // Fails fast with NullPointerException, so the forwarding methods never meet a null
        // listener.
        Objects.requireNonNull(listener);
        this.listener = listener;
    }
}
