/*
 * Byte message whose constructor hands the default ByteStringB to its superclass.
 */
package app.core;

public final class ByteArrayMessageB extends ByteMessage implements MessageMarker {

  public ByteArrayMessageB(byte[] bytes) {
    super(ByteStringB.getDefaultInstance());
  }
}
