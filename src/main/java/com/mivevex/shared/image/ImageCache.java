package com.mivevex.shared.image;

import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.DownloadRequest;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * The in-memory image request queue.
 *
 * This class has an internal memory cache and a dispatch queue for network
 * requests, which are dispatched to a thread pool.
 *
 * Download and cache concurrency is combined for all requests: If two requests for the same
 * image are enqueued in rapid succession, the actual download will only happen once.
 *
 * If an image is already in the memory cache it is given directly to the ImageRequest.
 *
 * Images are not cached to disk besides HTTP caching enabled at the
 * Configuration layer.
 *
 * ImageSpec ids are presumed unique without subdomain or format info, so this
 * can't be used for arbitrary Urls.
 */
public class ImageCache {
    private static final BCLog log = BCLog.dataLog;

    private static final String DEFAULT_IMAGE_SITEROOT = "https://f4.bcbits.com";
    private static final String IMAGE_SITEROOT_PREF_KEY
            = "com.mivevex.ImageCache.siteroot";

    // Max image size that is cacheable to the memory tier. Larger images
    // bypass the cache, even if there's room for them.
    private static final int MAX_MEMORY_IMAGE_SIZE_PX = 300*400;

    // Memory cache capacity in abstract pixel counts. Images are measured
    // based on the number of pixels they contain, and the memory cache evicts
    // to hit this target pixel count.
    private static final int MEMORY_CACHE_CAPACITY_PX = 500*400*10;

    // Downloads faster than this are guessed to be HTTP cache hits.
    private static final long HTTP_CACHE_HIT_HEURISTIC_MS = 50;

    /**
     * Built when the class loads, so the stored siteroot pref is read then; a malformed stored
     * value makes that first access throw.
     */
    private static final ImageCache sInstance = new ImageCache();

    private static Executor mThreadPool = AsyncTask.THREAD_POOL_EXECUTOR;
    /**
     * One thread runs every enqueue, dequeue and clear in submission order, so a cancel always
     * runs after the enqueue of the same request.
     */
    private static Executor mEnqueueThread = Executors.newSingleThreadExecutor();

    // ImageRequests are canceled by the caller and as such can't be stored in a
    // Queue for later iteration: Many requests may share a single
    // interruptible InternalRequest, so removing an item from a Queue isn't
    // easy. If all ImageRequests are canceled, we interrupt the outstanding
    // InternalRequest if it exists.
    private final HashMap<ImageSpec, InternalRequest> mPendingRequests = new HashMap<>();

    private final MemoryCache mMemoryCache = new MemoryCache(MAX_MEMORY_IMAGE_SIZE_PX,
            MEMORY_CACHE_CAPACITY_PX);

    @NonNull
    private URL mHost;

    int mRequestCount = 0;
    private int mCancelCount = 0;
    private volatile int mInterruptCount = 0;
    volatile int mMemoryCacheHitCount = 0;
    private volatile int mHttpCacheHitCount = 0;
    private volatile int mNetworkRequestCount = 0;
    private volatile int mNetworkFailCount = 0;

    @NonNull
    public static ImageCache getInstance() {
        return sInstance;
    }

    private ImageCache() {
        String siteroot = Platform.getUserData().getPref(IMAGE_SITEROOT_PREF_KEY);
        if (siteroot == null) {
            siteroot = DEFAULT_IMAGE_SITEROOT;
        }

        try {
            mHost = new URL(siteroot);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Could not initialize image siteroot", e);
        }
    }

    public void clear() {
        mEnqueueThread.execute(new Runnable() {
            @Override public void run() {
                clearCache();
            }
        });
    }

    public void setImageSiteroot(String siteroot) {
        if (siteroot == null) {
            log.w("null image siteroot received; ignoring.");
            return;
        }
        try {
            // The pref is written only after the URL parses, so a malformed siteroot leaves both
            // the current and the stored host unchanged.
            mHost = new URL(siteroot);
            Platform.getUserData().setPref(IMAGE_SITEROOT_PREF_KEY, siteroot);
        } catch (MalformedURLException e) {
            log.w("Received malformed image siteroot from sync:", e);
        }
    }

    //
    // The following functions are only called from ImageRequest.
    //

    /**
     * Main thread memory cache checker.
     */
    @Nullable
    Object peekMemoryCache(@NonNull ImageSpec spec) {
        Object hit = mMemoryCache.get(spec);
        if (hit != null && log.on(BCLog.Level.VERBOSE)) {
            log.v(this, "memory cache peek hit for", spec);
        }
        return hit;
    }

    /**
     * Main thread asynchronous dispatcher.
     */
    void submitRequest(@NonNull final ImageRequest request) {
        mEnqueueThread.execute(new Runnable() {
            @Override public void run() {
                enqueueRequest(request);
            }
        });
    }

    /**
     * Asynchronous main thread queue remover.
     */
    void cancelRequest(@NonNull final ImageRequest request) {
        // Counted on the calling thread, before the dequeue runs.
        mCancelCount++;

        mEnqueueThread.execute(new Runnable() {
            @Override public void run() {
                dequeueRequest(request);
            }
        });
    }

