package app.messaging2;

import com.mivevex.android.util.Promise;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Keeps the keys marked read until they are marked unread or clear() is called, on top of the
 * read state callers report.
 */
public class ReadStateCache implements ReadStateStore {
    public final ConcurrentSkipListSet<String> seenKeys;

    public ReadStateCache() {
        seenKeys = new ConcurrentSkipListSet<>();
    }

    @Override
    public Promise<Boolean> isMarkedRead(String key, boolean actualState) {
        // A cached key always reports read, whatever actualState says. Otherwise the caller's
        // state passes through unchanged.
        if (seenKeys.contains(key)) {
            return new Promise<Boolean>().resolve(true);
        } else {
            return new Promise<Boolean>().resolve(actualState);
        }
    }

    @Override
    public Promise<Void> markRead(String key, boolean read) {
        if (read) {
            seenKeys.add(key);
        } else {
            seenKeys.remove(key);
        }
        return new Promise<Void>().resolve(null);
    }

    @Override
    public void clear() {
        seenKeys.clear();
    }
}
