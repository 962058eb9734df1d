package app.core;

public final class SchemaProviderE implements SchemaProvider {
  public static final SchemaProvider INSTANCE = new SchemaProviderE();
}
