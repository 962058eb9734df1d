package app.messaging2;

import com.mivevex.android.util.Promise;

public interface ReadStateStore {
    /**
     * actualState is the caller's own read state for tokenId.
     */
    Promise<Boolean> isMarkedRead(String tokenId, boolean actualState);

    /**
     * Marks the given key as read.
     */
    Promise<Void> markRead(String tokenId, boolean read);

    void clear();
}
