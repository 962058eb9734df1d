/*
 * Settles a value or a failure and notifies registered success, failure and completion listeners
 * through a replaceable static dispatcher. Listeners live in Vectors guarded by the promise's own
 * monitor. The settle methods copy the listeners under that lock, set the resolved or rejected
 * flag, clear the lists and dispatch outside the lock. Listeners added after settlement run at
 * once on the caller's thread. map, then and AllPromise build new promises by attaching listeners
 * to existing ones, and the MainThread helpers move user callbacks onto the main looper.
 */
package com.mivevex.android.util;

import android.os.Handler;
import android.os.Looper;

import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import util.Closeables;

public class Promise<T> {

    /**
     * Vectors make single add and remove calls synchronized; the compound check-and-add steps also
     * lock on this promise.
     */
    public Vector<SuccessListener<T>> successListeners = new Vector<>();
    public Vector<FailureListener> failureListeners = new Vector<>();
    public Vector<CompletionListener> completionListeners = new Vector<>();

    /**
     * fail sets these together with rejected, and failure listeners added later read them.
     */
    public String failureMessage = null;
    public Throwable failureCause = null;

    /**
     * volatile so the unlocked fast paths in the add methods see a settlement made on another
     * thread; completed is read only under the lock or through isCompleted.
     */
    public volatile boolean resolved = false;
    public volatile boolean rejected = false;
    /**
     * Set by every complete call, including a persistent one that leaves resolved false; the add
     * methods use it to replay the current value to late listeners.
     */
    public boolean completed = false;
    /**
     * Holds the latest completed value, null until complete runs; a persistent promise overwrites
     * it on each call.
     */
    public T value = null;

    public interface Transformer<T, U> {
        U transform(T input);
    }

    public interface Chainer<T, U> {
        Promise<U> chain(T input);
    }

    public interface SuccessListener<T> {
        void onSuccess(T result);
    }

    public interface FailureListener {
        void onFailure(String message, Throwable cause);
    }

    public interface CompletionListener {
        void onComplete();
    }

    public interface Dispatcher {
        void dispatchCompletion(List<CompletionListener> listener);

        void dispatchFailure(List<FailureListener> listeners, String message, Throwable cause);

        <T> void dispatchSuccess(List<SuccessListener<T>> listeners, T value);
    }

    /**
     * Static and public, so replacing it changes how every promise in the process delivers
     * callbacks.
     */
    public static Dispatcher dispatcher = new DefaultDispatcher();

    public static class DefaultDispatcher implements Dispatcher {

