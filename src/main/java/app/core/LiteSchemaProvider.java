package app.core;

// Shared SchemaProvider instance.
public final class LiteSchemaProvider implements SchemaProvider {

  // The singleton schema provider for this class.
  public static final SchemaProvider INSTANCE = new LiteSchemaProvider();
}
