/*
 * Lite message holding start, end and kind values with a presence bit field; its single default
 * instance is registered with the runtime when the class loads.
 */
package app.core;

public final class DurationRecord extends LiteMessage implements MessageMarker {

  private static final DurationRecord DEFAULT_INSTANCE = new DurationRecord(0);
  private int bitField0_;
  private long start_;
  private long end_;
  private int kind_;

  static {
    registerDefaultInstance(DurationRecord.class, DEFAULT_INSTANCE);
  }

  public DurationRecord() {}

  public static DurationRecord getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object dynamicMethod(int k, Object arg0, Object arg1) {
    // Dispatch on k - 1: k=1 yields 1, k=3 message info, k=4 a new record, k=5 a builder, k=6 the
    // default instance; k=2 and other values throw NullPointerException.
    switch (k - 1) {
      case 0:
        return (byte) 1;
      case 2:
        final Object[] params = new Object[] {"", "", "", ""};
        final String info = "";
        return newMessageInfo(DEFAULT_INSTANCE, info, params);
      case 3:
        return new DurationRecord(0);
      case 4:
        return new DurationRecordBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        throw null;
    }
  }

  public DurationRecord(int unused) {}
}
