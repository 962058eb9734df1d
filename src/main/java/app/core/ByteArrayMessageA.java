/*
 * Byte message whose constructor hands the default ByteStringA to its superclass.
 */
package app.core;

public final class ByteArrayMessageA extends ByteMessage implements MessageMarker {

  public ByteArrayMessageA(byte[] bytes) {
    super(ByteStringA.getDefaultInstance());
  }
}
