package com.mivevex.shared.util;

import com.mivevex.shared.platform.Platform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple replacement for Android's AsyncTask class for use in shared.  Tasks run on an
 * ExecutorService, and their results are posted back through the platform dispatcher.  An atomic
 * boolean keeps track of cancellations.
 *
 * @param <Params>   Input parameters
 * @param <Progress> Progress updates
 * @param <Result>   Results
 */
public abstract class AsyncTask<Params, Progress, Result> {
    /**
     * State of the current task.
     */
    private Status status = Status.PENDING;

    /**
     * The single-thread executor runs tasks one at a time in submission order; the cached pool
     * starts threads as needed, so tasks passed to execute can run concurrently.
     */
    public static ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();
    public static ExecutorService THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable r) {
        THREAD_POOL_EXECUTOR.execute(r);
    }

    /**
     * Handle of the submitted task, used to try and cancel it.
     */
    private Future future;

    /**
     * Set when the task is cancelled or fails.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Claimed by whichever comes first: the work starting, or a cancel that stops it from starting.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onPostExecute(Result t) {
    }

    public void onCancelled() {
    }

    public void onCancelled(Result result) {
        onCancelled();
    }

    /**
     * The flag is set before the future is cancelled, so the posted callback chooses onCancelled
     * even when the work already finished. Requires a prior executeOnExecutor, which assigns
     * future.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        boolean result = future.cancel(mayInterruptIfRunning);
        if (result && started.compareAndSet(false, true)) {
            status = Status.FINISHED;
            Platform.getDispatcher().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            onCancelled(null);
                        }
                    }
            );
        }
        return result;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public AsyncTask executeOnExecutor(ExecutorService pool, final Params... params) {
        status = Status.RUNNING;
        // onPreExecute runs synchronously on the calling thread, before the work is submitted.
        onPreExecute();
        future = pool.submit(new Runnable() {
                        @Override
                        public void run() {
                            if (!started.compareAndSet(false, true)) {
                                return;
                            }
                            final Result result;

                            try {
                                result = doInBackground(params);
                            } catch (Throwable t) {
                                // a failed task is reported as cancelled, without a result
                                cancelled.set(true);

                                // Status becomes FINISHED before the callback is posted.
                                status = Status.FINISHED;
                                Platform.getDispatcher().post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isCancelled()) {
                                                    onCancelled(null);
                                                } else {
                                                    onPostExecute(null);
                                                }
                                            }
                                        }
                                );
                                // Rethrown after posting; because the work goes through submit,
                                // the exception is held in the Future rather than reaching the
                                // thread's handler.
                                throw t;
                            }

                            status = Status.FINISHED;
                            Platform.getDispatcher().post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The flag is read when the callback runs on the main
                                            // thread, so a cancel between completion and delivery
                                            // still yields onCancelled(result).
                                            if (isCancelled()) {
                                                onCancelled(result);
                                            } else {
                                                onPostExecute(result);
                                            }
                                        }
                                    }
                            );
                        }
                    });
        return this;
}

    public final Status getStatus() {
        return this.status;
    }

    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Declaration order is not lifecycle order (PENDING, RUNNING, FINISHED), so compare statuses
     * by identity, not ordinal.
     */
    public static enum Status {
        FINISHED,
        PENDING,
        RUNNING,
    }

}