    //
    // All following private functions run on a background thread.
    //

    @WorkerThread
    private synchronized void clearCache() {
        for (InternalRequest request : mPendingRequests.values()) {
            // Interrupted downloads find the map cleared and return without calling back their
            // ImageRequests.
            request.cancel(true);
        }
        mPendingRequests.clear();
        mMemoryCache.evictAll();
        Platform.getConfiguration().clearHttpCache();
    }

    /**
     * Enqueue a request, coalescing it with any compatible pending ones.
     */
    @WorkerThread
    private synchronized void enqueueRequest(@NonNull ImageRequest request) {
        // Keyed by server format, so requests that differ only in how the downloaded image is
        // transformed share one download. Their own specs are kept in mPublicRequests.
        ImageSpec spec = request.getSpec().makeServerFormatSpec();

        InternalRequest runner = mPendingRequests.get(spec);
        if (runner == null) {
            runner = new InternalRequest(spec);
            mPendingRequests.put(spec, runner);
            // Adding the request after execute is fine: the completion handlers take this lock to
            // remove the runner, so they wait until addRequest has returned.
            mThreadPool.execute(runner);
        }

        runner.addRequest(request);
    }

    /**
     * Asynchronous queue remover.
     */
    @WorkerThread
    private synchronized void dequeueRequest(@NonNull ImageRequest request) {
        ImageSpec spec = request.getSpec().makeServerFormatSpec();

        InternalRequest runner = mPendingRequests.get(spec);
        // No runner means the download has already completed or failed. The ImageRequest's
        // CANCELED state then suppresses its callback.
        if (runner == null) return;

        // Drop the runner only when no requests remain, so a later request for this spec starts a
        // new download.
        if (runner.cancelRequest(request)) {
            mPendingRequests.remove(spec);
        }
    }

    private class InternalRequest extends FutureTask<Void> {
        /**
         * Changed only under the ImageCache lock, while the runner is in mPendingRequests. Once a
         * handler removes it from the map, nothing can reach this map through mPendingRequests, so
         * it can be read without the lock.
         */
        private final HashMap<ImageSpec, Set<ImageRequest>> mPublicRequests = new HashMap<>();

        private InternalRequest(ImageSpec spec) {
            super(new InternalRequestCallable(spec));
        }

        private void addRequest(@NonNull ImageRequest spec) {
            ImageSpec s = spec.getSpec();
            Set<ImageRequest> requests = mPublicRequests.get(s);
            if (requests == null) {
                requests = new HashSet<>(1);
                mPublicRequests.put(s, requests);
            }
            requests.add(spec);
        }

        /**
         * Cancel a single ImageRequest. If that was the last request, cancels the InternalRequest.
         * If this results in the InternalRequest being canceled, returns true.
         */
        private boolean cancelRequest(@NonNull ImageRequest target) {
            ImageSpec s = target.getSpec();
            Set<ImageRequest> requests = mPublicRequests.get(s);
            if (requests == null || !requests.contains(target)) {
                // The request belonged to an earlier runner that has already completed.
                return false;
            }
            requests.remove(target);

            if (requests.isEmpty()) {
                // The emptied set is left in place: the whole task is canceled and the caller
                // drops it from mPendingRequests.
                if (mPublicRequests.size() == 1) {
                    // Interrupts a running download. The map entry is removed before that handler
                    // can take the lock, so the interrupt path returns silently.
                    cancel(true);
                    return true;
                } else {
                    mPublicRequests.remove(s);
                }
            }
            return false;
        }
    }

    private class InternalRequestCallable implements Callable<Void> {
        private final ImageSpec mSpec;

        private InternalRequestCallable(ImageSpec spec) {
            mSpec = spec;
        }

        @Override public Void call() throws Exception {
            try {
                loadServerImageSpec(mSpec);
            } catch (Exception e) {
                log.e(e, "Unexpected image cache error; crashing");
                // FutureTask keeps a thrown exception for get(), which nothing here calls. Such an
                // error would be lost and its ImageRequests never called back, so the process
                // exits instead.
                System.exit(1);
            }
            return null;
        }
    }

