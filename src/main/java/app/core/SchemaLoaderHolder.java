package app.core;

// Access to the shared SchemaProviderHolder provider.
public final class SchemaLoaderHolder {

  public static SchemaProvider getLoader() {
    return SchemaProviderHolder.INSTANCE;
  }
}
