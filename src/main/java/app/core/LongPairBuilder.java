/*
 * Builder that starts from IntPairMessage's shared default instance, as IntPairMessage's dispatch
 * creates it.
 */
package app.core;

// Builder for IntPairMessage.
public final class LongPairBuilder extends GeneratedBuilder implements MessageOrBuilder {

  public LongPairBuilder(byte[] buffer) {
    super(IntPairMessage.getDefaultInstance());
  }
}
