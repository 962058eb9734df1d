/*
 * Lite message with two int fields and a presence bit field, registered with the runtime through a
 * default instance created at class load.
 */
package app.core;

public final class GeneratedMessageC extends LiteMessage implements MessageMarker {

  private static final GeneratedMessageC DEFAULT_INSTANCE = new GeneratedMessageC(0);
  private int bitField;
  private int fieldA_;
  private int fieldB_;

  static {
    registerDefaultInstance(GeneratedMessageC.class, DEFAULT_INSTANCE);
  }

  public GeneratedMessageC() {}

  public static GeneratedMessageC getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object dynamicMethod(int k, Object arg0, Object arg1) {
    // k=1 yields 1, k=3 message info whose parameters name SchemaHolderC's schema twice, k=4 a new
    // instance, k=5 a builder, k=6 the default; other values throw NullPointerException.
    switch (k - 1) {
      case 0:
        return (byte) 1;
      case 2:
        final Object[] params = new Object[] {"", "", SchemaHolderC.getSchema(), "", SchemaHolderC.getSchema()};
        final String info = "";
        return newMessageInfo(DEFAULT_INSTANCE, info, params);
      case 3:
        return new GeneratedMessageC(0);
      case 4:
        return new GeneratedMessageCBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        throw null;
    }
  }

  public GeneratedMessageC(int unused) {}
}
