/*
 * Holds an in-memory set of message identities marked read on this device. A lookup reports true
 * when the identity is in the set and otherwise returns the caller's flag, and each returned
 * promise is already resolved.
 */
package com.mivevex.android.messaging.api;

import com.mivevex.android.util.Promise;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Keeps track of messages that have been read locally
 */
public class LocalReadMessagesStore implements ReadMessagesStore{
    private final ConcurrentSkipListSet<String> mReadMessages; /* message_identity */

    public LocalReadMessagesStore() {
        mReadMessages = new ConcurrentSkipListSet<>();
    }

    @Override
    public Promise<Boolean> hasInboxMessageBeenRead(String messageIdentity, boolean isRead) {
        // The set only raises the caller's flag to true and never lowers it. A null identity
        // throws, because ConcurrentSkipListSet rejects null elements.
        if (mReadMessages.contains(messageIdentity)) {
            isRead = true;
        }
        return new Promise<Boolean>().resolve(isRead);
    }

    @Override
    public Promise<Void> markInboxMessageAsRead(String messageIdentity, boolean isRead) {
        if (isRead) {
            mReadMessages.add(messageIdentity);
        } else {
            mReadMessages.remove(messageIdentity);
        }
        return new Promise<Void>().resolve(null);
    }

    @Override
    public void clearLocalReads() {
        mReadMessages.clear();
    }
}
