package app.core;

public abstract class AbstractTask<V> extends AbstractFutureBase<V> implements NotifyingFuture<V> {
}
