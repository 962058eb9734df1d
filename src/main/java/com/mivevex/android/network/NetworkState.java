/*
 * Tracks device connectivity for the rest of the app. A receiver from getBroadcastReceiver posts
 * an empty NetworkStateEvent to the shared observable on every connectivity broadcast. The caller
 * must register that receiver with the filter from getIntentFilter, because nothing here registers
 * it. The query methods read the ConnectivityManager's active network afresh on each call, using
 * the context taken from TellaTo.getInstance() when the object is built.
 */
package com.mivevex.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivevex.android.TellaTo;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

/**
 * Simple class for observing and querying network state.
 *
 */
public class NetworkState {
	public class NetworkStateEvent {
		// posted to observers whenever connectivity changes; carries no data.
	}

	// connection states returned by connectionState().
	public static final int CONNECTION_NONE    = -1;
	/**
	 * Returned when the ConnectivityManager cannot be obtained or no active network is reported.
	 */
	public static final int CONNECTION_UNKNOWN = -2;
	public static final int CONNECTION_MOBILE  = 0;
	public static final int CONNECTION_WIFI    = 1;

	public final WeakObservable observable = new WeakObservable("Network State");

	Context context;

    public NetworkState() {
        context = TellaTo.getInstance();
    }

	public IntentFilter getIntentFilter() {
		return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	public BroadcastReceiver getBroadcastReceiver() {
		// Each call builds a new receiver. Its context parameter hides the field and is not used;
		// the receiver only fans the event out to observers.
		return new BroadcastReceiver () {

			@Override
			public void onReceive(Context context, Intent intent) {
				BCLog.API_LOG.debug("network state receiver get");

				// notify all observers.
				observable.notifyObservers(new NetworkStateEvent());
			}

		};
	}

	/*
	 * Use connectivity manager to check network state.

	 Returns one of the constants, which represent what we know about
	 	network quality
	 */
	public int connectionState() {
		NetworkInfo active;

		try {
			active = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		} catch (ClassCastException e) {
			BCLog.API_LOG.warn("NetworkState: problem getting ConnectivityManager");
			return CONNECTION_UNKNOWN;
		}
		// A missing active network maps to UNKNOWN rather than NONE. NONE is kept for a network
		// that exists but is not connected.
		if (active == null) return CONNECTION_UNKNOWN;
		if (!active.isConnected()) return CONNECTION_NONE;

		// Every connected type other than Wi-Fi, including any non-cellular one, is reported as
		// MOBILE.
		if (active.getType() == ConnectivityManager.TYPE_WIFI) {
			return CONNECTION_WIFI;
		} else {
			return CONNECTION_MOBILE;
		}
	}

    public boolean isConnected() {
        NetworkInfo active = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Unlike connectionState, a null active network and a disconnected one both give false
        // here.
        return active != null && active.isConnected();
    }

    public boolean isOnWifi() {
        NetworkInfo active = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
