package app.core;

public final class MemoizingSupplier implements ValueSupplier {
    public static final ValueSupplier UNSET = AbsentSupplier.INSTANCE;
    public final SupplierLock lock = new SupplierLock();
    public volatile ValueSupplier delegate;
    public Object value;

    public MemoizingSupplier(ValueSupplier param) {
        this.delegate = param;
    }

    @Override
    public final Object get() {
        ValueSupplier delegate = this.delegate;
        if (delegate != UNSET) {
            synchronized (this.lock) {
                if (this.delegate != UNSET) {
                    Object result = this.delegate.get();
                    this.value = result;
                    this.delegate = UNSET;
                    return result;
                }
            }
        }
        return this.value;
    }

    @Override
    public final String toString() {
        String valueOf;
        StringBuilder stringBuilder;
        Object delegate = this.delegate;
        if (delegate == UNSET) {
            valueOf = String.valueOf(this.value);
            stringBuilder = new StringBuilder(valueOf.length() + 25);
            stringBuilder.append("<supplier that returned ");
            stringBuilder.append(valueOf);
            stringBuilder.append(">");
            delegate = stringBuilder.toString();
        }
        valueOf = String.valueOf(delegate);
        stringBuilder = new StringBuilder(valueOf.length() + 19);
        stringBuilder.append("Suppliers.memoize(");
        stringBuilder.append(valueOf);
        stringBuilder.append(")");
        valueOf = stringBuilder.toString();
        return valueOf;
    }
}
