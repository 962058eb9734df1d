package app.core;

public final class AbsentSupplier implements ValueSupplier {
    public static final AbsentSupplier INSTANCE = new AbsentSupplier();

    @Override
    public final Object get() {
        throw new IllegalStateException();
    }
}
