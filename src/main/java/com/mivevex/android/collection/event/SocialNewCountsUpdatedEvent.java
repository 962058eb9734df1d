/*
 * Wraps one SocialNewCounts reference in a final field and returns it unchanged from getCounts; no
 * copy is made.
 */
package com.mivevex.android.collection.event;

import com.mivevex.tellato.sync.data.SocialNewCounts;

public class SocialNewCountsUpdatedEvent {
    private final SocialNewCounts mCounts;

    public SocialNewCountsUpdatedEvent(final SocialNewCounts counts) {
        mCounts = counts;
    }

    public SocialNewCounts getCounts() {
        return mCounts;
    }

}