    @WorkerThread
    private void loadServerImageSpec(ImageSpec spec) {
        Object image;

        // Checked again here: another download may have filled the cache since the main-thread
        // peek.
        image = mMemoryCache.get(spec);
        if (image != null) {
            if (log.on(BCLog.Level.VERBOSE)) {
                log.v(this, "memory cache original hit for", spec);
            }
            mMemoryCacheHitCount++;
            completeRequestsWithServerOriginal(spec, image);
            return;
        } else if (log.on(BCLog.Level.VERBOSE)) {
            log.v(this, "downloading cache miss for", spec);
        }
        mNetworkRequestCount++;

        String urlPath = urlPathForImageSpec(spec);
        URL url;
        try {
            url = new URL(mHost, urlPath);
        } catch (MalformedURLException e) {
            failRequestsForServerOriginal(spec, e);
            return;
        }

        DownloadRequest downloadRequest = API.getInstance().makeDownloadRequest(url, null);
        // Suppress info-level logging for image downloads.
        downloadRequest.setInfoLevelLogging(false);
        File imageFile = null;

        try {
            imageFile = downloadRequest.call();
            if (log.on(BCLog.Level.VERBOSE)) {
                log.v(this, "download file", imageFile);
                if (!imageFile.exists()) {
                    log.e(this, "download file doesn't exist", imageFile);
                }
            }

            // Under 50 ms counts as a probable HTTP cache hit, so the count moves from network to
            // HTTP cache.
            if (DateUtils.timeBetween(downloadRequest.getStartTime(), downloadRequest.getEndTime())
                    < HTTP_CACHE_HIT_HEURISTIC_MS) {
                mNetworkRequestCount--;
                mHttpCacheHitCount++;
            }

            image = Platform.getImages().decodeImageFromFile(imageFile);
            if (image == null) {
                throw new HttpRequest.MalformedResponseException(downloadRequest, "Could not decode image");
            }

            if (ImageSpec.ServerOriginalSize.formatIsLowResolution(spec.getSize().serverFormat())) {
                mMemoryCache.put(spec, image);
            }

            completeRequestsWithServerOriginal(spec, image);
        } catch (InterruptedException | InterruptedIOException e) {
            mInterruptCount++;
            interruptedRequestForServerOriginal(spec, e);
        } catch (IOException | HttpRequest.HttpRequestException e) {
            mNetworkFailCount++;
            failRequestsForServerOriginal(spec, e);
        } finally {
            // Runs on decode failure too. imageFile is null only if the download threw.
            if (imageFile != null && !imageFile.delete()) {
                log.e("Failed to delete image download file", imageFile, "after decoding image");
            }
        }
    }

    @WorkerThread
    private void completeRequestsWithServerOriginal(@NonNull ImageSpec originalSpec,
            @NonNull Object original) {

        InternalRequest req;
        synchronized(this) {
            // After this removal, cancels for these requests find no runner and rely on
            // ImageRequest's state check.
            req = mPendingRequests.remove(originalSpec);
        }
        if (req == null) {
            log.d("completed image fetch after all pending requests were canceled");
            return;
        }

        for (Map.Entry<ImageSpec, Set<ImageRequest>> entry : req.mPublicRequests.entrySet()) {
            ImageSpec spec = entry.getKey();
            // Transformed once per distinct spec and shared by all requests with that spec.
            Object image = spec.getSize().transformOriginalImage(original);
            if (mMemoryCache.isImageCacheable(image)) {
                mMemoryCache.put(spec, image);
            }

            for (ImageRequest request : entry.getValue()) {
                request.succeeded(image);
            }
        }
    }

    @WorkerThread
    private void failRequestsForServerOriginal(@NonNull ImageSpec spec,
            @NonNull Throwable e) {

        log.w(spec, "error downloading image", e);

        InternalRequest req;
        synchronized(this) {
            req = mPendingRequests.remove(spec);
        }
        if (req == null) {
            log.d("failed image fetch after all pending requests were canceled");
            return;
        }

        for (Map.Entry<ImageSpec, Set<ImageRequest>> entry : req.mPublicRequests.entrySet()) {
            for (ImageRequest request : entry.getValue()) {
                request.failed(e);
            }
        }
    }

    @WorkerThread
    private void interruptedRequestForServerOriginal(@NonNull ImageSpec spec,
            @NonNull Exception failure) {

        InternalRequest req;
        synchronized(this) {
            req = mPendingRequests.remove(spec);
        }
        // Cancel and clear remove the entry before interrupting, so null is the expected result of
        // a cancel.
        if (req == null) {
            return;
        } else {
            log.e("interrupted image fetch even though it is still in mPendingRequests. " +
                    "Not a cancel?", failure);
        }

        for (Map.Entry<ImageSpec, Set<ImageRequest>> entry : req.mPublicRequests.entrySet()) {
            for (ImageRequest request : entry.getValue()) {
                request.failed(failure);
            }
        }
    }

    @NonNull
    private String urlPathForImageSpec(@NonNull ImageSpec spec) {
        return "img/" + spec.getId() + "_" + spec.getSize().serverFormat();
    }

    /**
     * For the benefit of the stats debugging pane.
     */
    @MainThread
    @NonNull
    public String getStatsString() {
        // With no requests yet, the float percentages print NaN instead of throwing.
        return String.format(Locale.US,
                "Requests: %d (%.1f%% canceled) %d interruptions\n" +
                        "Memory cache: %d hits (%.1f%%); size %d px; %d evicted\n" +
                        "Probable HTTP cache hits: %d (%.1f%%)\n" +
                        "Network requests: %d (%.1f%%) %d failed",
                mRequestCount, mCancelCount * 100f / mRequestCount, mInterruptCount,
                mMemoryCacheHitCount, mMemoryCacheHitCount * 100f / mRequestCount,
                mMemoryCache.size(), mMemoryCache.evictionCount(),
                mHttpCacheHitCount, mHttpCacheHitCount * 100f / mRequestCount,
                mNetworkRequestCount, mNetworkRequestCount * 100f / mRequestCount, mNetworkFailCount);
    }
}
