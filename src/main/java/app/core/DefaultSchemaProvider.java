package app.core;

// Shared SchemaProvider instance.
public final class DefaultSchemaProvider implements SchemaProvider {

  // The singleton schema provider for this class.
  public static final SchemaProvider INSTANCE = new DefaultSchemaProvider();
}
