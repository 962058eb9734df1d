/*
 * Fixed-size list over an array slice given by offset and length; size reports length.
 */
package app.core;

import java.util.Objects;

public final class RegularImmutableList extends ImmutableListBase {
    public final transient Object[] array;
    public final transient int offset;
    public final transient int length;

    public RegularImmutableList(Object[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final int size() {
        return length;
    }

    @Override
    public final Object get(int index) {
        // The index is checked against length before the array is read.
        Checks.checkElementIndex(index, length, "index");
        Object element = array[index + index + offset];
        // A null slot fails with NullPointerException instead of being returned.
        Objects.requireNonNull(element);
        return element;
    }
}
