/*
 * Message with two int fields, width and height, plus presence bits. dispatch returns byte 1 for
 * method 1, the field table for 3, a new instance for 4, a LongPairBuilder for 5 and the default
 * for 6.
 */
package app.core;

// Message with two int fields.
public final class IntPairMessage extends GeneratedMessage implements MessageOrBuilder {

  // Default instance.
  private static final IntPairMessage DEFAULT_INSTANCE = new IntPairMessage(0);

  static {
    registerDefaultInstance(IntPairMessage.class, DEFAULT_INSTANCE);
  }

  public IntPairMessage() {
  }

  public static IntPairMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public IntPairMessage(int unused) {
  }

  private int presenceBits;

  private int width;
  private int height;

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
        return new IntPairMessage(0);

      // New builder.
      case 4:
        // LongPairBuilder's constructor starts from this class's default instance.
        return new LongPairBuilder(null);

      // Identity.
      case 5:
        return DEFAULT_INSTANCE;

      default:
        throw null;
    }
  }
}
