package app.core;

public final class SchemaProviderF implements SchemaProvider {
  public static final SchemaProvider INSTANCE = new SchemaProviderF();
}
