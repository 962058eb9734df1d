package connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivevex.shared.util.BCLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's connection. When a check is enabled, each change to a connected state asks
 * the checker whether the server can be reached; until it answers the connection counts as online.
 */
public final class ConnectivityMonitor {

    /**
     * Told of each change of the connection.
     */
    public interface StateListener {
        void onConnectivityChanged();
    }

    /**
     * Checks whether the connection really reaches the server.
     */
    public interface Listener {
        interface Callback {
            void onResult(boolean online);
        }

        void checkConnectivity(Callback callback);
    }

    /**
     * A task that runs while the connection is in use (a network request).
     */
    public interface ConnectivityListener {
    }

    public static ConnectivityMonitor instance;

    public static synchronized ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        return instance;
    }

    public final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    public Context context;
    public BroadcastReceiver receiver;
    public boolean checkEnabled;
    public Listener checker;
    public volatile boolean online = true;

    /**
     * @param checkEnabled whether a new connection is checked with the checker
     * @param checker asked whether the server can be reached
     */
    public void initialize(boolean checkEnabled, Listener checker) {
        this.checkEnabled = checkEnabled;
        this.checker = checker;
    }

    /**
     * Adds a listener; the first call starts following the connection.
     */
    public synchronized void register(Context context, StateListener listener) {
        listeners.add(listener);
        if (receiver != null) {
            return;
        }
        this.context = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onConnectionChanged();
            }
        };
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(StateListener listener) {
        listeners.remove(listener);
    }

    public void onConnectionChanged() {
        if (checkEnabled && checker != null && isConnected()) {
            checker.checkConnectivity(new Listener.Callback() {
                @Override
                public void onResult(boolean reachable) {
                    online = reachable;
                    notifyListeners();
                }
            });
        } else {
            online = true;
        }
        notifyListeners();
    }

    public void notifyListeners() {
        BCLog.API_LOG.debug("ConnectivityMonitor: connected", isConnected(), "online", isOnline());
        for (StateListener listener : listeners) {
            listener.onConnectivityChanged();
        }
    }

    public NetworkInfo getActiveNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return true when connected and the last check (if any) reached the server
     */
    public boolean isOnline() {
        return isConnected() && online;
    }
}