        /**
         * A cached pool reuses idle threads and creates new ones on demand, so batches started
         * from the main thread do not queue behind one another.
         */
        public static final ExecutorService executor =
                Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "Promise-executor-thread");
                    }
                });

        @Override
        public void dispatchCompletion(List<CompletionListener> listeners) {
            // From the main thread the listeners run in list order in one background task on
            // executor; from any other thread they run synchronously on the caller before this
            // returns.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                // toArray hands the task a snapshot, so later changes to the list do not affect
                // this batch.
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    public Void doInBackground(Object... params) {
                        for (Object next : params) {
                            ((CompletionListener) next).onComplete();
                        }

                        return null;
                    }
                }.executeOnExecutor(executor, listeners.toArray());
            } else {
                for (CompletionListener listener : listeners) {
                    listener.onComplete();
                }
            }
        }

        @Override
        public void dispatchFailure(List<FailureListener> listeners, final String message, final Throwable cause) {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    public Void doInBackground(Object... params) {
                        for (Object next : params) {
                            ((FailureListener) next).onFailure(message, cause);
                        }

                        return null;
                    }
                }.executeOnExecutor(executor, listeners.toArray());
            } else {
                for (FailureListener listener : listeners) {
                    listener.onFailure(message, cause);
                }
            }
        }

        @Override
        public <T> void dispatchSuccess(List<SuccessListener<T>> listeners, final T value) {
            // Same threading choice as dispatchCompletion; the cast inside is unchecked because
            // the listeners travel as Object varargs.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    public Void doInBackground(Object... params) {
                        for (Object next : params) {
                            ((SuccessListener<T>) next).onSuccess(value);
                        }

                        return null;
                    }
                }.executeOnExecutor(executor, listeners.toArray());
            } else {
                for (SuccessListener<T> listener : listeners) {
                    listener.onSuccess(value);
                }
            }
        }
    }

    /**
     * Non-static so it shares the enclosing promise's T; clear installs it to close an
     * AutoCloseable value that no remaining listener consumes, and it logs a warning rather than
     * propagating a failure to close.
     */
    public class AutoCloseCallback implements Promise.SuccessListener<T> {
        @Override
        public void onSuccess(T result) {
            if (result instanceof AutoCloseable) {
                try {
                    Closeables.close((AutoCloseable) result);
                } catch (Exception e) {
                    BCLog.BANDCAMP_LOG.warnException(e, "Trouble closing AutoCloseable.");
                }
            }
        }
    }

    public Promise() {
    }

    public Promise<T> addSuccessListener(final SuccessListener<T> listener) {
        // Unlocked fast path: once resolved is set, complete returns at once and value is fixed,
        // so the listener runs synchronously here without locking.
        boolean resolvedNow = resolved;

        if (resolvedNow) {
            listener.onSuccess(value);
            return this;
        }

        boolean completedNow;

        synchronized (this) {
            // Checked again under the lock because complete may have run since the unlocked read;
            // in that case the listener is not stored, but completedNow is true, so the listener
            // still gets the value below.
            resolvedNow = resolved;
            completedNow = this.completed;

            if (!resolvedNow) {
                this.successListeners.add(listener);
            }
        }

        // Also true for a persistent promise, where the listener is both stored for later values
        // and handed the current value now through the dispatcher.
        if (completedNow) {
            dispatcher.dispatchSuccess(Collections.singletonList(listener), value);
        }

        return this;
    }

    public Promise<T> addFailureListener(FailureListener listener) {
        // Same pattern as addSuccessListener without the persistent case, because fail always
        // settles for good.
        boolean rejectedNow = rejected;

        if (rejectedNow) {
            listener.onFailure(failureMessage, failureCause);
            return this;
        }

        synchronized (this) {
            rejectedNow = rejected;

            if (!rejectedNow) {
                failureListeners.add(listener);
            }
        }

        // Covers a fail that ran between the unlocked check and taking the lock.
        if (rejectedNow) {
            dispatcher.dispatchFailure(Collections.singletonList(listener), failureMessage, failureCause);
        }

        return this;
    }

    public Promise<T> addCompletionListener(CompletionListener listener) {
        // Either settlement counts as completion, so this listener runs on success or on failure.
        if (resolved || rejected) {
            listener.onComplete();
            return this;
        }

        boolean completedNow;
        boolean rejectedNow;

        synchronized (this) {
            final boolean resolvedNow = resolved;
            completedNow = this.completed;
            rejectedNow = rejected;

            if (!resolvedNow && !rejectedNow) {
                completionListeners.add(listener);
            }
        }

        // A persistent promise (completed but not resolved) both stores the listener and notifies
        // it now; a settlement that raced the unlocked check only notifies it.
        if (completedNow || rejectedNow) {
            dispatcher.dispatchCompletion(Collections.singletonList(listener));
        }

        return this;
    }

    /**
     * Removes the first entry equal to listener; if the listener is absent, nothing happens.
     */
    public Promise<T> removeSuccessListener(SuccessListener<T> listener) {
        synchronized (this) {
            this.successListeners.remove(listener);
        }

        return this;
    }

    public Promise<T> removeFailureListener(FailureListener listener) {
        synchronized (this) {
            this.failureListeners.remove(listener);
        }

        return this;
    }

    /**
     * Drops all listeners; a value delivered later is closed if it is AutoCloseable.
     */
    public Promise<T> clear() {
        // The AutoCloseCallback is added after the wipe, so it becomes the only success listener
        // left.
        successListeners.removeAllElements();
        successListeners.add(new AutoCloseCallback());

        failureListeners.removeAllElements();
        completionListeners.removeAllElements();

        return this;
    }

    /**
     * One-shot resolution that settles the promise for good.
     */
    public Promise<T> resolve(T value) {
        return complete(value, false);
    }

    /**
     * Resolve this promise with an associated value, dispatching success
     *
     * @param value - the value to resolved with
     */
    public Promise<T> complete(T value, boolean persistent) {
        List<SuccessListener<T>> successListenerList;
        List<CompletionListener> completionListenerList;

        synchronized (this) {
            // Only a non-persistent call sets resolved, so a persistent promise accepts any number
            // of completions. For example, complete(a, true) then complete(b, true) deliver a and
            // then b to the same listeners, and a later resolve(c) delivers c and closes the
            // promise.
            if (resolved) {
                return this;
            }

            this.value = value;

            // Listeners are copied under the lock and called after it is released, so no listener
            // runs while holding this promise's monitor, even one that adds listeners or settles
            // other promises.
            successListenerList = new ArrayList<>(successListeners.size());
            successListenerList.addAll(successListeners);

            completionListenerList = new ArrayList<>(completionListeners.size());
            completionListenerList.addAll(completionListeners);

            // Persistent completion keeps every list, including the failure listeners, so a later
            // fail still reaches them.
            if (!persistent) {
                resolved = true;

                successListeners.removeAllElements();
                completionListeners.removeAllElements();
                failureListeners.removeAllElements();
            }

            completed = true;
        }

        // Success dispatch starts before completion dispatch. With the default dispatcher on the
        // main thread these become two separate background tasks, so the order is not guaranteed
        // across threads.
        dispatcher.dispatchSuccess(successListenerList, this.value);
        dispatcher.dispatchCompletion(completionListenerList);

        return this;
    }

    public Promise<T> fail(String message, Throwable cause) {
        List<FailureListener> failureListenerList;
        List<CompletionListener> completionListenerList;

        synchronized (this) {
            // A second fail is ignored, so the first message and cause stay; AllPromise depends on
            // this when several inputs fail.
            if (rejected) {
                return this;
            }

            failureMessage = message;
            failureCause = cause;

            failureListenerList = new ArrayList<>(failureListeners.size());
            failureListenerList.addAll(failureListeners);

            completionListenerList = new ArrayList<>(completionListeners.size());
            completionListenerList.addAll(completionListeners);

            // All three lists are emptied, so a later complete reaches none of the earlier
            // listeners.
            failureListeners.removeAllElements();
            completionListeners.removeAllElements();
            successListeners.removeAllElements();

            rejected = true;
        }

        dispatcher.dispatchFailure(failureListenerList, message, cause);
        dispatcher.dispatchCompletion(completionListenerList);

        return this;
    }

    /**
     * Synchronized because completed is not volatile; it is true after any complete call,
     * persistent or not, and stays false when only fail has run.
     */
    public synchronized boolean isCompleted() {
        return this.completed;
    }

    /**
     * Unsynchronized read that returns null before completion and, for a persistent promise, the
     * most recent value.
     */
    public T getValue() {
        return value;
    }

    /**
     * Returns a new one-shot promise fed by this one. A transformer result resolves it, and a
     * transformer that throws fails it with a fixed message and the throwable wrapped in
     * RuntimeException. This promise's failures pass through unchanged. If this promise completes
     * persistently several times, the transformer runs each time, but only the first successful
     * result resolves next.
     */
    public <U> Promise<U> map(final Transformer<T, U> transformer) {
        final Promise<U> next = new Promise<>();

        addSuccessListener(new SuccessListener<T>() {
            @Override
            public void onSuccess(T t) {
                U mapped;
                try {
                    // Catching Throwable keeps a bad transformer from escaping into the dispatcher
                    // or into the thread that completed this promise.
                    mapped = transformer.transform(t);
                } catch (Throwable t2) {
                    next.fail("Then transformer failed.", new RuntimeException(t2));
                    return;
                }
                next.resolve(mapped);
            }
        });

        addFailureListener(new FailureListener() {
            @Override
            public void onFailure(String message, Throwable cause) {
                next.fail(message, cause);
            }
        });

        return next;
    }

    /**
     * The promise returned by chainer is forwarded into next, so next settles only when that inner
     * promise does. A chainer that throws or returns null fails next, as a throwing transformer
     * fails map's promise.
     */
    public <U> Promise<U> then(final Chainer<T, U> chainer) {
        final Promise<U> next = new Promise<>();

        addSuccessListener(new SuccessListener<T>() {
            @Override
            public void onSuccess(T t) {
                Promise<U> chained;
                try {
                    chained = Objects.requireNonNull(chainer.chain(t), "Chainer returned no promise.");
                } catch (Throwable t2) {
                    next.fail("Then chainer failed.", new RuntimeException(t2));
                    return;
                }
                // If chained has already settled, the fast paths in its add methods forward the
                // result synchronously on this thread.
                chained.addSuccessListener(new SuccessListener<U>() {
                    @Override
                    public void onSuccess(U u) {
                        next.resolve(u);
                    }
                }).addFailureListener(new FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable cause) {
                        next.fail(message, cause);
                    }
                });
            }
        });

        addFailureListener(new FailureListener() {
            @Override
            public void onFailure(String message, Throwable cause) {
                next.fail(message, cause);
            }
        });

        return next;
    }

    /**
     * Chainer whose work runs on the main looper. It calls applyOnMainThread directly when already
     * on the main thread. Otherwise it posts the work to a main-looper Handler, returns a proxy
     * promise q at once, and settles q from the posted work's result.
     */
    public abstract static class MainThreadChainer<T, U> implements Chainer<T, U> {
        public abstract Promise<U> applyOnMainThread(T t);

        @Override
        public Promise<U> chain(final T t) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // On this path a throw or a null return goes back to then's own catch instead of
                // to q.
                return applyOnMainThread(t);
            }

            final Promise<U> q = new Promise<>();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Promise<U> applied;
                    try {
                        // Posted work runs outside any caller's try block, so null and thrown
                        // errors are turned into a failure of q here.
                        applied = Objects.requireNonNull(applyOnMainThread(t), "Chainer returned no promise.");
                    } catch (Throwable t2) {
                        q.fail("Then chainer failed.", new RuntimeException(t2));
                        return;
                    }
                    applied.addSuccessListener(new SuccessListener<U>() {
                        @Override
                        public void onSuccess(U u) {
                            q.resolve(u);
                        }
                    }).addFailureListener(new FailureListener() {
                        @Override
                        public void onFailure(String message, Throwable cause) {
                            q.fail(message, cause);
                        }
                    });
                }
            });

            return q;
        }
    }

    /**
     * Runs the callback directly when already on the main thread and posts it otherwise, so
     * onSuccess may return before the callback has run.
     */
    public abstract static class MainThreadSuccessListener<T> implements SuccessListener<T> {
        public abstract void onSuccessOnMainThread(T t);

        @Override
        public void onSuccess(final T t) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                onSuccessOnMainThread(t);
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onSuccessOnMainThread(t);
                }
            });
        }
    }

    /**
     * Same main-thread handoff as MainThreadSuccessListener, for failures.
     */
    public abstract static class MainThreadFailureListener implements FailureListener {
        public abstract void onFailureOnMainThread(String message, Throwable cause);

        @Override
        public void onFailure(final String message, final Throwable cause) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                onFailureOnMainThread(message, cause);
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFailureOnMainThread(message, cause);
                }
            });
        }
    }

    /**
     * Same main-thread handoff, for completion.
     */
    public abstract static class MainThreadCompletionListener implements CompletionListener {
        public abstract void runOnMainThread();

        @Override
        public void onComplete() {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runOnMainThread();
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runOnMainThread();
                }
            });
        }
    }

    /**
     * Resolves with a list of every input's value, in input order, once each input has succeeded,
     * and fails with the first reported input failure. It registers itself as success and failure
     * listener on every input, so callbacks from many threads meet at lock.
     */
    public static class AllPromise<T> extends Promise<List<T>> implements Promise.SuccessListener<T>, Promise.FailureListener {
        public Promise<T>[] promises;
        /**
         * Counts success callbacks, guarded by lock; a promise passed twice gets this listener
         * twice and is counted twice, matching its two slots in the result.
         */
        public int completedCount;

        public final Object lock = new Object();

        @SafeVarargs
        public AllPromise(Promise<T>... promises) {
            super();

            // Assigned before the listeners are attached, because an input that is already
            // resolved calls onSuccess synchronously during the loop, and onSuccess reads
            // promises.length.
            this.promises = promises;
            this.completedCount = 0;

            for (Promise<T> next : promises) {
                next.addSuccessListener(this)
                        .addFailureListener(this);
            }

            // With no inputs no callback ever arrives, so the empty list is delivered here; for
            // example, new AllPromise<String>() resolves to an empty list during construction.
            if (promises.length == 0) {
                resolve(new ArrayList<T>(0));
            }
        }

        public AllPromise(Collection<Promise<T>> promises) {
            // The array keeps a fixed set of references for onSuccess and onFailure, even if the
            // caller later changes the collection.
            Promise[] p = new Promise[promises.size()];
            promises.toArray(p);

            this.promises = p;
            this.completedCount = 0;

            for (Promise<T> next : promises) {
                next.addSuccessListener(this)
                        .addFailureListener(this);
            }

            if (promises.isEmpty()) {
                resolve(new ArrayList<T>(0));
            }
        }

        @Override
        public void onSuccess(T result) {
            boolean makeResolutionHappen;

            synchronized (lock) {
                // Only the callback that brings the count up to the number of inputs resolves. For
                // example, with three inputs the third success moves the count from 2 to 3 and
                // builds the list.
                makeResolutionHappen = ++completedCount == promises.length;
            }

            if (makeResolutionHappen) {
                List<T> results = new ArrayList<>(promises.length);

                // Values are read from the inputs rather than from callback arguments, so the list
                // follows input order, not the order in which inputs succeeded.
                for (Promise<T> next : promises) {
                    results.add(next.getValue());
                }

                resolve(results);
            }
        }

        @Override
        public void onFailure(String message, Throwable cause) {
            // Detaching first stops later successes from counting toward a resolution; a failure
            // already on its way is ignored by fail because this promise is already rejected.
            for (Promise<T> next : promises) {
                next.removeSuccessListener((SuccessListener) this)
                        .removeFailureListener(this);
            }

            fail(message, cause);
        }
    }

    /**
     * Starts a new thread for each call instead of using the shared executor. The callable's
     * result resolves the promise, and any Exception it throws fails the promise with the message
     * "failed".
     */
    public static <T> Promise<T> runAsync(final Callable<T> callable) {
        final Promise<T> p = new Promise<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    p.resolve(callable.call());
                } catch (Exception e) {
                    p.fail("failed", e);
                }
            }
        }, "promise-of").start();

        return p;
    }
}
