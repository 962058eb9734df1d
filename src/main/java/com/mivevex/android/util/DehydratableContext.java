/*
 * Registers and unregisters Dehydratable objects; the effect of registering is up to implementers.
 */
package com.mivevex.android.util;

public interface DehydratableContext {

    void addDehydratable(Dehydratable dehydratable);
    void removeDehydratable(Dehydratable dehydratable);

}
