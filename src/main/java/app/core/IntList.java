/*
 * Protobuf list of primitive ints that supports an int append and capacity-sized mutable copies.
 */
package app.core;

import com.google.protobuf.Internal;

public interface IntList extends Internal.ProtobufList {
    void addInt(int value);

    IntList mutableCopyWithCapacity(int size);
}
