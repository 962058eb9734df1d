/*
 * Declares two no-argument callbacks, onHydrate and onDehydrate.
 */
package com.mivevex.android.util;

public interface Dehydratable {

    void onHydrate();
    void onDehydrate();

}
