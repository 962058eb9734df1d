/*
 * Message with a long field, two int fields and presence bits. dispatch answers the runtime's
 * numbered requests: method 1 returns byte 1, method 3 the field table, method 4 a new instance,
 * method 5 a CountersBuilder and method 6 the shared default.
 */
package app.core;

// Message with two int fields and one long field.
public final class CountersMessage extends GeneratedMessage implements MessageOrBuilder {

  // Default instance.
  private static final CountersMessage DEFAULT_INSTANCE = new CountersMessage(0);

  static {
    registerDefaultInstance(CountersMessage.class, DEFAULT_INSTANCE);
  }

  public CountersMessage() {}

  public static CountersMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public CountersMessage(int unused) {}

  private int presenceBits;

  private long valueLong;
  private int valueInt;
  private int valueIntB;

  @Override
  public final Object dispatch(int method, Object arg0, Object arg1) {

    // Subtracting one maps method 4 to case 3, which returns a fresh instance.
    switch (method - 1) {

      case 0:
        return (byte) 1;

      // Message info.
      case 2:
        Object[] fields = { "", "", CountersSchemaLoader.getLoader(), "", "" };
        return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE,
            "",
            fields);

      // New instance.
      case 3:
        return new CountersMessage(0);

      // New builder.
      case 4:
        return new CountersBuilder(null);

      // Identity.
      case 5:
        return DEFAULT_INSTANCE;

      default:
        throw null;
    }
  }
}
