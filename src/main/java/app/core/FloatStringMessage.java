/*
 * Message with a label string, an int count, a float score and a repeated int list. dispatch
 * returns byte 1 for method 1, the field table for 3, a new instance for 4, a FloatMessageBuilder
 * for 5 and the default for 6.
 */
package app.core;

// Message with a string, a float, an int and a repeated int field.
public final class FloatStringMessage extends GeneratedMessage implements MessageOrBuilder {

  // Default instance.
  private static final FloatStringMessage DEFAULT_INSTANCE = new FloatStringMessage();

  static {
    registerDefaultInstance(FloatStringMessage.class, DEFAULT_INSTANCE);
  }

  public static FloatStringMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private int presenceBits;

  /**
   * The label starts as an empty string and the items as the shared empty int list, so neither is
   * null on a new instance.
   */
  private String label = "";
  private int count;
  private float score;
  private IntArrayList items = GeneratedMessage.emptyIntList();

  @Override
  public final Object dispatch(int method, Object arg0, Object arg1) {

    // Method numbers are shifted down by one before matching, so method 5 lands on case 4.
    switch (method - 1) {

      case 0:
        return (byte) 1;

      // Message info.
      case 2:
        Object[] fields = { "", "", "", "", "" };
        return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE,
            "",
            fields);

      // New instance.
      case 3:
        return new FloatStringMessage();

      // New builder.
      case 4:
        return new FloatMessageBuilder(null);

      // Identity.
      case 5:
        return DEFAULT_INSTANCE;

      default:
        throw null;
    }
  }
}
