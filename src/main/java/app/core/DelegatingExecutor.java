/*
 * Forwards execute unchanged to the ReceiptFragment returned by the subclass's delegate(), which
 * is looked up afresh on every call.
 */
package app.core;

import future.ReceiptFragment;

import java.util.concurrent.Executor;

public abstract class DelegatingExecutor extends ForwardingBase implements ReceiptFragment {

    public abstract ReceiptFragment delegate();

    @Override
    public final void execute(Runnable command, Executor executor) {
        this.delegate().execute(command, executor);
    }
}
