package app.core;

/**
 * Flags of the registry; DefaultRegistry reads them so that they are set up before it.
 */
public final class RegistryConfig {
  public static final int FLAGS = 0;
}
