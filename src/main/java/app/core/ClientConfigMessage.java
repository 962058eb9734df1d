/*
 * Holds client configuration values, with a bit mask that records which fields have been set, and
 * answers the message runtime's numbered requests through dispatch. One default instance is built
 * and registered when the class loads. newBuilder and newBuilderFrom create builders from that
 * instance, and writes made through RequestBuilder reach the fields through the setters here.
 */
package app.core;

// Client configuration message.
public final class ClientConfigMessage extends GeneratedMessage implements MessageOrBuilder {

  // Default instance.
  private static final ClientConfigMessage DEFAULT_INSTANCE = new ClientConfigMessage(0);

  static {
    // Static code runs in text order, so the DEFAULT_INSTANCE initializer has already run and a
    // non-null instance is registered.
    registerDefaultInstance(ClientConfigMessage.class, DEFAULT_INSTANCE);
  }

  public ClientConfigMessage() {}

  public static RequestBuilder newBuilder() {
    return (RequestBuilder) DEFAULT_INSTANCE.newBuilderForType();
  }

  // New builder holding a copy of the given message.
  public static RequestBuilder newBuilderFrom(ClientConfigMessage message) {
    // The builder starts from the default instance, and mergeFrom then copies the given message's
    // values onto it.
    GeneratedBuilder builder = DEFAULT_INSTANCE.newBuilderForType();
    builder.mergeFrom(message);
    // The cast to RequestBuilder matches the builder type that dispatch creates for method 5.
    return (RequestBuilder) builder;
  }

  public static ClientConfigMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  // Same as getDefaultInstance.
  public static ClientConfigMessage defaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Each setter ORs in its own bit, and nothing here clears one, so setting a field again keeps
   * its bit; for example, setEnabled then setPort gives 0x2 | 0x1000 = 0x1002.
   */
  private int presenceBits;

  private ClientInfo clientInfo;
  private long timestampMs;
  private int retryCount;
  private int maxRetries;
  private int batchSize;
  private SettingsMessage settings;
  private int maxSize;
  private int queueSize;
  private int flushIntervalMs;
  private int sampleRate;
  private int port;
  private int timeoutMs;
  private boolean enabled;
  private boolean debugMode;
  private boolean verbose;

  // Setters; each also sets its presence bit.
  public final void setClientInfo(ClientInfo clientInfo) {
    // A null argument throws NullPointerException before any write, so the field and bit 1 stay
    // unchanged.
    if(null==clientInfo) throw null;
    this.clientInfo = clientInfo;
    presenceBits |= 1;
  }

  public final void setEnabled(boolean enabled) {
    presenceBits |= 2;
    this.enabled = enabled;
  }

  public final void setTimestampMs(long timestampMs) {
    presenceBits |= 4;
    this.timestampMs = timestampMs;
  }

  public final void setRetryCount(int retryCount) {
    presenceBits |= 0x40;
    this.retryCount = retryCount;
  }

  public final void setMaxRetries(int maxRetries) {
    presenceBits |= 0x80;
    this.maxRetries = maxRetries;
  }

  public final void setBatchSize(int batchSize) {
    presenceBits |= 0x400;
    this.batchSize = batchSize;
  }

  public final void setDebugMode(boolean debugMode) {
    presenceBits |= 0x800;
    this.debugMode = debugMode;
  }

  public final void setPort(int port) {
    presenceBits |= 0x1000;
    this.port = port;
  }

  public final void setTimeoutMs(int timeoutMs) {
    presenceBits |= 0x2000;
    this.timeoutMs = timeoutMs;
  }

  public final void setVerbose(boolean verbose) {
    presenceBits |= 0x4000;
    this.verbose = verbose;
  }

  @Override
  public final Object dispatch(int method, Object arg0, Object arg1) {

    // Cases are shifted by one, so method 1 reaches case 0 and method 4 reaches case 3, which
    // returns a new instance; any other number falls to default.
    switch (method - 1) {

      case 0:
        return (byte) 1;

      // Message info.
      case 2:
        Object[] fields = { "", "", "", "", "", "", ConfigSchemaLoader.getLoader(), "", StateSchemaLoader.getLoader(), "", "", "",
              "", MessageSchemaLoader.getLoader(), "", "", "", "", "" };
        return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE,
            "",
            fields);

      // New instance.
      case 3:
        return new ClientConfigMessage(0);

      // New builder.
      case 4:
        return new RequestBuilder(null);

      // Identity.
      case 5:
        return DEFAULT_INSTANCE;

      default:
        // throw null raises a NullPointerException for every method number that has no case.
        throw null;
    }
  }

  public ClientConfigMessage(int unused) {}
}
