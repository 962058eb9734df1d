/*
 * Calls a delegate supplier until one call succeeds, then serves that cached result, using
 * double-checked locking on the lock object. The volatile delegate field doubles as the state
 * flag: once it holds UNSET, value is ready and the delegate reference is dropped.
 */
package app.core;

import com.google.common.base.Supplier;

public final class MemoizingSupplier implements Supplier {
    public static final Supplier UNSET = AbsentSupplier.INSTANCE;
    public final Object lock = new Object();
    public volatile Supplier delegate;
    public Object value;

    public MemoizingSupplier(Supplier delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object get() {
        // Reads the volatile field once, so the cached path needs no lock.
        Supplier delegate = this.delegate;
        if (delegate != UNSET) {
            synchronized (this.lock) {
                // Checked again under the lock, so two racing threads can't both call the
                // delegate.
                if (this.delegate != UNSET) {
                    Object result = this.delegate.get();
                    this.value = result;
                    // Written after value, so a reader that sees UNSET through this volatile write
                    // also sees the stored value. If the delegate throws, this line is never
                    // reached and the next call retries.
                    this.delegate = UNSET;
                    return result;
                }
            }
        }
        return this.value;
    }

    @Override
    public final String toString() {
        String text;
        StringBuilder stringBuilder;
        Object delegate = this.delegate;
        // Once the value is computed it is shown instead of the delegate, for example
        // Suppliers.memoize(<supplier that returned 5>).
        if (delegate == UNSET) {
            text = String.valueOf(this.value);
            stringBuilder = new StringBuilder(text.length() + 25);
            stringBuilder.append("<supplier that returned ");
            stringBuilder.append(text);
            stringBuilder.append(">");
            delegate = stringBuilder.toString();
        }
        text = String.valueOf(delegate);
        stringBuilder = new StringBuilder(text.length() + 19);
        stringBuilder.append("Suppliers.memoize(");
        stringBuilder.append(text);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
