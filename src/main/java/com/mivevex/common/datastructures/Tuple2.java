/*
 * Holds two values of independent types. _0 and _1 return them typed, and get returns them by
 * position 0 or 1 for the base class's iteration, equality and hashing. Any other position throws
 * IndexOutOfBoundsException.
 */
package com.mivevex.common.datastructures;

public class Tuple2<A, B> extends Tuple {
  private final A mItem1;
  private final B mItem2;

  public Tuple2(A item1, B item2) {
    mItem1 = item1;
    mItem2 = item2;
  }

  public A _0() {
    return mItem1;
  }

  public B _1() {
    return mItem2;
  }

  public int size() {
    return 2;
  }

  public Object get(int position) {
    if (position == 0) {
      return mItem1;
    } else if (position == 1) {
      return mItem2;
    } else {
      throw new IndexOutOfBoundsException(
              "Invalid index " + position + " for tuple of Size 2"
      );
    }
  }
}
