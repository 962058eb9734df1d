/*
 * Downloads track audio into a local directory, for two uses: user downloads of whole items, which
 * are kept until removed, and a temporary play cache held to a 200 MiB budget. Public calls post
 * their work to one enqueue thread, which edits the entry map, the pending queue and the
 * active-download map, then calls processQueue to move the queue's head onto a five-thread
 * download pool. Each Download fetches fresh URLs when needed, runs the request, retries, and
 * reports through the handle methods. Those methods update the model, notify observers and post
 * processQueue again. Network and session events pause or resume the whole pipeline.
 */
package com.mivevex.tellato.player.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.collection.state.CollectionApi;
import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.collection.data.CollectionTrackURLsResponse;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import connectivity.ConnectivityMonitor;
import platform.NetworkMonitor;

import events.CacheEvent;
import events.DownloadItemEvent;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import player.queue.TrackQueue;

import app.stats.StatsController;

import app.download.DownloadRequest;

import util.AsyncRequestTask;
import util.StringUtils;

/**
 * Download audio files to local cache
 *
 * The term 'cache' within the context of the audio cache can refer to any of the following and refers to the 'active' download state
 * - ModelController.getInstance().isTrackCached()
 *   - User download or play-cache
 *
 * - A user download is 'permanent'
 * - A play-cache entry is 'temporary' and is trimmed to a predetermined amount of storage space
 * - Purged simply means the audio file was deleted without clearing the model entry.
 */
public class AudioCache implements Observer, ConnectivityMonitor.ConnectivityListener {
    private static final BCLog log = BCLog.AUDIO_CACHE_LOG;

    /**
     * Preferences key for the user's choice to allow downloads over mobile data; when it has never
     * been set, the stored value reads as false.
     */
    private static final String COOKIE_KEY_MOBILE_DOWNLOAD = "com.mivevex.AudioCache.allowMobileDownloads";

    /**
     * Budget for play-cache audio only: hasSpaceForBytes compares play-cache bytes (total cache
     * minus user downloads) against 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    private static final long DEFAULT_STORAGE_LIMIT = 200L * 1024 * 1024;
    /**
     * Device-storage floor of 1 GiB: storage counts as full at or below it, and a permanent file
     * may only be saved if at least this much storage stays free afterwards.
     */
    private static final long USER_STORAGE_LIMIT = 1024L * 1024 * 1024;
    /**
     * At or below 2 GiB of available storage, new user downloads are refused as low-storage.
     */
    private static final long LOW_STORAGE_LIMIT = 2L * 1024 * 1024 * 1024;
    /**
     * In storage-test mode, storage counts as low once no more than 200 MiB of the simulated cap
     * is left.
     */
    private static final long TEST_WARN_LIMIT = 200L * 1024 * 1024;
    /**
     * In storage-test mode, the simulated cap sits 400 MiB above the user-download size measured
     * when the test started.
     */
    private static final long TEST_STORAGE_LIMIT = 400L * 1024 * 1024;
    /**
     * Cache files are named with this prefix, the track id and ".mp3"; parseTrackId depends on the
     * prefix being exactly one character.
     */
    private static final String FILE_PREFIX = "t";

    /**
     * Carries DownloadItemEvent and CacheEvent notifications to UI observers; notifications are
     * sent from the enqueue thread, from download-pool threads and from task callbacks.
     */
    private final WeakObservable observable = new WeakObservable("AudioCache");

