/*
 * Builder whose constructor seeds it with AdMessage's shared default instance.
 */
package app.core;

// Builder for AdMessage.
public final class AdMessageBuilder extends GeneratedBuilder implements MessageOrBuilder {

  public AdMessageBuilder(byte[] buffer) {
    super(AdMessage.getDefaultInstance());
  }
}
