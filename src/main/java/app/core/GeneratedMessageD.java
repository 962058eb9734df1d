/*
 * Lite message with two int fields and a nested message field, registered with the runtime through
 * a default instance built at class load.
 */
package app.core;

public final class GeneratedMessageD extends LiteMessage implements MessageMarker {

  private static final GeneratedMessageD DEFAULT_INSTANCE = new GeneratedMessageD(0);
  private int bitField;
  private int fieldB;
  private int fieldC;
  private NestedMessage fieldA;

  static {
    registerDefaultInstance(GeneratedMessageD.class, DEFAULT_INSTANCE);
  }

  public GeneratedMessageD() {}

  public static GeneratedMessageD getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object dynamicMethod(int k, Object arg0, Object arg1) {
    // k=1 yields 1, k=3 message info built with SchemaHolderD's schema, k=4 a new instance, k=5 a
    // builder, k=6 the default instance; other values throw NullPointerException.
    switch (k - 1) {
      case 0:
        return (byte) 1;
      case 2:
        final Object[] params = new Object[] {"", "", SchemaHolderD.getSchema(), "", ""};
        final String info = "";
        return newMessageInfo(DEFAULT_INSTANCE, info, params);
      case 3:
        return new GeneratedMessageD(0);
      case 4:
        return new GeneratedMessageDBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        throw null;
    }
  }

  public GeneratedMessageD(int unused) {}
}
