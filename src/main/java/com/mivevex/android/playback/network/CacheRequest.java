/*
 * Pre-caches a track by streaming its whole audio body over HTTP and throwing the bytes away, then
 * reports progress through Callback. run holds mRunLock for the entire attempt, and runInner
 * handles failures. An expired link on an owned track makes it ask the collection controller for
 * fresh URLs, at most twice. The thread blocks on mSyncLock until that refresh answers or cancel
 * clears mRunning. A successful refresh schedules a new run on the AsyncTask executor, which waits
 * for the first run to release mRunLock. Comparator orders pending requests by mPriority.
 */
package com.mivevex.android.playback.network;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import app.collection.CollectionController;
import app.download.HttpRequest;
import com.mivevex.android.collection.event.CollectionSyncEvent;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import api.Controllers;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CacheRequest extends HttpRequest<Boolean> implements Runnable {

    private final static BCLog log = BCLog.HTTP_LOG;

    public interface Callback {
        void onStarted(CacheRequest request);

        void onFinished(CacheRequest request);

        void onCanceled(CacheRequest request);

        void onError(Throwable e, CacheRequest request);
    }

    /**
     * Orders higher priority first: with priorities 5 and 2, compare(p2, p5) returns 5 - 2 = 3, so
     * the priority-5 request sorts ahead. Pairs that are not both CacheRequest compare as equal.
     */
    public static class Comparator implements java.util.Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            int c = 0;
            if (object1 instanceof CacheRequest && object2 instanceof CacheRequest) {
                CacheRequest cacheRequest1 = (CacheRequest)object1;
                CacheRequest cacheRequest2 = (CacheRequest)object2;
                c = cacheRequest2.mPriority - cacheRequest1.mPriority;
            }
            return c;
        }
    }

    private Track mTrack;
    private final Callback mCallback;
    private final boolean mIsHq;
    private final static int BUFFER_SIZE = 65536;

    /**
     * Counts URL refreshes over this object's whole lifetime and is never reset, so at most two
     * refreshes happen in total.
     */
    private int mRefreshTries = 0;
    /**
     * Guards mRefreshing and is the monitor that the waiting thread, the refresh callback and
     * cancel wait on or notify.
     */
    private final Object mSyncLock = new Object();
    private boolean mRefreshing;

    private volatile int mPriority;
    /**
     * Cleared by cancel; the read loop and the refresh wait both check it to stop early.
     */
    private volatile boolean mRunning;
    /**
     * Set when parseResponse has already called onError, so runInner does not report the same
     * failure a second time.
     */
    private volatile boolean mErrorReported;
    /**
     * Held for the whole of run, so a retry scheduled during a run cannot start until that run has
     * finished.
     */
    private final Object mRunLock = new Object();

    /**
     * The quality is fixed here from the Wi-Fi state, and the same flag later picks which
     * refreshed URL to retry. An open-ended range asks for the body from its first byte.
     */
    public CacheRequest(Track track, NetworkState networkState, Callback callback) throws MalformedURLException {
        super(new URL(track.getURL(networkState.isOnWifi())));
        mTrack = track;
        mIsHq = networkState.isOnWifi();
        mCallback = callback;
        setHeader("range", "bytes=0-");
    }

    @Override
    public void checkResponseCode(@NonNull HttpURLConnection connection) throws ResponseCodeException, InterruptedIOException {
        switch (responseCode) {
            case HttpURLConnection.HTTP_PARTIAL:
                break;

            default:
                super.checkResponseCode(connection);
                break;
        }
    }


    @Override
    public Boolean parseResponse(HttpURLConnection connection) throws IOException, InterruptedException, MalformedResponseException {
        log.verbose("Pre-caching track:", mTrack.getURL(mIsHq));
        mCallback.onStarted(this);
        try {
            InputStream inputStream = connection.getInputStream();
            if (Thread.interrupted())
                throw new InterruptedException();

            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                if (inputStream.read(buffer) == -1)
                    break;

                if (Thread.interrupted())
                    throw new InterruptedException();

                // A cancel takes effect only after the current chunk's read returns. The method
                // then disconnects, reports onCanceled instead of onFinished, and returns false.
                if (!mRunning) {
                    connection.disconnect();
                    mCallback.onCanceled(this);
                    return false;
                }
            }

            if (mTrack instanceof OwnedTalreviaTrack)
                ((OwnedTalreviaTrack)mTrack).cached = true;
            mCallback.onFinished(this);
            return true;

        } catch (Throwable t) {
            log.warnException(t, "An error occurred while pre-caching track:", mTrack.getURL(mIsHq));
            // Any throwable is reported here and then rethrown, so the flag must be set before the
            // rethrow reaches runInner.
            mErrorReported = true;
            mCallback.onError(t, this);
            throw t;
        }
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    @Override
    public boolean equals(Object object) {
        // Two requests are equal when their tracks are equal, whatever their priority or quality.
        if (object != null && object instanceof CacheRequest)
            return ((CacheRequest)object).mTrack.equals(mTrack);
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Hashes the non-HQ URL, whichever quality this request streams.
        return mTrack.getURL(false).hashCode();
    }

    @Override
    public void run() {
        synchronized (mRunLock) {
            mRunning = true;
            mErrorReported = false;
            // A track already marked cached gets onStarted and onFinished straight away, with no
            // network traffic.
            if (mTrack instanceof OwnedTalreviaTrack && ((OwnedTalreviaTrack)mTrack).cached) {
                log.info("Track is already cached:", mTrack);
                mCallback.onStarted(this);
                mCallback.onFinished(this);
            } else {
                runInner();
            }
            // Cleared after runInner returns, including after it has waited for a refresh, so the
            // retry's own run then sets it true again.
            mRunning = false;
        }
    }

    private void runInner() {
        try {
            log.info("Calling CacheRequest for track", mTrack);
            // Runs the request through the base class, which uses the two overrides above.
            call();

        } catch (IOException e) {
            log.errorException(e, "Error ");
            if (!mErrorReported)
                mCallback.onError(e, this);

        } catch (HttpRequestException e) {
            // If the track link does not work anymore (e.g. expired mp3 url), fetch the track information again and retry
            if (e instanceof ResponseCodeException && mTrack instanceof OwnedTalreviaTrack && mRefreshTries < 2) {
                mRefreshTries++;
                log.info("Refreshing url for", mTrack);
                OwnedTalreviaTrack track = (OwnedTalreviaTrack)mTrack;
                synchronized (mSyncLock) {
                    mRefreshing = true;
                }
                // Album tracks refresh their album ('a' with albumID); other tracks refresh
                // themselves ('t' with trackID).
                Controllers.getCollectionController().updateCollectionItem(track.albumID > 0 ? 'a' : 't',
                        track.albumID > 0 ? track.albumID : track.trackID,
                        new CollectionController.SyncCollectionCallback() {
                            @Override
                            public void onSync(CollectionSyncEvent event) {
                                // Every exit from this callback clears mRefreshing and notifies,
                                // so the waiting thread in runInner is always released.
                                if (event.error != null) {
                                    log.errorException(event.error, "could not refresh talrevia for track:", mTrack);
                                    synchronized (mSyncLock) {
                                        mRefreshing = false;
                                        mSyncLock.notifyAll();
                                    }
                                    return;
                                }

                                // The refreshed item may lack this track, in which case nothing is
                                // retried.
                                if (event.requestItem == null || event.requestItem.track(((OwnedTalreviaTrack)mTrack).trackID) == null) {
                                    synchronized (mSyncLock) {
                                        mRefreshing = false;
                                        mSyncLock.notifyAll();
                                    }
                                    return;
                                }

                                OwnedTalreviaTrack track = (OwnedTalreviaTrack)mTrack;
                                OwnedTalreviaTrack updatedTrack = event.requestItem.track(track.trackID);
                                // Both URLs are copied, so the retry can use whichever quality
                                // mIsHq selects.
                                track.audioURL = updatedTrack.audioURL;
                                track.hqAudioURL = updatedTrack.hqAudioURL;
                                try {
                                    // The retry requests the refreshed link.
                                    url = new URL(track.getURL(mIsHq));
                                } catch (MalformedURLException mue) {
                                    log.errorException(mue, "refreshed track url is malformed:", mTrack);
                                }
                                log.info("Refreshed track url for", mTrack);
                                synchronized (mSyncLock) {
                                    mRefreshing = false;
                                    mSyncLock.notifyAll();
                                }
                                // The retry runs on the AsyncTask executor, after the waiting
                                // thread has been released, as a run of its own: it waits until
                                // the first run has ended and cleared mRunning.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        CacheRequest.this.run();
                                    }
                                });
                            }
                        });
                // Waits until the callback clears mRefreshing or cancel clears mRunning. Checking
                // in a loop guards against wakeups before either has happened.
                synchronized (mSyncLock) {
                    try {
                        while (mRefreshing && mRunning)
                            mSyncLock.wait();
                    } catch (InterruptedException ie) {
                        log.errorException(ie);
                    }
                }
            } else if (e instanceof ResponseCodeException && ((ResponseCodeException)e).getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN ) {
                // 403 is only logged as a warning
                log.warnException(e, "Unable to refresh track url.");
                if (!mErrorReported)
                    mCallback.onError(e, this);
            } else {
                log.errorException(e, "Unable to refresh track url.");
                if (!mErrorReported)
                    mCallback.onError(e, this);
            }
        }
    }

    /**
     * Stops the read loop at its next chunk, and the notify wakes a thread blocked waiting for a
     * URL refresh.
     */
    public void cancel() {
        mRunning = false;
        synchronized (mSyncLock) {
            mSyncLock.notifyAll();
        }
    }

    public Track getTrack() {
        return mTrack;
    }
}
