/*
 * Chainable builder for ClientConfigMessage. Each setter first calls ensureMutable, then forwards
 * to the held instance's matching setter, which also sets the field's presence bit, and returns
 * this so calls can be chained.
 */
package app.core;

// Builder for ClientConfigMessage.
public final class RequestBuilder extends GeneratedBuilder implements MessageOrBuilder {

  // Not meant to be called; always throws.
  public RequestBuilder() {
    super(null);
    throw null;
  }

  public RequestBuilder(byte[] buffer) {
    // Starts from the shared default instance that ClientConfigMessage registers at class load.
    super(ClientConfigMessage.defaultInstance());
  }

  public final RequestBuilder setDebugMode(boolean debugMode) {
    // Every setter calls this before changing the held instance.
    ensureMutable();
    ((ClientConfigMessage) instance).setDebugMode(debugMode);
    return this;
  }

  public final RequestBuilder setPort(int port) {
    ensureMutable();
    ((ClientConfigMessage) instance).setPort(port);
    return this;
  }

  public final RequestBuilder setTimeoutMs(int timeoutMs) {
    ensureMutable();
    ((ClientConfigMessage) instance).setTimeoutMs(timeoutMs);
    return this;
  }

  public final RequestBuilder setVerbose(boolean verbose) {
    ensureMutable();
    ((ClientConfigMessage) instance).setVerbose(verbose);
    return this;
  }

  public final RequestBuilder setClientInfo(ClientInfo clientInfo) {
    ensureMutable();
    ((ClientConfigMessage) instance).setClientInfo(clientInfo);
    // A null clientInfo makes the message's setter throw NullPointerException, so nothing is
    // returned or chained.
    return this;
  }

  public final RequestBuilder setEnabled(boolean enabled) {
    ensureMutable();
    ((ClientConfigMessage) instance).setEnabled(enabled);
    return this;
  }

  public final RequestBuilder setTimestampMs(long timestampMs) {
    ensureMutable();
    ((ClientConfigMessage) instance).setTimestampMs(timestampMs);
    return this;
  }

  public final RequestBuilder setRetryCount(int retryCount) {
    ensureMutable();
    ((ClientConfigMessage) instance).setRetryCount(retryCount);
    return this;
  }

  public final RequestBuilder setMaxRetries(int maxRetries) {
    ensureMutable();
    ((ClientConfigMessage) instance).setMaxRetries(maxRetries);
    return this;
  }

  public final RequestBuilder setBatchSize(int batchSize) {
    ensureMutable();
    ((ClientConfigMessage) instance).setBatchSize(batchSize);
    return this;
  }
}
