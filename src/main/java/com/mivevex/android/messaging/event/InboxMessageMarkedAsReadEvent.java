/*
 * Reports a change to an inbox message's read state. It pairs the message's string token with the
 * resulting flag.
 */
package com.mivevex.android.messaging.event;

public class InboxMessageMarkedAsReadEvent {
  private final String mToken;
  private final boolean mMarkedAsRead;

  /**
   * The flag is stored as passed, so one event type can report either read or unread.
   */
  public InboxMessageMarkedAsReadEvent(String token, boolean markedAsRead) {
    mToken = token;
    mMarkedAsRead = markedAsRead;
  }

  public String getToken() {
    return mToken;
  }

  public boolean isMarkedAsRead() {
    return mMarkedAsRead;
  }
}
