package com.mivevex.android.messaging.model;

import com.mivevex.shared.data.MessageToken;

/**
 * Tells whether a message has been dismissed.
 */
public interface DismissedMessagesProvider {
    /**
     * Returns true when the message with this token has been dismissed.
     */
    boolean isDismissed(MessageToken messageToken);
}
