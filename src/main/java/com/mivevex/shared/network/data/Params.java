/*
 * Typed key-value sink for request parameters; QueryParams turns each value into a string pair.
 */
package com.mivevex.shared.network.data;

public interface Params {

    void put(String key, boolean val);

    void put(String key, double val);

    void put(String key, int val);

    void put(String key, long val);

    void put(String key, char val);

    void put(String key, String val);

}
