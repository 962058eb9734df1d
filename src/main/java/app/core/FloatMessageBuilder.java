/*
 * Builder for FloatStringMessage that starts from that message's shared default instance.
 */
package app.core;

// Builder for FloatStringMessage.
public final class FloatMessageBuilder extends GeneratedBuilder implements MessageOrBuilder {

  public FloatMessageBuilder(byte[] buffer) {
    super(FloatStringMessage.getDefaultInstance());
  }
}
