package app.core;

// Access to the shared MessageSchemaHolder provider.
public final class MessageSchemaLoader {

  public static SchemaProvider getLoader() {
    return MessageSchemaHolder.INSTANCE;
  }
}
