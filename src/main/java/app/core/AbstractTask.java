/*
 * Abstract base for tasks whose results are delivered as listenable futures.
 */
package app.core;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class AbstractTask<V> extends AbstractFuture<V> implements ListenableFuture<V> {
}
