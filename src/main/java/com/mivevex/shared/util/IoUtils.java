package com.mivevex.shared.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for working with Input/OutputStreams
 */
public class IoUtils {
  /**
   * 8192 * 32 = 262,144 bytes, allocated anew on each copy call.
   */
  public static final int DEFAULT_BUFFER_SIZE = 8192 * 32;

  /**
   * Copy bytes from an InputStream to an OutputStream
   *
   * @param in  the InputStream to read from
   * @param out the OutputStream to write to
   * @return the number of bytes copied
   * @throws IOException In case of an I/O problem
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    return copy(in, out, DEFAULT_BUFFER_SIZE);
  }

  /**
   * Copy bytes from an InputStream to an OutputStream
   *
   * @param in         the InputStream to read from
   * @param out        the OutputStream to write to
   * @param bufferSize The size of the buffer used to copy bytes
   * @return the number of bytes copied
   * @throws IOException In case of an I/O problem
   */
  public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
    byte[] buffer = new byte[bufferSize];
    long count = 0L;
    // Only -1 ends the loop, so a read of 0 bytes keeps copying. Neither stream is flushed or
    // closed here; the caller owns both.
    for (int n = 0; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
      count += n;
    }
    return count;
  }
}
