/*
 * Schema provider with no members besides its shared INSTANCE constant.
 */
package app.core;

public final class SchemaProviderC implements SchemaProvider {
  public static final SchemaProvider INSTANCE = new SchemaProviderC();
}
