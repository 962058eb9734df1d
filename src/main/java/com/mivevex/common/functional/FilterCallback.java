package com.mivevex.common.functional;

/**
 * Predicate used to decide which list elements are kept.
 */
public interface FilterCallback<T> {
  /**
   * Take a filter instance and determine if an element
   * should stay in the list or get pruned out
   * @param t an instance
   * @return true if the instance should stay, false if the instance should be pruned
   */
  boolean shouldStay(T t);
}
