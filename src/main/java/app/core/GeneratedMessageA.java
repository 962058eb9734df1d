/*
 * Lite message with a payload, a timestamp and a status, registered with the runtime through a
 * default instance created when the class loads.
 */
package app.core;

public final class GeneratedMessageA extends LiteMessage implements MessageMarker {

  private static final GeneratedMessageA DEFAULT_INSTANCE = new GeneratedMessageA();
  private int bitField;
  private Object payload_;
  private long timestamp_;
  private int status_ = 0;

  static {
    registerDefaultInstance(GeneratedMessageA.class, DEFAULT_INSTANCE);
  }

  public static GeneratedMessageA getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object dynamicMethod(int k, Object arg0, Object arg1) {
    // k - 1 selects the result: k=1 gives 1, k=3 message info, k=4 a fresh message, k=5 a builder,
    // k=6 the default; anything else throws NullPointerException.
    switch (k - 1) {
      case 0:
        return (byte) 1;
      case 2:
        final Object[] params = new Object[] {"", "", "", ""};
        final String info = "";
        return newMessageInfo(DEFAULT_INSTANCE, info, params);
      case 3:
        return new GeneratedMessageA();
      case 4:
        return new GeneratedMessageABuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        throw null;
    }
  }
}
