/*
 * Message with an int kind, a long timestamp and three repeated fields, plus presence bits.
 * dispatch maps method 1 to byte 1, method 3 to a field table, method 4 to a new instance, method
 * 5 to an EventListBuilder and method 6 to the shared default.
 */
package app.core;

// Message with an int, a long and three repeated message fields.
public final class EventListMessage extends GeneratedMessage implements MessageOrBuilder {

  // Default instance.
  private static final EventListMessage DEFAULT_INSTANCE = new EventListMessage();

  static {
    registerDefaultInstance(EventListMessage.class, DEFAULT_INSTANCE);
  }

  public static EventListMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private int presenceBits;

  /**
   * Each list starts as GeneratedMessage's empty list rather than null, so a new instance has
   * three empty lists.
   */
  private ProtoList listA = GeneratedMessage.emptyProtoList();
  private ProtoList listB = GeneratedMessage.emptyProtoList();
  private ProtoList listC = GeneratedMessage.emptyProtoList();
  private int kind;
  private long timestamp;

  @Override
  public final Object dispatch(int method, Object arg0, Object arg1) {

    switch (method - 1) {

      case 0:
        return (byte) 1;

      // Message info.
      case 2:
        // The table lists a provider from SchemaLoaderHolder and the EventRecord, LogEventMessage
        // and MediaStatusMessage classes, one for each repeated field.
        Object[] fields = { "", "", SchemaLoaderHolder.getLoader(), "", "",
               EventRecord.class, "", LogEventMessage.class,
               "", MediaStatusMessage.class };
        return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE,
            "",
            fields);

      // New instance.
      case 3:
        return new EventListMessage();

      // New builder.
      case 4:
        return new EventListBuilder(null);

      // Identity.
      case 5:
        return DEFAULT_INSTANCE;

      default:
        throw null;
    }
  }
}
