/*
 * Keeps a limited set of download requests for the tracks after the current one in the player
 * queue. It observes the queue and the network. A change in queue contents cancels waiting
 * requests and rebuilds them, a change of current track rebuilds without cancelling, and losing
 * connectivity cancels waiting requests. A rebuild walks forward from the current index, skips
 * tracks that can't be cached, are already cached or have no URL, and submits CacheRequests to a
 * thread pool. mLock guards the clearing and refilling of the pool's work queue, and mPopulating
 * keeps rebuilds from overlapping.
 */
package com.mivevex.android.playback;

import android.os.AsyncTask;
import android.support.annotation.WorkerThread;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.playback.network.CacheRequest;
import com.mivevex.android.shared.audiocache.AudioCache;
import com.mivevex.android.shared.player.CacheableTrack;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.events.QueueContentsChangedEvent;
import com.mivevex.android.shared.player.events.QueueCurrentTrackChangedEvent;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.ui.Debouncer;
import com.mivevex.shared.util.BCLog;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <code>CacheAheadController</code> watches the <code>Queue</code> and downloads upcoming tracks that aren't
 * present in the cache.
 * <p/>
 * On WiFi up to ten tracks are queued for caching, otherwise one.
 * <p/>
 * Requests are scheduled using <code>ThreadPoolExecutor</code> with custom priority queue.
 * The song index is used to calculate priority weight - the closer the track to the current track, the higher its
 * download priority. For example, the track at index 3 gets priority <code>queue.size() - 3</code>.
 */
public class CacheAheadController implements Observer, CacheRequest.Callback {

    private static final BCLog log = BCLog.AUDIO_CACHE_LOG;

    private static final int CACHE_AHEAD_LIMIT_WIFI = 10;
    private static final int CACHE_AHEAD_LIMIT_CELL = 1;

    /**
     * The executor's work queue. It holds only requests that have not started, so cancelAll and
     * populateQueue never reach requests that are already running.
     */
    private final PriorityBlockingQueue<Runnable> mQueuedRequests;
    private final ThreadPoolExecutor mPool;

    /**
     * Set while a rebuild runs. Rebuild calls that arrive meanwhile are dropped, not deferred.
     */
    private final AtomicBoolean mPopulating = new AtomicBoolean(false);
    private final Object mLock = new Object();
    private AudioCache mCache;
    private Debouncer mDebouncer;

