/*
 * MessageAccessor builder constructed over PayloadMessage's shared default instance from a byte
 * array.
 */
package app.core;

public final class BytesMessageA extends MessageBuilderBase implements MessageAccessor {
    public BytesMessageA(byte[] data) {
        super(PayloadMessage.getDefaultInstance());
    }
}
