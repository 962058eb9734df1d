package app.core;

import cast.framework.EventSink;
import cast.media.MediaStatus;
import java.util.Objects;

// Forwards logged events and media status to the event client.
public final class EventLogger implements EventSink {

  // The backing event client.
  public final EventClient client;

  public EventLogger(EventClient client, byte[] unused) {
    this.client = Objects.requireNonNull(client);
  }

  // Builds a log event record and adds it to the event builder.
  @Override
  public final void logEvent(String desc, long time, int kind, long sampleSize, long size) {
    EventBuilder builder = client.eventBuilder();
    LogEventData data = new LogEventData(desc);
    data.setTime(time);
    data.setKind(kind);
    data.setStartMs(sampleSize);
    data.setEndMs(size);
    builder.addLogEvent(new LogEventRecord(data));
  }

  // Adds a record for the given media status; null input is ignored.
  @Override
  public final void logMessage(MediaStatus message) {
    if (message == null) return;
    client.eventBuilder().addRecord(new TimedRecord(new MediaRecord(message)));
  }

  @Override
  public final void flush() {
    client.eventBuilder().flush();
  }

  // Sends an operation with code 3.
  @Override
  public final void sendPending() {
    client.send(new OpEnvelope(new OpRecord(3)));
  }
}
