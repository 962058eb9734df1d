package app.core;

// Holds the shared default registry.
public final class DefaultRegistry {

  // Singleton for this registry.
  public static final Registry INSTANCE;

  static {
    // Reading the field initializes RegistryConfig first.
    int flags = RegistryConfig.FLAGS;
    INSTANCE = new Registry();
  }

  // Accessor.
  public static Registry getInstance() {
    return INSTANCE;
  }
}
