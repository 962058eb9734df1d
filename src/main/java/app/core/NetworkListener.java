package app.core;

import android.net.LinkProperties;
import android.net.Network;

/**
 * Receives the changes of a network that NetworkCallbackAdapter hands on.
 */
public interface NetworkListener {
    void onLinkPropertiesChanged(Network network, LinkProperties linkProperties);

    void onLost(Network network);

    void onUnavailable();
}
