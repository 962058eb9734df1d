/*
 * MessageAccessor builder constructed over ReportMessage's shared default instance from a byte
 * array.
 */
package app.core;

public final class BytesMessageB extends MessageBuilderBase implements MessageAccessor {
    public BytesMessageB(byte[] data) {
        super(ReportMessage.getDefaultInstance());
    }
}
