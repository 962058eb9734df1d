package com.mivevex.tellato.player.cache;

import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import platform.NetworkMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import player.queue.TrackQueue;

/**
 * This singleton is for caching tracks in the play queue for the purposes of rapid playback.
 */
public class CacheAhead implements Observer, AudioCache.TrackUrlListener {
    public static final BCLog LOG = BCLog.AUDIO_CACHE_LOG;

    public static final CacheAhead INSTANCE = new CacheAhead();

    public static final Integer SMALL_PRECACHE_COUNT = 2;
    public static final Integer LARGE_PRECACHE_COUNT = 10;

    public final AtomicBoolean updating = new AtomicBoolean(false);
    public final Executor executor;

    public List<Long> precachedTrackIds;

    public CacheAhead() {
        // A single-thread executor runs precache swaps one at a time and in submission order, so
        // precachedTrackIds is only replaced or cleared on that one thread.
        executor = Executors.newSingleThreadExecutor();
        PlayerStateNotifier.getInstance().getObservable().addObserver(this);
        // Observe platform network events
        Platform.getNetwork().addObserver(this);
    }

    public static CacheAhead getInstance() {
        return INSTANCE;
    }

    /**
     * Receives updated urls for tracks in the queue after calling CacheAhead.cacheQueueTracks().
     * Refreshes the stream urls for all tracks in the player queue.
     */
    @Override
    public void onTrackUrls(Map<Long, CollectionTrackURLInfo> trackInfo, Throwable error) {
        // The queue is read when the callback arrives, so it may differ from the queue whose
        // tracks were requested.
        TrackQueue queue = PlayerController.getInstance().getQueue();
        if (queue == null) {
            LOG.debug("CacheAhead - player queue cleared while updating urls");
            return;
        }
        if (error == null && trackInfo != null) {
            LOG.debug("CacheAhead - refreshing player queue urls");
            queue.applyUrls(trackInfo);
        } else {
            LOG.error("CacheAhead - error updating player queue urls: " + (error == null ? "n/a" : error.getLocalizedMessage()));
        }
    }


    /**
     * Enqueues jobs at the head of the audio cache for the tracks that are likely to be played next.
     * @param queue The player queue to pull forward tracks from.
     */
    public final void precacheForward(TrackQueue queue) {
        if (queue == null) {
            clearPrecache();
            return;
        }
        final List<TrackInfo> tracks = queue.copyTracks();
        final int queueSize = tracks.size();
        Integer index = queue.getCurrentIndex();
        Integer precacheStart;
        if (index != null && index >= 0 && index < queueSize) {
            precacheStart = index;
        } else {
            precacheStart = 0;
        }

        List<TrackInfo> rotatedTracks = new ArrayList<>(tracks);
        // Rotate so we start with the next track to play
        Collections.rotate(rotatedTracks, -precacheStart);

        // Determine which tracks to cache next
        final List<Long> ids = new ArrayList<>();
        // The count is capped at the queue size so rotatedTracks.get(i) stays in bounds. Unowned
        // tracks still use up a slot, so with 2 slots and one unowned track only one id is
        // precached.
        final int numToCache = Math.min(
                Platform.getNetwork().isWifi() ? LARGE_PRECACHE_COUNT : SMALL_PRECACHE_COUNT,
                queueSize
        );
        for (int i = 0; i < numToCache; i++) {
            TrackInfo info = rotatedTracks.get(i);
            // Only cache owned items
            if (info.isOwned()) {
                ids.add(info.getTrackID());
            }
        }
        if (ids.isEmpty()) {
            clearPrecache();
            return;
        }
        LOG.debug("CacheAhead - precaching (" + ids.size() + ") forward track" + (ids.size() == 1 ? "" : "s"));

        // Replace the previous set of precache jobs with the new set of tracks.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // De-queue the previous set of tracks
                if (precachedTrackIds != null) {
                    // The swap runs on the executor so it never overlaps with another precache or
                    // clearPrecache job.
                    AudioCache.getInstance().enqueueTracks(precachedTrackIds);
                }
                // Enqueue the fresh list of tracks to precache
                precachedTrackIds = ids;
                AudioCache.getInstance().enqueueAtHead(ids);
            }
        });
    }

    public void clearPrecache() {
        // Dequeue the current set of cache-ahead jobs
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (precachedTrackIds != null) {
                    AudioCache.getInstance().enqueueTracks(precachedTrackIds);
                    precachedTrackIds.clear();
                }
            }
        });
    }

    /**
     * Updates the list of targeted batch precache tracks based on the given player queue.
     * @param queue The player queue to pull forward tracks from.
     */
    public final void refreshPrecache(final TrackQueue queue) {
        // Requests that arrive while a refresh is in flight are dropped, not queued. The flag is
        // reset once precacheForward returns or throws, which is after its job is submitted, not after the
        // job runs.
        if (!updating.compareAndSet(false, true)) {
            return;
        }

        // On the main thread, precacheForward reads the queue and the network state in a
        // background task instead.
        if (Platform.getDispatcher().isMainThread()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        precacheForward(queue);
                    } finally {
                        updating.set(false);
                    }
                }
            });
        } else {
            try {
                precacheForward(queue);
            } finally {
                updating.set(false);
            }
        }
    }

    /**
     * Updates the tracks in the player queue to have up to date stream URLs
     */
    public void cacheQueueTracks() {
        TrackQueue queue = PlayerController.getInstance().getQueue();
        if (queue == null) {
            return;
        }
        List<TrackInfo> queuedTracks = queue.copyTracks();
        List<Long> trackIds = new ArrayList<>();

        for (TrackInfo track : queuedTracks) {
            if (track.isOwned()) {
                trackIds.add(track.getTrackID());
            }
        }
        if (trackIds.isEmpty()) {
            return;
        }

        // Fetch and update stream URLs for all owned tracks in the player queue
        AudioCache.getInstance().fetchTrackUrls(trackIds, this);
    }

    // Observer

    @Override
    public void update(Observable observable, Object o) {
        // Network events trigger a refresh because metered versus unmetered changes how many
        // tracks are precached.
        if (o == PlayerStateNotifier.NotificationType.QUEUE_CHANGED || o == PlayerStateNotifier.NotificationType.TRACK_CHANGED) {
            refreshPrecache(PlayerController.getInstance().getQueue());
        } else if (o instanceof NetworkMonitor.PlatformEvent) {
            refreshPrecache(PlayerController.getInstance().getQueue());
        }
    }
}
