package app.core;

/**
 * Flags of the message runtime; holders read them so that the runtime is set up before them.
 */
public final class ProtoRuntime {
  public static final int FLAG = 0;
}
