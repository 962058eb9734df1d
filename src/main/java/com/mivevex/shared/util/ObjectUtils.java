package com.mivevex.shared.util;

import android.support.annotation.Nullable;

/**
 * Utilities for comparisons and such
 */
public class ObjectUtils {
  private static final int SMALL_PRIME = 31;

  /*
   * Extra static reference-safe methods that Android lacks
   */

  /**
   * Calculates a hash using class type and a list of attributes to include in the hash.
   *
   * @param obj        Class used to set the initial hash value
   * @param attributes One or more object attributes that should be included in the hash
   * @return An integer hash code
   */
  public static int hashCode(@Nullable final Class obj, final Object... attributes) {
    // The class seeds the hash, so equal attributes on different classes tend to hash apart. A
    // null attribute adds 0 but still multiplies the running value, so attribute order matters.
    int result = (obj != null) ? SMALL_PRIME + obj.hashCode() : 1;
    for (final Object a : attributes) {
      result = result * SMALL_PRIME + ((a == null) ? 0 : a.hashCode());
    }
    return result;
  }

  public static boolean equals(@Nullable final Object a, @Nullable final Object b) {
    // The identity check also covers both being null.
    return (a == b) || (a != null && a.equals(b));
  }
}
