/*
 * Signals that a bulk message load failed; the event carries no data.
 */
package com.mivevex.android.messaging.event;

public class BulkMessageLoadFailedEvent {
  public BulkMessageLoadFailedEvent() {
  }
}
