package util;

/**
 * Hash codes of classes, for types whose instances are all equal.
 */
public final class ClassHasher {

    private ClassHasher() {
    }

    public static int hashOf(Class<?> type) {
        return type.hashCode();
    }
}
