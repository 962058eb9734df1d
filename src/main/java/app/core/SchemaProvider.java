package app.core;

/**
 * Type of the schema provider instances that the SchemaProvider classes hold and the holders return.
 */
public interface SchemaProvider {
}
