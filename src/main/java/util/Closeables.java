package util;

/**
 * Closing helpers for resources handed around as plain objects.
 */
public final class Closeables {

    private Closeables() {
    }

    /**
     * Closes the resource; a null resource is ignored. Whatever close throws reaches the caller.
     */
    public static void close(AutoCloseable closeable) throws Exception {
        if (closeable != null) {
            closeable.close();
        }
    }
}
