package com.mivevex.shared.util;

/**
 * Comparison utilities
 */
public class Compare {

  /**
   * Lexicograpic array comparison.
   *
   * @param a1 first array
   * @param a2 second array
   * @return 1 if first bigger, 0 if equal, -1 if first smaller
   */
  public static int arrays(final int[] a1, final int[] a2) {
    // Arrays of different lengths are rejected rather than ordered by length. The first differing
    // element decides, e.g. {1, 9} vs {2, 0} gives -1; two empty arrays give 0.
    if (a1.length != a2.length) {
      throw new IllegalArgumentException("Arrays are not of the same length");
    }
    for (int i = 0; i < a1.length; i++) {
      if (a1[i] < a2[i]) {
        return -1;
      } else if (a1[i] > a2[i]) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Lexicograpic array comparison.
   *
   * @param a1 first array
   * @param a2 second array
   * @return 1 if first bigger, 0 if equal, -1 if first smaller
   */
  public static int arrays(final long[] a1, final long[] a2) {
    // Same rules as the int version: equal lengths required, first differing element decides.
    if (a1.length != a2.length) {
      throw new IllegalArgumentException("Arrays are not of the same length");
    }
    for (int i = 0; i < a1.length; i++) {
      if (a1[i] < a2[i]) {
        return -1;
      } else if (a1[i] > a2[i]) {
        return 1;
      }
    }
    return 0;
  }
}
