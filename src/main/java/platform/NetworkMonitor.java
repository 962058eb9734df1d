package platform;

import com.mivevex.shared.util.WeakObservable;

import java.util.Observer;

/**
 * State of the network connection. Observers receive the new {@link PlatformEvent} on each change.
 */
public interface NetworkMonitor {

    enum PlatformEvent {
        Wifi("wifi"), Mobile("mobile"), Offline("offline");

        PlatformEvent(String value) {
            this.value = value;
        }

        private final String value;

        /**
         * @return the name of the state as the stats record it
         */
        public String getValue() {
            return value;
        }
    }

    void addObserver(Observer observer);

    void removeObserver(Observer observer);

    WeakObservable getObservable();

    boolean isConnected();

    /**
     * @return true when connected and the server was found reachable
     */
    boolean isOnline();

    PlatformEvent getState();

    boolean isWifi();

    /**
     * @return true when artwork may be loaded, that is while connected
     */
    boolean isArtworkAllowed();
}
