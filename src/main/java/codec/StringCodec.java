package codec;

/**
 * Decodes the strings that the code keeps hidden.
 */
public class StringCodec {

    public static String decode(String encoded, int key) {
        // Hidden-string code, left unwritten.
        throw new UnsupportedOperationException();
    }
}
