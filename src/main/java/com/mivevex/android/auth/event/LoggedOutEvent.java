/*
 * Event recording whether logout happened during initialization; the flag is set at construction
 * and only readable.
 */
package com.mivevex.android.auth.event;

public class LoggedOutEvent {
    private final boolean mWasInitializing;

    public LoggedOutEvent(final boolean initializing) {
        mWasInitializing = initializing;
    }

    public boolean wasDuringInitialization() {
        return mWasInitializing;
    }
}
