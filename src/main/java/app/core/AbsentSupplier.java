/*
 * Singleton supplier whose get always throws IllegalStateException; MemoizingSupplier uses it as
 * its computed-value marker.
 */
package app.core;

import com.google.common.base.Supplier;

public final class AbsentSupplier implements Supplier {
    public static final AbsentSupplier INSTANCE = new AbsentSupplier();

    @Override
    public final Object get() {
        throw new IllegalStateException();
    }
}