    /**
     * Dispatcher registration id for the background task that keeps queue processing alive; -1
     * means no task is registered, and the id is static, so it belongs to the class.
     */
    private static int backgroundTaskId = -1;
    /**
     * Single-threaded executor, so posted tasks run one at a time in submission order. Apart from
     * their creation in setup, the entry map, the queue and the active map are only changed from
     * tasks run on this thread.
     */
    private final static Executor enqueueExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, "audiocache-enqueue-thread");
        }
    });

    private final static int MAX_CONCURRENT_DOWNLOADS = 5;
    /**
     * Download runnables and their retries run on this pool. processQueue starts one queued
     * download only when none is active, but downloadImmediately and retries can use further
     * threads.
     */
    private final static Executor downloadExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS, new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, "audiocache-download-thread");
        }
    });

    /**
     * Stays null when setup has not run; most operations then return early or refuse to queue.
     */
    private File cacheDir;
    /**
     * Last network state seen. Until setup reads it, this is null, which isOnline treats as online
     * because null is not Offline.
     */
    private NetworkMonitor.PlatformEvent networkState;

    /**
     * Insertion-ordered map from an item key (see keyFor) to the user download it tracks;
     * play-cache tracks have no entry here.
     */
    private HashMap<String, DownloadItem> entriesByKey; // lookup the model ref for an ItemType and id
    /**
     * Order is download order. Download equality uses only the track id, so indexOf(new
     * Download(id)) finds a queued entry whatever keys it carries.
     */
    private List<Download> downloadQueue; // downloads still waiting to begin
    /**
     * Keyed by track id. Finished or cancelled downloads stay here until the next processQueue
     * removes them.
     */
    private HashMap<Long, Download> activeDownloads; // download requests currently in progress
    /**
     * Estimated bytes still to download; getAvailableBytes subtracts it from device storage, so
     * queued work counts as used space. Every processQueue pass recomputes it.
     */
    private volatile long queuedBytes = 0; // size of bytes in the download queue

    /**
     * Test mode lasts only for the life of the process; while it is on, getAvailableBytes and the
     * full and low checks use the simulated cap instead of device storage.
     */
    private boolean storageTestActive = false; // replace device storage with cache storage
    private long storageWarnBytes = 0;
    private long storageCapBytes = 0;

    /**
     * ALLOWED is delivered through the same callback as the denials, so every permission request
     * ends in exactly one onDecision call with a value from this set.
     */
    public enum DownloadDenialReason {
        ALLOWED,
        DENIED_MOBILE_DOWNLOAD,
        DENIED_LIMITED_STORAGE,
        DENIED_NO_STORAGE,
        DENIED_OFFLINE,
        DENIED_ERROR
    }

    /**
     * The item argument is null when the decision came before the track data was known (offline or
     * a failed URL request), and set for mobile, storage and approval decisions.
     */
    public interface DownloadPermissionListener {
        void onDecision(@NonNull DownloadDenialReason reason, @Nullable DownloadItem item);
    }

    /**
     * Used when the caller passed no listener, so the permission checks can report decisions
     * without null checks.
     */
    public static class NoOpDownloadPermissionListener implements DownloadPermissionListener {
        @Override
        public void onDecision(@NonNull DownloadDenialReason reason, @Nullable DownloadItem item) {
            // Do nothing
        }
    }

    /**
     * Holder-class singleton: the JVM creates the instance the first time getInstance touches this
     * class. setup must then be called before the collections exist.
     */
    private static class InstanceHolder {
        private final static AudioCache instance = new AudioCache();
    }

    private AudioCache() {
    }

    public static AudioCache getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Must run once before other methods. It creates the three collections, reconciles files with
     * the model, rebuilds user downloads, trims the play cache, and then subscribes to network and
     * session changes.
     */
    public void setup(@NonNull String cachePath) {
        cacheDir = new File(cachePath);
        // A failed mkdirs is only logged; cacheDir stays set, so later file creation is where the
        // failure shows.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            log.info("AudioCache - failed to setup with directory", cachePath);
        } else {
            log.debug("AudioCache - setup with directory", cachePath);
        }

        // Insertion-ordered maps keep iteration stable for pausing, resuming and computing queued
        // bytes.
        activeDownloads = new LinkedHashMap<>();
        entriesByKey = new LinkedHashMap<>();
        downloadQueue = new ArrayList<>();

        // Runs synchronously here. Files with no matching cached track in the model are deleted,
        // and model tracks with no file are marked purged, so the restore below sees real state.
        verifyCacheState(ModelController.getInstance().getAudioCachedTracks().keySet());
        // Posted to the enqueue thread, so it runs after setup returns but before any later posted
        // task.
        restoreDownloads();
        // Also posted; it runs after the restore and purges play-cache tracks until play-cache
        // bytes fit within 200 MiB.
        trimPlayCacheToDefault();

        // Subscribing before reading the state means a change that happens between the two calls
        // still reaches update.
        Platform.getNetwork().addObserver(this);
        networkState = Platform.getNetwork().getState();
        Platform.getConfiguration().addSessionObserver(this);
    }

    /**
     * In test mode the result is the cap minus current user-download bytes, floored at zero.
     * Otherwise it is device storage minus queued bytes, which can go negative: 500 MiB free with
     * 600 MiB queued gives −100 MiB.
     */
    public long getAvailableBytes() {
        if (storageTestActive) {
            return Math.max(0, storageCapBytes - getCurrentCacheBytes());
        }
        return Platform.getConfiguration().getAvailableStorage() - queuedBytes;
    }

    public WeakObservable getObservableEvents() {
        return observable;
    }

    /**
     * Returns null for a null type instead of building a key, because keyFor needs a type name.
     */
    public DownloadItem findEntry(@Nullable DownloadItem.ItemType type, long id) {
        if (type == null) {
            return null;
        }
        return getEntryByKey(keyFor(type, id));
    }

    /**
     * No map check: a key not tracked gives null.
     */
    public DownloadItem getEntryByKey(@NonNull String key) {
        return this.entriesByKey.get(key);
    }

    public int getEntryCount() {
        return this.entriesByKey.size();
    }

    /**
     * Returns the cache file for the track and creates it empty if it does not exist yet. It gives
     * null when there is no cache directory or an exception is thrown, and downloadTrack then
     * skips the track.
     */
    @Nullable
    public File fileForTrack(long trackId) {
        if (cacheDir == null) {
            log.error("AudioCache - file creation failed to find cache directory");
            return null;
        }

        try {
            File file = new File(cacheDir, fileNameFor(trackId));

            if (!file.exists()) {
                // A false result only means the file could not be created here; the File is still
                // returned and the download request writes to it.
                if (!file.createNewFile()) {
                    log.debug("AudioCache - fileForTrack - failed to create a new file");
                }
            } else {
                logDebug("AudioCache - fileForTrack - existing file found");
            }
            return file;
        } catch (Exception e) {
            log.error("AudioCache - fileForTrack: exception " + e);
            return null;
        }
    }

    /**
     * Counts only user-download bytes as recorded in the model, not play-cache bytes; the storage
     * test bases its cap on this value.
     */
    public long getCurrentCacheBytes() {
        return ModelController.getInstance().getUserDownloadsSize();
    }

    /**
     * Every enqueue path checks this first, so new work is dropped while offline, without a
     * directory, or with storage at or below the full threshold.
     */
    public boolean canQueue() {
        return hasCacheDir() && isOnline();
    }

    public boolean hasCacheDir() {
        return cacheDir != null && !isStorageFull();
    }

    public boolean isOnline() {
        return networkState != NetworkMonitor.PlatformEvent.Offline;
    }

    public boolean isTrackCached(long trackId) {
        return ModelController.getInstance().isTrackAudioCached(trackId);
    }

    /**
     * A cached track was played: its cache date is renewed, so it is not the first to be trimmed.
     */
    public void markPlayed(long trackId) {
        if (isTrackCached(trackId)) {
            ModelController.getInstance().updateCachedTrackAudioCacheDate(trackId, System.currentTimeMillis() / 1000);
        }
    }

    public boolean allowsMobileDownloads() {
        return Platform.getPreferences().getBoolean(COOKIE_KEY_MOBILE_DOWNLOAD, false);
    }

    public void setAllowMobileDownloads(final boolean allowed) {
        Platform.getPreferences().putBoolean(COOKIE_KEY_MOBILE_DOWNLOAD, allowed);
    }

    /**
     * Permanent files must leave at least USER_STORAGE_LIMIT of device storage free: 1.5 GiB free
     * minus a 300 MiB file leaves 1.2 GiB, which passes. Play-cache files must keep play-cache
     * bytes within 200 MiB: 150 MiB cached plus 60 MiB gives 210 MiB, which fails and makes
     * trimToFit purge.
     */
    private boolean hasSpaceForBytes(boolean savingPermanentFile, long bytes) {
        ModelController mc = ModelController.getInstance();
        if(savingPermanentFile) {
            return Platform.getConfiguration().getAvailableStorage() - bytes >= USER_STORAGE_LIMIT;
        } else {
            return mc.getTotalCacheSize() - mc.getUserDownloadsSize() + bytes <= DEFAULT_STORAGE_LIMIT;
        }
    }

    /**
     * In test mode, full means the simulated cap is used up. Normally it means 1 GiB or less of
     * storage is available once queued bytes are subtracted.
     */
    public boolean isStorageFull() {
        if(storageTestActive) {
            return getAvailableBytes() <= 0;
        }
        return getAvailableBytes() <= USER_STORAGE_LIMIT;
    }

    /**
     * Example in test mode: starting with 50 MiB of downloads sets the cap at 450 MiB, so storage
     * turns low once downloads reach 250 MiB and full at 450 MiB.
     */
    public boolean isStorageLow() {
        if (storageTestActive) {
            return getAvailableBytes() <= TEST_WARN_LIMIT;
        }
        return getAvailableBytes() <= LOW_STORAGE_LIMIT;
    }

    public boolean isStorageTestActive() {
        return storageTestActive;
    }

    /**
     * Used for testing, toggles the 'low storage' test mode. This mode mocks limited or no
     * storage at specific thresholds to test downloads in a more measurable manner.
     * Calling this method again will disable the test mode.
     *
     * Test mode is disabled by default and will be restored to default mode if the app is restarted
     */
    public boolean isStorageTestStarted() {
        // Returns true both when it switches the test off and when it starts it; false means the
        // test was refused. Because the flag is still false at the check below, that check uses
        // real device thresholds.
        if (storageTestActive) {
            log.info("AudioCache - disabled storage test");
            storageTestActive = false;
            return true;
        }

        // cannot start if storage is full or low from normal use
        if (isStorageLow() || isStorageFull()) {
            return false;
        }

        // Both limits are offsets from the download size at the moment of starting, so the test
        // always has 400 MiB of simulated room above what is already stored.
        long cacheBytes = getCurrentCacheBytes();
        storageWarnBytes = cacheBytes + TEST_WARN_LIMIT;
        storageCapBytes = cacheBytes + TEST_STORAGE_LIMIT;

        log.info("AudioCache - start storage test, current downloads size: " + StringUtils.formatBytes(cacheBytes) +
                ", warn @ " + StringUtils.formatBytes(storageWarnBytes) + ", cap @ " + StringUtils.formatBytes(storageCapBytes));
        storageTestActive = true;
        return true;
    }

    public boolean hasEntry(@NonNull String forKey) {
        return entriesByKey.get(forKey) != null;
    }

    /**
     * Asynchronously request permission before attempting to download the item.  The request should fail
     * if the device is offline, not on wifi and the user has not explicitly allowed mobile data downloads,
     * there is less device storage than app specific storage limits, or if the track URLs for the item
     * could not be obtained.
     */

    public void requestUserDownload(@Nullable DownloadItem.ItemType type, long id, @Nullable final DownloadPermissionListener listener) {
        // The offline check runs synchronously and needs no URL request; the listener gets
        // DENIED_OFFLINE with no item.
        if (!isOnline()) {
            if (listener != null) {
                listener.onDecision(DownloadDenialReason.DENIED_OFFLINE, null);
            }
            StatsController.getInstance().recordEvent("download_denied_offline");
            return;
        }

        // Building the item resolves its track ids at once, before the network call, so the URL
        // request below asks for exactly those tracks.
        final DownloadItem item = new DownloadItem(type, id);
        logDebug("AudioCache - requested user download of " + type + id + " : " + StringUtils.join(",", item.getTrackIds()));
        new AsyncRequestTask<CollectionTrackURLsResponse>() {
            @Override
            public CollectionTrackURLsResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return CollectionApi.getInstance().getTrackUrls(item.getTrackIds()).call();
            }

            @Override
            public void onPostExecute(CollectionTrackURLsResponse response) {
                // A null listener is replaced here so the checks and the approval path can always
                // call onDecision.
                DownloadPermissionListener callback = listener != null ? listener : new NoOpDownloadPermissionListener();

                // mThrowable is the failure captured by the task; any I/O failure of the URL
                // request is reported as offline, not as an error.
                if (mThrowable instanceof IOException) {
                    callback.onDecision(DownloadDenialReason.DENIED_OFFLINE, null);
                    StatsController.getInstance().recordEvent("download_denied_offline");
                } else if (!item.hasAllTrackData(response)) {
                    // error and exit early if the request to obtain the track urls fails or is incomplete
                    log.error("Audio Cache - error requesting user download, the url/size data is incomplete or missing");
                    callback.onDecision(DownloadDenialReason.DENIED_ERROR, null);
                    StatsController.getInstance().recordEvent("download_denied_error");
                } else {
                    // Sizes must be set before the storage check and before the item is queued,
                    // because computeQueuedBytes reads per-track sizes from the item.
                    item.setTrackAudioSizes(response.getTrackAudioSizes());
                    // The mobile check runs first and each check reports its own denial, so
                    // exactly one decision is delivered; the storage check is skipped when mobile
                    // data is refused.
                    if (checkMobilePermission(item, callback) && checkStoragePermission(item, callback)) {
                        log.info("Audio Cache - user download approved, enqueueing the download (" + type + id + ")");
                        // The listener hears ALLOWED before the download is posted to the enqueue
                        // thread, so its entry may not yet exist when the callback runs.
                        callback.onDecision(DownloadDenialReason.ALLOWED, item);
                        startDownload(item);
                        StatsController.getInstance().recordEvent("download_start_audiocache");
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Denies only when the current network is mobile and the preference is off; Wifi, and any
     * other non-mobile state, passes.
     */
    boolean checkMobilePermission(@NonNull final DownloadItem item, @NonNull DownloadPermissionListener callback) {
        if (networkState == NetworkMonitor.PlatformEvent.Mobile && (!allowsMobileDownloads())) {
            log.info("Audio Cache - denied user download, mobile downloads over cell are not permitted");
            callback.onDecision(DownloadDenialReason.DENIED_MOBILE_DOWNLOAD, item);
            StatsController.getInstance().recordEvent("download_denied_not_on_wifi");
            return false;
        }
        return true;
    }

    public boolean checkStoragePermission(@NonNull final DownloadItem item, @NonNull DownloadPermissionListener callback) {
        // Full is checked before low. Because the full threshold is below the low threshold, a
        // full device is also low, and the more specific NO_STORAGE reason wins.
        if (isStorageFull()) {
            log.info("Audio Cache - denied user download, app storage is full");
            callback.onDecision(DownloadDenialReason.DENIED_NO_STORAGE, item);
            StatsController.getInstance().recordEvent("download_denied_no_storage");
            return false;
        }
        if (isStorageLow()) {
            log.info("Audio Cache - denied user download, app storage is low");
            callback.onDecision(DownloadDenialReason.DENIED_LIMITED_STORAGE, item);
            StatsController.getInstance().recordEvent("download_denied_limited_storage");
            return false;
        }
        return true;
    }

    /**
     * Remove a user download. Free up cache space and remove the model entry.
     */
    public void removeUserDownload(@Nullable final DownloadItem.ItemType type, final long id) {
        // Order: unmark in the model, detach the key from running downloads, drop queued entries
        // no longer needed, mark purged and delete every track file of the item, then forget the
        // entry and notify.
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                logDebug("AudioCache - remove user download " + type + id);
                ModelController.getInstance().unmarkUserDownload(type, id);

                String key = keyFor(type, id);
                // Running downloads are not cancelled, only detached from this item; they continue
                // for other items or as play-cache downloads.
                for (Download d : activeDownloads.values()) {
                    d.removeKey(key);
                }
                // Track ids are loaded again for this type and id, so the deletion covers the
                // item's full track list, including tracks that are already complete.
                List<Long> trackIds = DownloadItem.loadTrackIds(type, id);
                dequeueTracksForKey(trackIds, key);
                markPurged(trackIds); // ensure purged tracks are updated
                deleteFiles(trackIds);

                entriesByKey.remove(key);
                observable.notifyObservers(DownloadItemEvent.itemRemoved(key));
            }
        });
    }

    public void failUserDownload(@Nullable final DownloadItem.ItemType type, final long id) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                log.debug("AudioCache - (debug) failing user download " + type + id);

                String key = keyFor(type, id);
                // Only downloads whose sole key is this item are cancelled, so a track shared with
                // another user download keeps downloading.
                for (Download d : activeDownloads.values()) {
                    Set<String> keys = d.getKeys();
                    if (keys.size() == 1 && keys.contains(key)) {
                        logDebug("AudioCache - canceling download for " + d.getTrackId());
                        d.cancel();
                    }
                }
                List<Long> trackIds = DownloadItem.loadTrackIds(type, id);
                // Queued entries that belong only to this item are dropped; the entry stays in the
                // map with an error so the UI can show the failure.
                dequeueTracksForKey(trackIds, key);

                DownloadItem item = entriesByKey.get(key);
                String errorMessage = "DEBUG - forced failure.";
                if (item != null) {
                    item.setError(errorMessage);
                }
                observable.notifyObservers(DownloadItemEvent.itemFailed(key, errorMessage));
            }
        });
    }

    /**
     * Wraps one id in a list so it follows the same enqueue-thread path as enqueueTracks.
     */
    public void enqueueTrack(@NonNull final Long trackId) {
        List<Long> trackIds = new ArrayList<>(1);
        trackIds.add(trackId);
        enqueueTracks(trackIds);
    }

    public void enqueueTracks(@NonNull final List<Long> trackIds) {
        // The list is copied on the caller's thread so later changes by the caller cannot affect
        // the task that runs afterwards.
        final List<Long> copy = new ArrayList<>(trackIds);
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // drops queued downloads of these tracks unless a user download still needs them
                dequeueTracksForKey(copy, null);
            }
        });
    }

    /**
     * Tracks already queued are moved to the front, and new ones are inserted there with no owning
     * item, so they download as play-cache tracks before anything queued earlier.
     */
    public void enqueueAtHead(@NonNull final List<Long> trackIds) {
        logDebug("AudioCache - enqueueing (" + trackIds.size() + ") tracks at head of the queue : " + StringUtils.join(",", trackIds));
        final List<Long> copy = new ArrayList<>(trackIds);
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                enqueueTracksForKey(copy, true, null);
            }
        });
    }

    /**
     * Starts the track at once, bypassing the queue order and the one-active-download limit; it
     * does nothing if the track is already cached or already downloading.
     */
    public void downloadImmediately(final long trackId) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                logDebug("AudioCache - downloading " + trackId + " immediately");
                downloadTrackNow(trackId);
            }
        });
    }

    /**
     * Asynchronously cancels all active and queued downloads, deletes the cached audio files
     * and clears the cache entries in the model.
     */
    public void clearAllAsync() {
        // Runs on the enqueue thread so it cannot interleave with queue edits; see clearAll for
        // the steps.
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                clearAll();
            }
        });
    }

    /**
     * The model is marked purged at once on the caller's thread; cancelling the downloads and
     * deleting the files happen later on the enqueue thread.
     */
    public void clearTracks(@NonNull final List<Long> trackIds) {
        markPurged(trackIds);
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeDownloads(trackIds);
            }
        });
    }

    public void clearTrack(long trackId) {
        List<Long> ids = new ArrayList<>(1);
        ids.add(trackId);
        clearTracks(ids);
    }

    /**
     * Cancels everything and empties both the queue and the active map. Incomplete items keep
     * their entries but are marked stopped with the given reason; resumeDownloads later rebuilds
     * the queue from those entries.
     */
    public void pauseDownloads(DownloadItem.DownloadError errorType) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                log.info("AudioCache - pausing downloads");
                for (Download d : activeDownloads.values()) {
                    logDebug("AudioCache - pause - canceling active download for " + d.getTrackId());
                    d.cancel();
                }
                // The map is cleared right after cancelling, so processQueue does not need to
                // prune these downloads later.
                activeDownloads.clear();
                downloadQueue.clear();

                for (DownloadItem item : entriesByKey.values()) {
                    if (!item.isComplete()) {
                        item.setStopped(errorType);
                    }
                }

                if (backgroundTaskId != -1) {
                    log.info("AudioCache - paused downloads, ending background task");
                    stopBackgroundTask();
                }
            }
        });
    }

    /**
     * Rebuilds the queue from tracked items. It does nothing without a directory, while offline,
     * or when no user downloads exist, so play-cache tracks dropped by a pause are not restored.
     */
    public void resumeDownloads() {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (cacheDir == null || !isOnline() || entriesByKey.isEmpty()) {
                    return;
                }

                log.info("AudioCache - resuming user downloads");
                List<DownloadItem> list = new ArrayList<>(entriesByKey.values());
                // Items are enqueued in priority order, so their tracks land in the queue in that
                // order and download in that order.
                Collections.sort(list, DownloadItem.byPriority());
                for (DownloadItem item : list) {
                    if (!item.isComplete()) {
                        enqueueTracksForKey(item.getIncompleteTrackIds(), false, item.getKey());
                    }
                }
            }
        });
    }

    /**
     * Restarts one user download with a new item and a new priority in seconds. The key is first
     * detached from running and queued downloads; queued entries stay in place and
     * enqueueTracksForKey attaches the key to them again.
     */
    public void resumeUserDownload(@Nullable final DownloadItem.ItemType type, final long id) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String key = keyFor(type, id);
                DownloadItem oldItem = entriesByKey.get(key);
                if (oldItem == null) {
                    return;
                }

                for (Download active : activeDownloads.values()) {
                    active.removeKey(key);
                }
                for (Download download : downloadQueue) {
                    download.removeKey(key);
                }

                // A new item is built instead of reusing the old one, so its error or stopped
                // state and its track progress are rebuilt from scratch.
                DownloadItem item = new DownloadItem(type, id);
                item.setPriority(System.currentTimeMillis() / 1000);
                entriesByKey.put(key, item);
                if (!item.isComplete()) {
                    enqueueTracksForKey(item.getIncompleteTrackIds(), false, item.getKey());
                }
            }
        });
    }

    /**
     * Discards all in-memory download state and rebuilds it from the model's user downloads,
     * queuing the incomplete tracks of each.
     */
    public void restoreDownloads() {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (Download d : activeDownloads.values()) {
                    d.cancel();
                }
                activeDownloads.clear();
                downloadQueue.clear();
                entriesByKey.clear();

                for (DownloadItem item : ModelController.getInstance().getUserDownloads()) {
                    entriesByKey.put(item.getKey(), item);
                    if (!item.isComplete()) {
                        enqueueTracksForKey(item.getIncompleteTrackIds(), false, item.getKey());
                    }
                }
            }
        });
    }

    /**
     * The model records the user download and returns a timestamp; that timestamp becomes the
     * item's priority, which resumeDownloads uses for ordering.
     */
    public void startDownload(final DownloadItem item) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long ts = ModelController.getInstance().markUserDownload(item.getType(), item.getItemId());
                item.setPriority(ts);
                entriesByKey.put(item.getKey(), item);
                observable.notifyObservers(DownloadItemEvent.itemAdded(item.getKey()));
                enqueueTracksForKey(item.getIncompleteTrackIds(), false, item.getKey());
            }
        });
    }

    /** pass a list of track Ids to obtain a map of track ID to CollectionTrackURLInfo. {@link CollectionTrackURLInfo#getAudioURL}  */
    public void fetchTrackUrls(@NonNull final List<Long> trackIds, @Nullable final TrackUrlListener listener) {

        // The request runs on the shared task pool, and onPostExecute delivers the result.
        new AsyncRequestTask<CollectionTrackURLsResponse>() {

            @Override
            public CollectionTrackURLsResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return CollectionApi.getInstance().getTrackUrls(trackIds).call();
            }

            @Override
            public void onPostExecute(CollectionTrackURLsResponse response) {

                // With no response the map is null; the listener receives a null map whenever an
                // error was captured, even if a response exists.
                Map<Long, CollectionTrackURLInfo> urls = response == null ? null : response.getTrackURLInfos();
                if (listener != null) {
                    listener.onTrackUrls(mThrowable == null ? urls : null, mThrowable);
                }

                // Every URL returned is saved in the model, so later downloads of these tracks can
                // read the stored URLs instead of requesting them again.
                if (urls != null) {
                    for (Long trackId : urls.keySet()) {
                        ModelController.getInstance().storeTrackUrls(trackId, urls.get(trackId));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives either a map keyed by track id or an error; Download implements this to recover
     * from missing or expired URLs.
     */
    public interface TrackUrlListener {
        void onTrackUrls(Map<Long, CollectionTrackURLInfo> urls, Throwable error);
    }

    /**
     * private implementation
     * ========================================================================================================================================
     */

    private void enqueueTracksForKey(@NonNull List<Long> trackIds, boolean atHead, String key) {
        // Nothing is queued while offline, without a directory, or with full storage, so the
        // caller's tracks are simply dropped in those cases.
        if (!canQueue() || trackIds.isEmpty()) {
            return;
        }

        List<Download> items = new ArrayList<>();
        for (Long trackId : trackIds) {
            // Cached tracks are skipped: the model already has their audio.
            if (isTrackCached(trackId)) {
                logDebug("AudioCache - skipped queueing of " + trackId + ", track is already cached");
                continue;
            }
            // A running download is not queued again; instead it takes this key, so the running
            // transfer also completes this item.
            Download active = activeDownloads.get(trackId);
            if (active != null) {
                active.addKey(key);
                logDebug("AudioCache - skipped queueing of " + trackId + ", track is already downloading");
                continue;
            }
            // Found through track-id equality. The existing entry keeps its place unless atHead is
            // set; in that case it is pulled out and joins the new ones at the front.
            int index = downloadQueue.indexOf(new Download(trackId));
            if (index >= 0) {
                logDebug("AudioCache - track " + trackId + " was already added to the queue");
                Download existing = downloadQueue.get(index);
                existing.addKey(key);
                if (atHead) {
                    downloadQueue.remove(index);
                    items.add(existing);
                }
                continue;
            }

            logDebug("AudioCache - enqueued track " + trackId);
            items.add(new Download(trackId, key));
        }

        if (items.size() > 0) {
            // Example: queue [5, 6], then enqueueAtHead([6, 7]) pulls 6 out and builds [6, 7], and
            // the queue becomes [6, 7, 5].
            if (atHead) {
                downloadQueue.addAll(0, items);
            } else {
                logDebug("AudioCache - added " + items.size() + " tracks to the queue");
                downloadQueue.addAll(items);
            }
        }
        onQueueChanged();

        processQueue();
    }

    /**
     * A null key removes nothing from an entry's keys, so only entries with no owning item are
     * dropped; with a key, an entry is dropped once its last owner is gone.
     */
    private void dequeueTracksForKey(@NonNull List<Long> trackIds, @Nullable String key) {
        for (long trackId : trackIds) {
            int index = downloadQueue.indexOf(new Download(trackId));
            if (index >= 0) {
                Download existing = downloadQueue.get(index);
                existing.removeKey(key);
                if (!existing.hasKeys()) {
                    downloadQueue.remove(index);
                }
            }
        }
        onQueueChanged();

        processQueue();
    }

    private void processQueue() {
        // Finished and cancelled downloads are pruned first; without this the active map would
        // never empty and the queue would stall.
        List<Long> stopped = new ArrayList<>();
        for (Download d : activeDownloads.values()) {
            if (d.isFinished()) {
                stopped.add(d.getTrackId());
            }
        }
        activeDownloads.keySet().removeAll(stopped);

        // Only one queued download runs at a time: while any active download remains, this method
        // only refreshes the queued-byte estimate.
        if (cacheDir == null || !isOnline() || !activeDownloads.isEmpty()) {
            queuedBytes = computeQueuedBytes();
            return;
        }

        // Once the queue is empty, the background task ends and the dispatcher registration is
        // released.
        if (downloadQueue.isEmpty()) {
            if (backgroundTaskId != -1) {
                log.info("AudioCache - finished downloads, ending background task");
                stopBackgroundTask();
            }
            return;
        }
        // Registered once at the first queued download and kept until the queue drains or
        // downloads pause.
        if (backgroundTaskId == -1) {
            log.info("AudioCache - Starting background task to process downloads");
            backgroundTaskId = Platform.getDispatcher().register("AudioCacheBGTask", this);
        }

        // The head of the queue is started; the queued-byte estimate is recomputed afterwards so
        // it includes the new active download.
        Download next = downloadQueue.remove(0);
        downloadTrack(next);
        queuedBytes = computeQueuedBytes();
    }

    private void downloadTrack(Download d) {
        // Skipping a cached or unwritable track recurses into processQueue, so the next queued
        // track starts instead of the queue stalling.
        if (ModelController.getInstance().isTrackAudioCached(d.trackId)) {
            log.info("AudioCache - skipping download of " + d.trackId + ", track is already cached");
            processQueue();
            return;
        }

        File file = fileForTrack(d.trackId);
        if (file == null) {
            log.info("AudioCache - skipping download of " + d.trackId + ", failed to generate file");
            processQueue();
            return;
        }

        ModelController.TrackAudioUrls urls = ModelController.getInstance().getTrackAudioUrls(d.trackId);
        // Only downloads owned by a user download item try high quality; play-cache downloads use
        // the standard URL.
        boolean useHq = d.hasKeys();
        String url;
        if (urls == null) {
            log.warn("AudioCache - missing track info for " + d.trackId + ", will attempt to request new urls");
            url = null;
        } else {
            boolean hasHq = urls.getHqAudioUrl() != null;
            // High quality is used only when it was wanted and the model holds an HQ URL;
            // otherwise the standard URL is used.
            useHq = (useHq && hasHq);
            url = useHq ? urls.getHqAudioUrl() : urls.getAudioUrl();
        }

        // The URL may be null here; Download.run then requests fresh URLs before it starts any
        // transfer.
        d.setTarget(file, useHq, url);
        // Put into the active map before it is handed to the pool, so the next processQueue sees
        // it as running and does not start another queued download.
        activeDownloads.put(d.trackId, d);
        downloadExecutor.execute(d);
    }

    /**
     * Runs the same Download again on the pool, keeping its attempt count, keys and URL; cancelled
     * downloads are not retried.
     */
    private void retryDownloadIfNeeded(Download d) {
        if (d == null || d.cancelled) {
            return;
        }
        logDebug("AudioCache.Download - retrying download for " + d.trackId);
        downloadExecutor.execute(d);
    }

    /**
     * Unregisters the id and sets it back to -1, so processQueue registers a new task next time.
     */
    private void stopBackgroundTask() {
        Platform.getDispatcher().unregister(backgroundTaskId);
        backgroundTaskId = -1;
    }

    private void downloadTrackNow(long forTrackId) {
        Download d;
        // A queued entry is reused so it keeps its owning keys and high-quality preference;
        // otherwise a keyless play-cache download is made.
        int index = downloadQueue.indexOf(new Download(forTrackId));
        if (index >= 0) {
            d = downloadQueue.get(index);
            downloadQueue.remove(index);
        } else {
            d = new Download(forTrackId);
        }

        // The entry was already removed from the queue, so a track that is cached or already
        // running is simply dropped from it.
        if (!isTrackCached(forTrackId) && activeDownloads.get(forTrackId) == null) {
            downloadTrack(d);
        }
    }

    /**
     * Active downloads add their expected size, which stays 0 until the first progress event.
     * Queued ones add the size recorded by their first owning item, and keyless play-cache entries
     * add nothing.
     */
    private long computeQueuedBytes() {
        long total = 0;

        for (Download active : activeDownloads.values()) {
            total += active.totalBytes;
        }
        for (Download download : downloadQueue) {
            // Only the first key from the set is used; tracks shared by several items count once.
            String key = download.getKeys().isEmpty() ? null : download.getKeys().iterator().next();
            DownloadItem item = key == null ? null : getEntryByKey(key);
            if (item != null) {
                total += item.getTrackUserDownloadSize(download.trackId);
            }
        }

        return total;
    }

    /**
     * Cancels and forgets any running download of these tracks, removes them from the queue
     * whatever their keys, then deletes their files.
     */
    private void removeDownloads(List<Long> trackIds) {
        log.debug("AudioCache - clearDownloads for " + trackIds.size() + " track(s)");
        if (cacheDir == null) {
            log.warn("AudioCache - failed to clear downloads, no directory");
            return;
        }

        logDebug("AudioCache - dequeue from tracks");
        for (Long trackId : trackIds) {
            Download active = activeDownloads.get(trackId);
            if (active != null) {
                active.cancel();
                activeDownloads.remove(trackId);
            }
            downloadQueue.remove(new Download(trackId));
        }
        deleteFiles(trackIds);
    }

    /**
     * Unlike pauseDownloads, this also forgets all entries and clears user downloads in the model,
     * so nothing comes back on resume.
     */
    private void clearAll() {
        if (cacheDir == null) {
            return;
        }

        log.debug("AudioCache - clearing all");
        for (Download d : activeDownloads.values()) {
            d.cancel();
        }
        activeDownloads.clear();
        downloadQueue.clear();
        entriesByKey.clear();

        // With an empty id set, every file in the directory is deleted and all audio in the model
        // is marked purged.
        verifyCacheState(new HashSet<Long>());
        ModelController.getInstance().clearUserDownloads();
        observable.notifyObservers(CacheEvent.cacheCleared());
        onQueueChanged();
    }

    private void deleteFiles(List<Long> trackIds) {
        try {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                logDebug("AudioCache - deleteFiles - found " + files.length + " files");
                for (File file : files) {
                    Long trackId = parseTrackId(file.getName());
                    logDebug("AudioCache - deleteFiles - testing id " + trackId + " for file " + file.getName());
                    // A file is deleted only when its parsed id is in the list; a name that does
                    // not parse throws NumberFormatException, which the RuntimeException catch
                    // turns into a log entry and an end to the loop.
                    if (!trackIds.contains(trackId)) {
                        continue;
                    }
                    if (file.delete()) {
                        log.info("AudioCache - deleteFiles - found and deleted audio for ", trackId, " in file ", file.getName());
                    } else {
                        log.warn("AudioCache - deleteFiles - failed to delete audio for ", trackId, " in file ", file);
                    }
                }
                StatsController.getInstance().recordEvent("cache_clear_track");
            }
        } catch (RuntimeException re) {
            log.errorException(re, "AudioCache - deleteFiles - exception deleting audio files");
        }
    }

    private void verifyCacheState(Set<Long> modelIds) {
        log.info("AudioCache - verifying cache state");
        if (cacheDir == null) {
            log.warn("AudioCache - no directory to verify");
            return;
        }

        try {
            Set<Long> fileIds = new HashSet<>();
            int count = 0;
            File[] files = cacheDir.listFiles();
            // An empty or unreadable directory means no audio exists on disk, so every model entry
            // is marked purged.
            if (files == null || files.length == 0) {
                logDebug("AudioCache - no files found, marking all audio purged");
                ModelController.getInstance().markAllPurged();
                return;
            }

            logDebug("AudioCache - verify - found " + files.length + " files");
            for (File file : files) {
                Long trackId = parseTrackId(file.getName());
                fileIds.add(trackId);
                logDebug("AudioCache - testing id " + trackId + " for file " + file.getName());
                // Files for ids the model still lists as cached are kept; every other file is
                // deleted.
                if (modelIds.contains(trackId)) {
                    logDebug("AudioCache - keeping cached track " + trackId + " in file " + file.getName());
                } else {
                    if (file.delete()) {
                        count++;
                        log.info("AudioCache - found and deleted audio for ", trackId, "in file", file.getName());
                    } else {
                        log.warn("AudioCache - failed to delete audio for ", trackId, "in file", file);
                    }
                }
            }
            if (count > 0) {
                log.debug("AudioCache - deleted", count, "extraneous files");
            } else {
                logDebug("AudioCache - no extraneous files found");
            }

            // No model ids means nothing should be cached, so everything in the model is marked
            // purged in a single call.
            if (modelIds.isEmpty()) {
                logDebug("AudioCache - marking all audio purged");
                ModelController.getInstance().markAllPurged();
            } else {
                // Model ids without a file on disk are set difference modelIds − fileIds; for
                // example model {1, 2, 3} with files {1, 3} marks track 2 as purged.
                Set<Long> missingIds = new HashSet<>(modelIds);
                missingIds.removeAll(fileIds);
                if (missingIds.size() > 0) {
                    logDebug("AudioCache - audio was missing for " + missingIds.size() + ", marking audio purged");
                    ModelController.getInstance().markTrackAudioPurged(new ArrayList<>(missingIds));
                } else {
                    logDebug("AudioCache - no cache entries missing files");
                }
            }
        } catch (RuntimeException re) {
            log.errorException(re, "AudioCache - exception verifying cache state");
        }
    }

    private void trimPlayCacheToDefault() {
        log.info("AudioCache - trimming play-cache storage to " + StringUtils.formatBytes(DEFAULT_STORAGE_LIMIT));
        // Zero bytes and non-permanent means the loop in trimToFit purges only until the play
        // cache itself is within 200 MiB.
        trimToFit(false, 0);
    }

    /**
     * Runs on the enqueue thread, so its queue and active-map reads do not interleave with queue
     * edits. It purges play-cache candidates until hasSpaceForBytes passes or nothing more can be
     * removed.
     */
    private void trimToFit(boolean forPermanentFile, long bytes) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<Long> purged = new ArrayList<>();
                while (!hasSpaceForBytes(forPermanentFile, bytes)) {
                    log.debug("AudioCache - need to free " + StringUtils.formatBytes(bytes) + " from play-cache storage");

                    // Each pass purges every remaining candidate at once, not one at a time, then
                    // tests the space again.
                    List<Long> removable = new ArrayList<>(ModelController.getInstance().getAudioCachePurgeCandidates());
                    // keep the tracks around the current play position
                    TrackQueue queue = PlayerController.getInstance().getQueue();
                    // Ten tracks on each side of the current queue position are kept, so audio
                    // about to be played is not purged.
                    List<Long> nearby = queue == null ? null : queue.getTrackIdsAround(10, 10);
                    if (nearby != null && !nearby.isEmpty()) {
                        removable.removeAll(nearby);
                    }
                    // Tracks that are downloading right now are never purged, even if the model
                    // lists them as candidates.
                    for (Download d : activeDownloads.values()) {
                        removable.remove(Long.valueOf(d.trackId));
                    }
                    // When nothing is left to remove, the loop stops without reaching the limit,
                    // and no summary event is sent for tracks purged earlier in this run.
                    if (removable.isEmpty()) {
                        log.debug("AudioCache - failed to free space from play-cache tracks, storage is critically low");
                        return;
                    }
    
                    // The model is marked first so the tracks stop counting as cached; their
                    // downloads are then cancelled and their files deleted.
                    markPurged(removable);
                    removeDownloads(removable);
                    purged.addAll(removable);
                }
                if (!purged.isEmpty()) {
                    long size = ModelController.getInstance().getTotalCacheSize();
                    log.debug("AudioCache - purged " + purged.size() + " tracks. Current cache size: " + StringUtils.formatBytes(size));
                    observable.notifyObservers(CacheEvent.tracksPurged(purged));
                }
            }
        });
    }

    /**
     * Updates the model and notifies observers; callers delete the files themselves.
     */
    private void markPurged(List<Long> trackIds) {
        ModelController.getInstance().markTrackAudioPurged(trackIds);
        observable.notifyObservers(CacheEvent.tracksPurged(trackIds));
    }

    /**
     * Runs on a download thread. An item is announced as started only when markDownloading reports
     * a change, so shared or retried tracks do not repeat the event.
     */
    private void handleDownloadStarted(long trackId, Set<String> forKeys) {
        log.debug("AudioCache.Download - download started for " + trackId);
        for (String key : forKeys) {
            DownloadItem item = entriesByKey.get(key);
            if (item != null && item.markDownloading()) {
                observable.notifyObservers(DownloadItemEvent.itemStarted(key));
            }
        }
        observable.notifyObservers(CacheEvent.downloadStarted(trackId));
    }

    private void handleDownloadProgress(long trackId, long receivedBytes, long totalBytes, Set<String> forKeys) {
        logDebug("AudioCache.Download - download progressed for " + trackId + " (" + receivedBytes + "/" + totalBytes + ")");

        for (String key : forKeys) {
            DownloadItem item = entriesByKey.get(key);
            // The fraction is received over total; 2 MiB of 8 MiB gives 0.25. The item event fires
            // only when updateTrackProgress reports a change.
            if (item != null && item.updateTrackProgress(trackId, (double)receivedBytes / totalBytes)) {
                observable.notifyObservers(DownloadItemEvent.itemProgress(key, item));
            }
        }
        observable.notifyObservers(CacheEvent.downloadProgress(trackId, receivedBytes, totalBytes));
    }

    private void handleDownloadFinished(long trackId, long totalBytes, boolean completedHq, Set<String> forKeys) {
        log.debug("AudioCache.Download - download finished for " + trackId);
        // The model is marked cached first, so any later enqueue or downloadTrack sees the track
        // as cached and skips it.
        ModelController.getInstance().markTrackAudioCached(trackId, totalBytes, completedHq);

        for (String key : forKeys) {
            DownloadItem item = entriesByKey.get(key);
            if (item != null) {
                item.markTrackComplete(trackId, totalBytes);
                if (item.isComplete()) {
                    observable.notifyObservers(DownloadItemEvent.itemCompleted(key, item));
                    StatsController.getInstance().recordEvent("download_complete");
                }
            }
        }
        observable.notifyObservers(CacheEvent.downloadFinished(trackId, totalBytes));

        // This runs on a download thread, so the next queued download is started from the enqueue
        // thread, where queue changes belong.
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
    }

    private void handleDownloadFailure(final long trackId, Exception e, Set<String> forKeys) {
        for (String key : forKeys) {
            DownloadItem item = entriesByKey.get(key);
            if (item != null) {
                // I/O failures and interruptions set the item to offline; any other exception is
                // stored as an error message.
                if (e instanceof IOException
                    || e instanceof InterruptedException) {
                    item.setOffline();
                } else {
                    item.setError(e.getLocalizedMessage());
                }
                observable.notifyObservers(DownloadItemEvent.itemFailed(key, e.getLocalizedMessage()));
            }
        }
        observable.notifyObservers(CacheEvent.downloadFailed(trackId, e.getLocalizedMessage()));

        // Failures also start the next queued download, so one failed track does not block the
        // rest of the queue.
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
    }

    private void onQueueChanged() {
        // intentionally empty
    }

    private void logDebug(String message) {
        // verbose cache logging is disabled
    }

    /**
     * The key is the first character of the type's string form followed by the id; a type that
     * prints as "Album" with id 7 gives "A7".
     */
    private static String keyFor(@NonNull DownloadItem.ItemType type, long id) {
        return type.toString().substring(0, 1) + id;
    }

    /**
     * Track 42 gives "t42.mp3".
     */
    private static String fileNameFor(long trackId) {
        return FILE_PREFIX + trackId + ".mp3";
    }

    /**
     * Strips the one-character prefix, then the extension: "t42.mp3" becomes "42.mp3", then "42",
     * then 42. Names that do not fit throw NumberFormatException.
     */
    private static Long parseTrackId(String name) {
        return Long.parseLong(name.substring(1).replaceFirst(".mp3", ""));
    }

    @Override
    public void update(Observable obs, Object arg) {
        if (arg instanceof NetworkMonitor.PlatformEvent) {
            NetworkMonitor.PlatformEvent e = (NetworkMonitor.PlatformEvent)arg;
            // Repeated events for the same state are ignored, so a stable connection does not
            // pause and resume again.
            if (networkState == e) {
                return;
            }
            networkState = e;
            // Offline pauses with the offline reason; Wifi resumes; Mobile resumes only when the
            // mobile-data preference allows it, and otherwise pauses with the permission reason.
            switch (networkState) {
                case Offline:
                    pauseDownloads(DownloadItem.DownloadError.OFFLINE);
                    break;
                case Wifi:
                    resumeDownloads();
                    break;
                case Mobile:
                    if (allowsMobileDownloads()) {
                        resumeDownloads();
                    } else {
                        pauseDownloads(DownloadItem.DownloadError.MOBILE_PERMISSION);
                    }
                    break;
            }
        } else if (arg instanceof Configuration.GuestSession) {
            // A guest-session event from configuration also rebuilds the queue from the tracked
            // items.
            resumeDownloads();
        }
    }

    /**
     * One track's transfer. It can be owned by several user download items through keys, or by
     * none as a play-cache download. It is started on the pool by downloadTrack and run again for
     * retries and after URL refreshes.
     */
    private class Download implements Runnable, TrackUrlListener, Observer {
        private final BCLog log = BCLog.AUDIO_CACHE_LOG;

        private final long trackId;
        /**
         * Keys of owning user download items; an empty set means a play-cache download, which also
         * means no high-quality attempt.
         */
        private final Set<String> keys;

        private File file;
        private DownloadRequest request;

        private boolean cancelled = false; // manual cancel due to stopping, ends download as a failure but doesn't notify observers
        private boolean failed = false; // set once the request has ended, successfully or not
        private boolean useHighQuality = false;

        /**
         * Counts retries; runs happen at attempts 0 to 3, so a download is tried at most four
         * times before it is reported as failed.
         */
        private int attempt = 0;
        private String url; // current url, may refresh if it expires
        private long receivedBytes; // total bytes downloaded
        /**
         * Set from progress events; stays 0 until the request reports a size, which
         * computeQueuedBytes then uses for active downloads.
         */
        private long totalBytes; // expected total bytes

        /**
         * Limits URL refreshes for expired URLs to one; later 400, 403 or 410 responses go through
         * normal retry handling.
         */
        private boolean urlsRequested = false;
        /**
         * Makes trimToFit run only once, on the first progress event that reports a size.
         */
        private boolean progressStarted = false;


        /**
         * Key-less form, used as a lookup probe for indexOf and remove and for play-cache
         * downloads.
         */
        Download(long trackId) {
            this.trackId = trackId;
            this.keys = new HashSet<>();
        }

        Download(long trackId, String forKey) {
            this.trackId = trackId;
            this.keys = new HashSet<>();
            addKey(forKey);
        }

        public long getTrackId() {
            return trackId;
        }

        public Set<String> getKeys() {
            return keys;
        }

        /**
         * Null keys are ignored, so enqueue paths with no owning item can pass null directly.
         */
        public void addKey(String key) {
            if (key != null) {
                this.keys.add(key);
            }
        }

        public void removeKey(String key) {
            if (key != null) {
                this.keys.remove(key);
            }
        }

        public boolean hasKeys() {
            return !keys.isEmpty();
        }

        /**
         * processQueue prunes downloads from the active map when this is true; both cancelling and
         * ending set it.
         */
        public boolean isFinished() {
            return cancelled || failed;
        }

        public void cancel() {
            logDebug("AudioCache.Download - canceled " + trackId);
            cancelled = true;
            if (request != null) {
                // The observer is detached before the request is cancelled, so no late progress
                // event reaches the handlers after cancelling.
                request.getProgressObservable().deleteObserver(this);
                request.cancel();
            }
        }

        /**
         * Set by downloadTrack before the download is started; the URL may be null and is then
         * fetched in run.
         */
        public void setTarget(File file, boolean useHighQuality, String url) {
            this.file = file;
            this.useHighQuality = useHighQuality;
            this.url = url;
        }

        private void detachObserver() {
            if (request != null) {
                request.getProgressObservable().deleteObserver(this);
            }
        }

        /**
         * Sets the ended state and drops the request. It returns true only for the first call
         * after a request was created, so finish or failure is reported at most once for that
         * request.
         */
        private boolean markFailed() {
            failed = true;
            file = null;
            if (request != null) {
                request.getProgressObservable().deleteObserver(this);
                request = null;
                return true;
            }
            return false;
        }

        private void handleFailure(Exception e) {
            // For attempts 0 to 2 the count goes up and the same Download runs again, after a
            // delay of attempt × 1000 ms; at attempt 3 failure is reported through markFailed.
            if (attempt < 3){
                attempt += 1;
                detachObserver();
                retryDownloadIfNeeded(this);
            } else if (markFailed()) {
                handleDownloadFailure(trackId, e, keys);
                StatsController.getInstance().recordEvent("download_failed");
            }
        }

        /**
         * Detaches from the current request and asks for new URLs; the answer arrives in
         * onTrackUrls, which runs the download again.
         */
        public void refreshUrls() {
            urlsRequested = true;
            detachObserver();
            logDebug("AudioCache.Download - obtaining fresh urls for " + trackId);
            fetchTrackUrls(Collections.singletonList(trackId), this);
        }

        @Override
        public void onTrackUrls(Map<Long, CollectionTrackURLInfo> map, Throwable throwable) {
            // A cancelled download ignores the answer, so it cannot restart itself.
            if (this.cancelled) {
                return;
            }
            String downloadUrl = null;
            if (throwable != null) {
                log.errorException(throwable, "AudioCache.Download - there was an error requesting urls for track " + trackId);
            } else {
                if (map != null) {
                    CollectionTrackURLInfo info = map.get(trackId);
                    if (info != null) {
                        downloadUrl = useHighQuality ? info.getHqAudioURL() : info.getAudioURL();
                        // can fallback to lq if hq url is null & no bytes downloaded
                        if (useHighQuality && downloadUrl == null && receivedBytes == 0) {
                            downloadUrl = info.getAudioURL();
                            useHighQuality = false;
                        }
                    }
                }
            }
            // A failed refresh ends the download at once without more retries; failed is set
            // directly because no request may exist yet.
            if (downloadUrl == null) {
                log.error("AudioCache.Download - url refresh failed, aborting download");
                failed = true;
                handleDownloadFailure(trackId, new URLRefreshFailureException(), keys);
            } else {
                url = downloadUrl;
                retryDownloadIfNeeded(this);
            }
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // With no URL, run only starts a refresh and returns; onTrackUrls then runs it again
            // on the pool once a URL arrives.
            if (url == null) {
                log.debug("AudioCache.Download - no url for download, requesting track urls");
                refreshUrls();
                return;
            }

            logDebug("AudioCache.Download - (attempt " + attempt + ") download url: " + url);
            URL downloadUrl;
            try {
                downloadUrl = new URL(url);
            } catch (MalformedURLException e) {
                failed = true;
                handleDownloadFailure(trackId, e, keys);
                return;
            }

            // A new request is made for every run, each subscribed to this Download for progress;
            // earlier observers are detached by the failure and refresh paths.
            request = API.getInstance().createDownloadRequest(downloadUrl, file);
            request.getProgressObservable().subscribe(this);

            try {
                // Retries wait 1, 2 and 3 seconds for attempts 1, 2 and 3; the first run does not
                // wait.
                if (attempt > 0) {
                    long timeout = attempt * 1000L;
                    logDebug("AudioCache.Download - delaying retry (" + attempt + ") of download " + timeout + " ms");
                    Thread.sleep(timeout);
                }
                // Announced before call(), so the UI shows the item as downloading while the
                // request is still running.
                handleDownloadStarted(trackId, keys);
                request.call();

                // On success received is set to the expected total, so a download whose last
                // progress event came early still counts as complete.
                receivedBytes = totalBytes;
                // Only the first completion with a live request reports finish; markFailed also
                // ends the download so processQueue prunes it.
                if (markFailed()) {
                    handleDownloadFinished(trackId, totalBytes, useHighQuality, keys);
                }

            } catch (ResponseCodeException e) {
                // bad requests, forbidden or gone: the url has likely expired
                switch (e.getResponseCode()) {
                    // These codes get one URL refresh; if they repeat after it, they go through
                    // normal retry handling.
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                    case HttpURLConnection.HTTP_GONE:
                        if (!urlsRequested) {
                            log.debug("AudioCache.Download - download url expired, requesting fresh urls");
                            refreshUrls();
                        } else {
                            handleFailure(e);
                        }
                        break;
                    default:
                        // On the last attempt, a high-quality download that received nothing and
                        // never refreshed switches to standard quality and fetches fresh URLs; the
                        // following run keeps attempt 3, so another failure is then reported.
                        if (attempt == 3 && useHighQuality && receivedBytes == 0 && !urlsRequested) {
                            // last retry: fall back to the standard quality url
                            log.debug("AudioCache.Download - attempting to downgrade url for final download retry");
                            useHighQuality = false;
                            refreshUrls();
                        } else {
                            handleFailure(e);
                        }
                }
            } catch (InterruptedException | InterruptedIOException e) {
                // Covers the retry delay being interrupted as well as interrupted I/O; both count
                // as a failed attempt and may retry.
                log.errorException(e, "AudioCache.Download - error, download interrupted");
                handleFailure(e);
            } catch (IOException | IllegalStateException | HttpRequestException e) {
                log.errorException(e, "AudioCache.Download - error, request failed");
                handleFailure(e);
            }
        }

        /**
         * Progress handling; events that arrive after the download ended, or that are not progress
         * events, are ignored.
         */
        @Override
        public void update(Observable observable, Object arg) {
            if (isFinished() || !(arg instanceof DownloadRequest.ProgressEvent)) {
                return;
            }
            DownloadRequest.ProgressEvent e = (DownloadRequest.ProgressEvent)arg;
            receivedBytes = e.getDone();
            // The total is never allowed below the received bytes, so the progress fraction stays
            // at or below 1 when the reported total is unknown or too small.
            totalBytes = Math.max(receivedBytes, e.getTotal());
            // On the first known size, trimToFit makes room: a user download checks device storage
            // against the 1 GiB floor, while a play-cache download keeps the play cache within 200
            // MiB.
            if (!progressStarted && totalBytes > 0) {
                progressStarted = true;
                trimToFit(hasKeys(), totalBytes);
            }
            handleDownloadProgress(trackId, receivedBytes, totalBytes, keys);
        }

        /**
         * Equality uses only the track id, so queue lookups with new Download(id) match an entry
         * whatever its keys or state.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Download download = (Download) o;
            return trackId == (download.trackId);
        }

        /**
         * Hashes the same single field as equals, keeping the two consistent.
         */
        @Override
        public int hashCode() {
            return Objects.hash(trackId);
        }

        /**
         * Passed to handleDownloadFailure when no usable URL could be obtained; it is not an I/O
         * exception, so items record it as an error, not as offline.
         */
        private class URLRefreshFailureException extends Exception {}
    }
}
