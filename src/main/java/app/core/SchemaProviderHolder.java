package app.core;

public final class SchemaProviderHolder implements SchemaProvider {
  public static final SchemaProvider INSTANCE = new SchemaProviderHolder();
}
