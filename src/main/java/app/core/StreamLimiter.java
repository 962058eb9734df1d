package app.core;

/**
 * Byte-array reader that keeps a byte limit and a pending position.
 */
public final class StreamLimiter extends ReaderBase {

  // Current byte limit; starts unbounded.
  public int limit = Integer.MAX_VALUE;

  public int pos = 0;
  public int lastLimit;

  public StreamLimiter(byte[] buffer, int offset, int length, boolean immutable, byte[] extra) {
    super(null);
  }

  /**
   * Restores the limit to the given one and folds the pending position into the last limit.
   * @return  The previous limit.
   */
  public final int popLimit(int newLimit) {
    final int oldLimit = limit;
    limit = newLimit;

    pos += lastLimit;
    if(pos > 0) {
      lastLimit = pos;
      pos = 0;
    }
    else
      lastLimit = 0;

    return oldLimit;
  }
}
