package app.core;

/**
 * Base class of the immutable byte strings.
 */
public abstract class ByteSequence {
}
