/*
 * A ByteBody whose toBytes result comes from ByteEncoder, not from the constructor's bytes.
 */
package app.payload;

public final class BytesBodyB extends ByteBody {
    public BytesBodyB(byte[] bytes) {
        super(bytes);
    }

    @Override
    public final byte[] toBytes() {
        return ByteEncoder.encode("");
    }
}
