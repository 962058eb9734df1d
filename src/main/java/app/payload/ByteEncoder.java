package app.payload;

import java.nio.charset.StandardCharsets;

/**
 * Turns text into the bytes of a body.
 */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
