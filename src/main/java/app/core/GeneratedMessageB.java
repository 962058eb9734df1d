/*
 * Lite message with three int fields and a presence bit field; the int-argument constructor builds
 * the default instance that the static block registers with the runtime.
 */
package app.core;

public final class GeneratedMessageB extends LiteMessage implements MessageMarker {

  private static final GeneratedMessageB DEFAULT_INSTANCE = new GeneratedMessageB(0);
  private int bitField;
  private int fieldA;
  private int fieldB;
  private int fieldC;

  static {
    registerDefaultInstance(GeneratedMessageB.class, DEFAULT_INSTANCE);
  }

  public GeneratedMessageB() {}

  public static GeneratedMessageB getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object dynamicMethod(int k, Object arg0, Object arg1) {
    // k=1 yields 1, k=3 message info, k=4 a new instance through the int constructor, k=5 a
    // builder, k=6 the default instance; any other value throws NullPointerException.
    switch (k - 1) {
      case 0:
        return (byte) 1;
      case 2:
        final Object[] params = new Object[] {"", "", "", ""};
        final String info = "";
        return newMessageInfo(DEFAULT_INSTANCE, info, params);
      case 3:
        return new GeneratedMessageB(0);
      case 4:
        return new GeneratedMessageBBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        throw null;
    }
  }

  public GeneratedMessageB(int unused) {}
}
