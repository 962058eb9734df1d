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

    /** The messages of the last sync; null before one. */
    private SyncMessages mSyncMessages;

    /**
     * Keeps the messages of a sync.
     *
     * @return whether they are other messages than the ones kept
     */
    public boolean updateFromSync(SyncMessages messages) {
        boolean changed = !java.util.Objects.equals(mSyncMessages, messages);
        mSyncMessages = messages;
        return changed;
    }
}
