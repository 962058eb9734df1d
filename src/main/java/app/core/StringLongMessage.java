/*
 * Message with a name string and a long timestamp, plus presence bits. dispatch returns byte 1 for
 * method 1, the field table for 3, a new instance for 4, a StringMessageBuilder for 5 and the
 * default for 6.
 */
package app.core;

// Message with a string and a long field.
public final class StringLongMessage extends GeneratedMessage implements MessageOrBuilder {

  // Default instance.
  private static final StringLongMessage DEFAULT_INSTANCE = new StringLongMessage();

  static {
    registerDefaultInstance(StringLongMessage.class, DEFAULT_INSTANCE);
  }

  public static StringLongMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private int presenceBits;

  /**
   * The name starts as an empty string, so it is never null on a new instance.
   */
  private String name = "";
  private long timestamp;

  @Override
  public final Object dispatch(int method, Object arg0, Object arg1) {

    switch (method - 1) {

      case 0:
        return (byte) 1;

      // Message info.
      case 2:
        Object[] fields = { "", "", "" };
        return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE, "", fields);

      // New instance.
      case 3:
        return new StringLongMessage();

      // New builder.
      case 4:
        return new StringMessageBuilder(null);

      // Identity.
      case 5:
        return DEFAULT_INSTANCE;

      default:
        throw null;
    }
  }
}
