package app.payload;

/**
 * A request body given as bytes; subclasses say which bytes are sent.
 */
public abstract class ByteBody {
    public final byte[] bytes;

    public ByteBody(byte[] bytes) {
        this.bytes = bytes;
    }

    public abstract byte[] toBytes();
}
