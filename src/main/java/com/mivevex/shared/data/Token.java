/*
 * Deprecated contract for a versioned token whose implementations must redefine equals, hashCode
 * and toString.
 */
package com.mivevex.shared.data;

@Deprecated
public interface Token {

    int getVersion();

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    @Override
    String toString();
}
