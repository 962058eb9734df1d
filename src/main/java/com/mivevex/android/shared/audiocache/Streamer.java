/*
 * AsyncTask that copies a request's input into all of its output streams on the thread pool, after
 * skipping the request's offset. It reads chunks of 16 KB and writes and flushes each chunk to
 * every output still active. An output is dropped after a SocketException. Copying stops when the
 * input ends or no output remains. Progress, finished and error events go to the Observable,
 * posted through the Handler when one is given. Outputs must be set on the request before start.
 */
package com.mivevex.android.shared.audiocache;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.shared.audiocache.events.StreamDownloadErrorEvent;
import com.mivevex.android.shared.audiocache.events.StreamDownloadFinishedEvent;
import com.mivevex.android.shared.audiocache.events.StreamDownloadProgressEvent;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Observable;

public class Streamer extends AsyncTask<StreamRequest, Double, Void> {

    private static final int BUFFER_SIZE = 16384;

    private static final BCLog log = BCLog.AUDIO_CACHE_LOG;

    private final StreamRequest mRequest;
    private final Observable mEventTarget;
    private final Handler mEventHandler;

    public Streamer(@NonNull StreamRequest req,
                    @Nullable Handler eventHandler,
                    @NonNull Observable eventTarget) {
        mRequest = req;
        mEventHandler = eventHandler;
        mEventTarget = eventTarget;
    }

    @Override
    protected Void doInBackground(StreamRequest... params) {
        OutputStream[] outs = params[0].getOutputStreams();
        // One flag per output; false means the output is still active.
        boolean[] inactiveOuts = new boolean[outs.length];
        boolean atLeastOneOutActive = true;

        // Passed to the events unchanged, including -1 when an HTTP length is unknown.
        int totalBytes = params[0].getContentLength();
        int totalRead = 0;
        try (InputStream in = params[0].getInputStream()){
            log.debug(params[0], "Initializing Stream, skipping", params[0].getInputStreamOffsetBytes(), "bytes");
            // For a ranged cache request this moves the stream to the range start, for example
            // 400,000 bytes in.
            in.skip(params[0].getInputStreamOffsetBytes());

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            // Stops when read reports the end of input, or after a round in which every output
            // failed.
            while ((bytesRead = in.read(buffer)) > 0 && atLeastOneOutActive) {
                atLeastOneOutActive = false;

                // write the bytes to each output separately,
                // to make sure one output error doesn't kill all output.
                for (int i = 0; i < outs.length; i++) {
                    if (!inactiveOuts[i]) {
                        try {
                            outs[i].write(buffer, 0, bytesRead);
                            outs[i].flush();
                            atLeastOneOutActive = true;
                        } catch (SocketException se) {
                            inactiveOuts[i] = true;
                            log.warn(params[0], "Encountered socket exception:", se.getMessage(), ", taking that output out of rotation.");
                        }
                    }
                }

                // Counts bytes read after the offset, not bytes written.
                totalRead += bytesRead;

                triggerEvent(new StreamDownloadProgressEvent(mRequest, totalRead, totalBytes));
            }

            // Runs only on a normal end, which includes the case where every output was dropped.
            mRequest.cleanUp();
            triggerEvent(new StreamDownloadFinishedEvent(mRequest, totalRead, totalBytes));

        } catch (IOException | IllegalStateException e) {
            // Carries the exception and the byte counts reached so far.
            triggerEvent(new StreamDownloadErrorEvent(mRequest, totalRead, totalBytes, e));
        } finally {
            for (int i = 0; i < outs.length; i++) {
                // Outputs dropped after a socket error are not closed here.
                if (!inactiveOuts[i]) {
                    try {
                        outs[i].close();
                    } catch (IOException e) {
                        String message = e.getMessage();
                        // Close failures mentioning ECONNRESET or EPIPE are expected when the peer
                        // has closed the connection, so they are not logged.
                        if (message == null || (!message.contains("ECONNRESET") && !message.contains("EPIPE"))) {
                            log.warnException(e);
                        }
                    }
                }
            }
        }

        return null;
    }

    public StreamRequest getRequest() {
        return mRequest;
    }

    private void triggerEvent(final Object event) {
        // With a handler, observers run on the handler's thread; without one, they run on this
        // background thread.
        if (mEventHandler != null) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventTarget.notifyObservers(event);
                }
            });
        } else {
            mEventTarget.notifyObservers(event);
        }
    }

    public void start() {
        // The thread pool lets several streamers run in parallel instead of one after another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mRequest);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Streamer) {
            // When compared with any other object, this compares the request to it, so
            // streamer.equals(request) can be true for a bare request with the same key.
            return this == o || mRequest.equals(((Streamer) o).mRequest);
        }
        return mRequest.equals(o);
    }

    @Override
    public int hashCode() {
        return mRequest.hashCode();
    }
}
