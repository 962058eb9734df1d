package com.mivevex.android.messaging.api;

import com.mivevex.android.util.Promise;

/**
 * Keeps track of messages that have been read
 */
public interface ReadMessagesStore {
    /**
     * Checks the read messages store if a message has been marked as read
     */
    Promise<Boolean> hasInboxMessageBeenRead(String messageIdentity, boolean from);

    /**
     * Marks the message specified as read
     */
    Promise<Void> markInboxMessageAsRead(String messageIdentity, boolean isRead);

    /**
     * Clears all local reads
     */
    void clearLocalReads();
}
