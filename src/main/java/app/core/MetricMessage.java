/*
 * Message with two int fields and a double metric value, plus presence bits. dispatch returns byte
 * 1 for method 1, the field table for 3, a new instance for 4, a MetricBuilder for 5 and the
 * default for 6.
 */
package app.core;

// Message with a double value and two int fields.
public final class MetricMessage extends GeneratedMessage implements MessageOrBuilder {

  // Default instance.
  private static final MetricMessage DEFAULT_INSTANCE = new MetricMessage(0);

  static {
    registerDefaultInstance(MetricMessage.class, DEFAULT_INSTANCE);
  }

  public MetricMessage() {}

  public static MetricMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public MetricMessage(int unused) {}

  private int presenceBits;

  private int count;
  private int flags;
  private double metricValue;

  @Override
  public final Object dispatch(int method, Object arg0, Object arg1) {

    switch (method - 1) {

      case 0:
        return (byte) 1;

      // Message info.
      case 2:
        // The table carries the providers from MetricTypeSchemaProvider and
        // MetricUnitSchemaProvider alongside the field entries.
        Object[] fields = { "", "", "", MetricTypeSchemaProvider.INSTANCE, "", MetricUnitSchemaProvider.INSTANCE };
        return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE,
            "",
            fields);

      // New instance.
      case 3:
        return new MetricMessage(0);

      // New builder.
      case 4:
        return new MetricBuilder(null);

      // Identity.
      case 5:
        return DEFAULT_INSTANCE;

      default:
        throw null;
    }
  }
}
