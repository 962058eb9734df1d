/*
 * Returns the shared SchemaProviderE instance; nothing is created per call.
 */
package app.core;

public final class SchemaHolderA {

  public static SchemaProvider getSchema() {
    return SchemaProviderE.INSTANCE;
  }

}
