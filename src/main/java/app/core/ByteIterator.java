/*
 * Iterator over bytes that adds nextByte for reading a primitive byte.
 */
package app.core;

import java.util.Iterator;

public interface ByteIterator extends Iterator {
    byte nextByte();
}
