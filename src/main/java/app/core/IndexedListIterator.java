/*
 * Bidirectional read-only iterator that keeps a cursor between 0 and size and fetches elements
 * through the subclass's get. next reads at the cursor, then advances it; previous steps back,
 * then reads.
 */
package app.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.UnmodifiableListIterator;

import java.util.NoSuchElementException;

/**
 * List iterator over the positions 0 to size, fetching elements through {@link #get(int)}.
 */
public abstract class IndexedListIterator extends UnmodifiableListIterator {

  // Number of elements.
  public final int size;

  // Current cursor position.
  public int position;

  public IndexedListIterator(int size, int position) {
    // Guava accepts 0 through size inclusive and throws IndexOutOfBoundsException otherwise, so
    // the cursor may start just past the last element.
    Preconditions.checkPositionIndex(position, size, "index");
    this.size = size;
    this.position = position;
  }

  @Override
  public final boolean hasNext() {
    return position < size;
  }

  @Override
  public final boolean hasPrevious() {
    return position > 0;
  }

  @Override
  public final Object next() {
    if (!hasNext()) throw new NoSuchElementException();
    // Reads at the current position, then increments; with size 2 and position 1, it returns
    // get(1) and leaves position at 2.
    return get(position++);
  }

  @Override
  public final int nextIndex() {
    return position;
  }

  @Override
  public final Object previous() {
    if (!hasPrevious()) throw new NoSuchElementException();
    // Decrements first, then reads; from position 3 it returns get(2), and previousIndex then
    // reports 1.
    return get(--position);
  }

  @Override
  public final int previousIndex() {
    return position-1;
  }

  public abstract Object get(int index);
}
