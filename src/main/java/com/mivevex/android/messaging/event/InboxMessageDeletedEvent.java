/*
 * Reports that the inbox message with the given string token was deleted.
 */
package com.mivevex.android.messaging.event;

public class InboxMessageDeletedEvent {
  private final String mToken;

  public InboxMessageDeletedEvent(String token) {
    mToken = token;
  }

  public String getToken() {
    return mToken;
  }
}
