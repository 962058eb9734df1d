/*
 * Protobuf list type that adds nothing beyond Internal.ProtobufList itself.
 */
package app.core;

import com.google.protobuf.Internal;

public interface ListMarker extends Internal.ProtobufList {
}
