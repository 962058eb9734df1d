/*
 * Schema provider whose only declared member is the shared INSTANCE.
 */
package app.core;

public final class SchemaProviderB implements SchemaProvider {
  public static final SchemaProvider INSTANCE = new SchemaProviderB();
}
