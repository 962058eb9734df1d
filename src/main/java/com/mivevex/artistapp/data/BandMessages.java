package com.mivevex.artistapp.data;

/**
 * The messages of a band.
 */
public class BandMessages {

    public static com.mivevex.shared.util.WeakObservable messagesObservable = new com.mivevex.shared.util.WeakObservable("messages");

    /**
     * The messages that the artistapp sync returns.
     */
    public static class SyncMessages {
    }
}
