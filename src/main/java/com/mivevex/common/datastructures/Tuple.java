/*
 * Defines a read-only, fixed-length sequence whose subclasses supply only size() and get(int). The
 * iterator walks positions 0 to size()-1 by calling get, and most of the other methods are built
 * on that iterator. Every mutating Collection method throws UnsupportedOperationException.
 * Equality compares elements in order, with null matching null. hashCode joins the element hash
 * codes (0 for null) into a string and hashes that string, so equal tuples get equal hashes.
 */
package com.mivevex.common.datastructures;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Immutable, fixed-size collection of values.
 */
public abstract class Tuple implements Serializable, Iterable<Object>, Collection<Object> {

  public abstract int size();

  public abstract Object get(int position);

  /**
   * Renders the elements comma-separated inside parentheses; for example, a Tuple2 of 1 and "a"
   * gives "(1, a)".
   */
  public final String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("(");
    boolean isFirst = true;
    for (Object item : this) {
      if (!isFirst) sb.append(", ");
      sb.append(item.toString());
      isFirst = false;
    }
    sb.append(")");
    return sb.toString();
  }

  public final Object[] toArray() {

    Object[] result = new Object[size()];
    for (int i = 0; i < size(); i++) {
      result[i] = get(i);
    }

    return result;
  }

  public final int hashCode() {

    // Appends each element's decimal hash code; for example, hashes 12 and 3 give "123". Elements
    // hashing to 1 and 23 give the same string and so the same result.
    StringBuilder sb = new StringBuilder();
    for (Object item : this) {
      sb.append(item == null ? 0 : item.hashCode());
    }

    return sb.toString().hashCode();
  }

  public final boolean equals(Object other) {

    // For null or a non-Tuple argument, Object's identity check runs, and that is false here
    // because this is a Tuple.
    if (other == null || !(other instanceof Tuple)) {
      return super.equals(other);
    }

    Tuple tupOther = (Tuple) other;

    // Checking sizes first means the loop below never asks tupOther for a position it lacks.
    if (tupOther.size() != size()) {
      return false;
    }

    int i = 0;
    // Walks this through the iterator while i tracks the same position in tupOther; two nulls
    // match, but a single null does not match.
    for (Object item : this) {
      if (item == null &&
          tupOther.get(i) == null) {
        i++;
        continue;
      }
      if (item == null || !item.equals(tupOther.get(i))) {
        return false;
      }
      i++;
    }

    return true;
  }

  public final Iterator<Object> iterator() {

    return new Iterator<Object>() {
      // Starts at -1 so the first next() pre-increments to position 0; hasNext tests the position
      // after the current one against size().
      private int mCurrent = -1;

      public boolean hasNext() {
        return mCurrent + 1 < size();
      }

      public Object next() {
        // Does not consult hasNext, so calling it past the end fails with whatever get throws for
        // that position.
        return Tuple.this.get(++mCurrent);
      }

      public void remove() {
        throw new UnsupportedOperationException("Tuples are immutable.");
      }
    };
  }

  public final boolean add(Object object) {
    throw new UnsupportedOperationException("Tuples are immutable.");
  }

  public final boolean addAll(Collection<?> collection) {
    throw new UnsupportedOperationException("Tuples are immutable.");
  }

  public final void clear() {
    throw new UnsupportedOperationException("Tuples are immutable.");
  }

  /**
   * Linear scan: a null argument matches only a null element, and a non-null element is tested
   * with its own equals.
   */
  public final boolean contains(Object object) {
    boolean found = false;
    for (Object item : this) {
      if (item == null && object == null) {
        found = true;
        break;
      } else if (item != null && item.equals(object)) {
        found = true;
        break;
      }
    }
    return found;
  }

  public final boolean containsAll(Collection<?> collection) {

    // Each element is checked with contains, so the cost is the product of both sizes; an empty
    // argument yields true.
    for (Object item : collection) {
      if (!contains(item)) {
        return false;
      }
    }

    return true;
  }

  public final boolean isEmpty() {
    return false;
  }

  public final boolean remove(Object object) {
    throw new UnsupportedOperationException("Tuples are immutable.");
  }

  public final boolean removeAll(Collection<?> collection) {
    throw new UnsupportedOperationException("Tuples are immutable.");
  }

  public final boolean retainAll(Collection<?> collection) {
    throw new UnsupportedOperationException("Tuples are immutable.");
  }

  /**
   * Fills the given array from index 0 and returns it. If it is too short, a new array of the same
   * component type and of length size() is allocated and filled instead.
   */
  @NonNull
  public final <T> T[] toArray(T[] array) {

    if (array.length < size()) {
      array = (T[]) Array.newInstance(array.getClass().getComponentType(), size());
    }
    int i = 0;
    for (Object item : this) {
      // The cast is unchecked, so an element that doesn't fit the array's component type fails
      // with ArrayStoreException on this store.
      array[i++] = (T) item;
    }

    return array;
  }
}
