package app.core;

public final class MessageSchemaHolder implements SchemaProvider {
  public static final SchemaProvider INSTANCE = new MessageSchemaHolder();
}