    public CacheAheadController() {
        PlayerApplication app = PlayerApplication.getInstance();
        // Both services are delivered asynchronously. Until the audio cache arrives, mCache stays
        // null and populateQueue schedules nothing.
        app.getPlayerService(new PlayerServiceProvider.Callback() {
            @Override
            public void onReady(PlayerService service) {
                service.getQueue().getEventTarget().addObserver(CacheAheadController.this);
            }
        });
        app.getAudioCacheService(new PlayerApplication.OnAudioCacheServiceReady() {
            @Override
            public void onReady(AudioCacheService service) {
                mCache = service.getCache();
            }
        });

        // Registers for network events, so update receives NetworkStateEvent when connectivity
        // changes.
        Controllers.network().observable.addObserver(this);

        int corePoolSize = 3;
        int maximumPoolSize = 10;
        int keepAliveTime = 10;
        mQueuedRequests = new PriorityBlockingQueue<>(maximumPoolSize, new CacheRequest.Comparator());
        // A PriorityBlockingQueue accepts every offer, so the executor keeps to corePoolSize (3)
        // threads, and further requests wait in comparator order.
        mPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, mQueuedRequests);
    }

    public int getActiveRequestsCount() {
        // Counts only threads that are running a request, not the requests still waiting in
        // mQueuedRequests.
        return mPool.getActiveCount();
    }

    public void cancelAll() {
        synchronized (mLock) {
            // Entries may be FutureTask wrappers or bare CacheRequests; populateQueue's execute
            // calls queue the requests themselves. That is why there are two cancel paths.
            for (Runnable r : mQueuedRequests) {
                if (r instanceof FutureTask) {
                    ((FutureTask) r).cancel(true);
                } else {
                    ((CacheRequest) r).cancel();
                }
            }
            // Clearing removes the cancelled entries, so no thread ever picks them up.
            mQueuedRequests.clear();
        }
    }

    public int getMaxQueueSize() {
        // Evaluated on every call, so a network switch during a rebuild changes the limit from
        // that point on.
        return Controllers.network().isOnWifi() ? CACHE_AHEAD_LIMIT_WIFI : CACHE_AHEAD_LIMIT_CELL;
    }

    @WorkerThread
    private void populateQueue(Queue queue) {
        if (mCache == null) {
            return;
        }

        int currentIndex = queue.getCurrentTrackIndex();
        List<Track> tracks = queue.getTracks();
        synchronized (mLock) {
            // Waiting requests are dropped here without cancel callbacks, so each rebuild starts
            // from the new current position.
            mQueuedRequests.clear();

            int trackLen = tracks.size();
            // Example: with currentIndex 2 and 8 tracks, indices 3 to 7 are considered in order,
            // until the limit is reached.
            for (int i = currentIndex + 1; i < trackLen; i++) {

                // stop if max queue size is reached
                if (mQueuedRequests.size() >= getMaxQueueSize()
                        || mQueuedRequests.remainingCapacity() <= 0) {
                    break;
                }

                Track track = tracks.get(i);

                // do not cache if track is not cacheable
                if (!(track instanceof CacheableTrack)) {
                    continue;
                }
                CacheableTrack cacheableTrack = (CacheableTrack) track;

                boolean isCached = mCache.contains(cacheableTrack.getCacheKey(true));
                // skip if the hi-fi version or the version for the current network is already cached
                if (isCached || mCache.contains(cacheableTrack.getCacheKey(Controllers.network().isOnWifi()))) {
                    continue;
                }

                try {
                    // skip tracks without a URL
                    if (track.getURL(Controllers.network().isOnWifi()) == null) {
                        continue;
                    }
                    CacheRequest req = new CacheRequest(track, Controllers.network(), CacheAheadController.this);
                    // Example: with 8 tracks, index 3 gets priority 5 and index 7 gets priority 1,
                    // so the nearest upcoming track ranks highest.
                    req.setPriority(trackLen - i);
                    mPool.execute(req);
                } catch (MalformedURLException exception) {
                    log.errorException(exception);
                }
            }
        }
    }

    private void populateQueueBackground(final Queue queue, boolean cancelExisting) {
        // While a rebuild is still running, any further request for one returns at once.
        if (mPopulating.get()) {
            return;
        }
        mPopulating.set(true);

        if (cancelExisting) {
            // Cancellation happens on the calling thread before the rebuild starts, even when the
            // rebuild itself runs in the background.
            cancelAll();
        }
        // populateQueue is meant for worker threads, so calls from the main thread go to
        // AsyncTask's serial executor. mPopulating stays set until that background run finishes.
        if (Platform.getConcurrency().isMainThread()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    populateQueue(queue);
                    mPopulating.set(false);
                }
            });
        } else {
            populateQueue(queue);
            mPopulating.set(false);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof QueueContentsChangedEvent) {
            QueueContentsChangedEvent queueEvent = (QueueContentsChangedEvent) arg;
            populateQueueBackground(queueEvent.getQueue(), true);
        }
        if (arg instanceof QueueCurrentTrackChangedEvent) {
            QueueCurrentTrackChangedEvent queueEvent = (QueueCurrentTrackChangedEvent) arg;
            populateQueueBackground(queueEvent.getQueue(), false);
        }
        if (arg instanceof NetworkState.NetworkStateEvent) {
            // Regaining a connection triggers no rebuild here; the next queue event does that.
            if (!Controllers.network().isConnected()) {
                //full reset if no connection
                cancelAll();
            }
        }
    }

    @Override
    public void onStarted(CacheRequest req) {
        log.debug("Started pre-caching:", req.getTrack(), "priority:", req.getPriority());
    }

    @Override
    public void onCanceled(CacheRequest req) {
        log.debug("Canceled pre-caching:", req.getTrack(), "priority:", req.getPriority());
    }

    @Override
    public void onFinished(CacheRequest req) {
        log.debug("Finished pre-caching:", req.getTrack(), "priority:", req.getPriority());
    }

    @Override
    public void onError(Throwable throwable, CacheRequest req) {
        log.warn("Error pre-caching:", req, throwable.getMessage(), "priority:", req.getPriority());
    }
}
