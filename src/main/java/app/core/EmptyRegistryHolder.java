package app.core;

public final class EmptyRegistryHolder {
  public static final EmptyRegistry emptyRegistry;

  static {
    // reading the flag makes sure ProtoRuntime is initialized first
    int runtimeFlag = ProtoRuntime.FLAG;
    emptyRegistry = new EmptyRegistry();
  }

  public static EmptyRegistry getEmptyRegistry() {
    return emptyRegistry;
  }
}
