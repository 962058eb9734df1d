/*
 * Signals that bulk messages finished loading; the event carries no data.
 */
package com.mivevex.android.messaging.event;

public class BulkMessagesLoadedEvent {
  public BulkMessagesLoadedEvent() {
  }
}
