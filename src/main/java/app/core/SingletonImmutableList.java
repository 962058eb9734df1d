package app.core;

import java.util.Iterator;
import java.util.Objects;

// Immutable collection holding exactly one element.
public final class SingletonImmutableList extends ImmutableCollectionBase {

  // Rejects a null element.
  public SingletonImmutableList(Object element) {
    this.element = Objects.requireNonNull(element);
  }

  @Override
  public final boolean contains(Object target) {
    return element.equals(target);
  }

  @Override
  public final ImmutableListBase asImmutableList() {
    ListIteratorBase emptyIterator = ImmutableListBase.EMPTY_ITERATOR;
    Object[] elements = { element };
    ArrayChecks.checkElementsNotNull(elements, 1);
    return ImmutableListBase.fromArray(elements, 1);
  }

  @Override
  public final int hashCode() {
    return element.hashCode();
  }

  @Override
  public final Iterator iterator() {
    return new SingletonIterator(element);
  }

  // Stores the element at the given position of the array and returns the next position.
  @Override
  public final int copyIntoArray(Object[] array, int position) {
    array[position] = element;
    return position + 1;
  }

  @Override
  public final int size() {
    return 1;
  }

  @Override
  public final String toString() {
    String s = element.toString();
    int length = String.valueOf(s).length();

    return new StringBuilder(length + 2)
        .append( "[" )
        .append( s )
        .append( "]" )
        .toString();
  }

  // The single element.
  public final transient Object element;
}
