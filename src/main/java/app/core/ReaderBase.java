package app.core;

// Base class for byte-array readers.
public class ReaderBase {

  public ReaderBase(byte[] buffer) {
  }

  public static final int DEFAULT_FLAGS;

  static {
    DEFAULT_FLAGS = 0;
  }
}
