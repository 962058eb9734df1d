package app.core;

import cast.framework.CastSessionHolder;
import cast.framework.EventListener;
import cast.framework.SessionStatus;
import java.util.Objects;
import util.Sessions;

// Sends an operation record to the event client for each session event.
public final class EventEmitter implements EventListener {

  public EventEmitter(EventClient client) {
    this.client = Objects.requireNonNull(client);
  }

  // Sends operation 6 with the event value and binds the session.
  @Override
  public final void onEvent(SessionStatus status, int event) {
    CastSessionHolder session = (CastSessionHolder) status;
    OpRecord record = new OpRecord(6);
    record.setArg(event);
    client.send(new OpEnvelope(record));
    Sessions.sessionOf(client.session()).bind(session);
  }

  // Sends operation 9 with the id and the client options, then commits.
  @Override
  public final void onStart(SessionStatus status, int sessionId) {
    CastSessionHolder session = (CastSessionHolder) status;
    OpRecord record = new OpRecord(9);
    record.setArg(sessionId);
    record.setData(client.config().getOptions());
    client.send(new OpEnvelope(record));

    client.commit();
  }

  // Sends operation 5 with the id, then commits.
  @Override
  public final void onEnd(SessionStatus status, int sessionId) {
    CastSessionHolder session = (CastSessionHolder) status;
    OpRecord record = new OpRecord(5);
    record.setArg(sessionId);
    client.send(new OpEnvelope(record));

    client.commit();
  }

  // Sends operation 2 with the client options, binds the session and registers the client's listener on it.
  @Override
  public final void onComplete(SessionStatus status) {
    CastSessionHolder session = (CastSessionHolder) status;
    OpRecord record = new OpRecord(2);
    record.setData(client.config().getOptions());
    client.send(new OpEnvelope(record));

    Sessions.sessionOf(client.session()).bind(session);
    session.addListener(client.listener());
  }

  // Sends operation 7, binds the session and passes the name on.
  @Override
  public final void onName(SessionStatus status, String name) {
    CastSessionHolder session = (CastSessionHolder) status;
    client.send(new OpEnvelope(new OpRecord(7)));
    Sessions.sessionOf(client.session()).bind(session);
    Sessions.sessionOf(client.session()).setName(name);
  }

  // Sends operation 4, binds the session and passes the label on.
  @Override
  public final void onLabel(SessionStatus status, String label) {
    CastSessionHolder session = (CastSessionHolder) status;
    client.send(new OpEnvelope(new OpRecord(4)));
    Sessions.sessionOf(client.session()).bind(session);
    Sessions.sessionOf(client.session()).setLabel(label);
  }

  // Sends operation 8 with the value, then commits.
  @Override
  public final void onLevel(SessionStatus status, int streamTime) {
     CastSessionHolder session = (CastSessionHolder) status;
     OpRecord record = new OpRecord(8);
     record.setArg(streamTime);
     client.send(new OpEnvelope(record));
     client.commit();
  }

  @Override
  public final void onSkip(SessionStatus status) {
    CastSessionHolder session = (CastSessionHolder) status;
  }

  // Sends operation 4 and binds the session.
  @Override
  public final void onFlag(SessionStatus status, boolean flag) {
    CastSessionHolder session = (CastSessionHolder) status;
    client.send(new OpEnvelope(new OpRecord(4)));
    Sessions.sessionOf(client.session()).bind(session);
  }

  // The backing event client.
  public final EventClient client;
}
