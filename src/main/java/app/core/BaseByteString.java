/*
 * Abstract ByteSequence subtype whose constructor accepts a byte array for its subclasses.
 */
package app.core;

public abstract class BaseByteString extends ByteSequence {
    public BaseByteString(byte[] bytes) {
    }
}
