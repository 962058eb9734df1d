/*
 * Returns the shared SchemaProviderF instance; nothing is created per call.
 */
package app.core;

public final class SchemaHolderB {

  public static SchemaProvider getSchema() {
    return SchemaProviderF.INSTANCE;
  }

}
