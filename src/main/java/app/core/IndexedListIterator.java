package app.core;

import java.util.NoSuchElementException;

/**
 * List iterator over the positions 0 to size, fetching elements through {@link #get(int)}.
 */
public abstract class IndexedListIterator extends ListIteratorBase {

  // Number of elements.
  public final int size;

  // Current cursor position.
  public int position;

  public IndexedListIterator(int size, int position) {
    IndexChecks.checkPositionIndex(position, size, "index");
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
    return get(position++);
  }

  @Override
  public final int nextIndex() {
    return position;
  }

  @Override
  public final Object previous() {
    if (!hasPrevious()) throw new NoSuchElementException();
    return get(--position);
  }

  @Override
  public final int previousIndex() {
    return position-1;
  }

  public abstract Object get(int index);
}
