package app.core;

/**
 * Writes the fields of a message to its output.
 */
public interface FieldWriter {
}
