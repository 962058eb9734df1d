/*
 * Event carrying a status string fixed once at construction time.
 */
package com.mivevex.android.auth.event;

public class LoggedInEvent {
    public final String status;

    public LoggedInEvent(String status) {
        this.status = status;
    }
}
