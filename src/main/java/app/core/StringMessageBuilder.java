/*
 * Builder for StringLongMessage that starts from that message's shared default instance.
 */
package app.core;

// Builder for StringLongMessage.
public final class StringMessageBuilder extends GeneratedBuilder implements MessageOrBuilder {

  public StringMessageBuilder(byte[] buffer) {
    super(StringLongMessage.getDefaultInstance());
  }
}
