package app.image;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Precache low-resolution images and promote them to hi-res in the background.
 * <p/>
 * We sort all the requests into two lists -- the main queue and the hi-res queue.
 * <p/>
 * We try to complete all the main-queue requests first, in FIFO order, and
 * add any hi-res requests to the second queue.
 * <p/>
 * Up to {@link #setLimit(int)} requests are started at once; each finished request
 * starts the next one until both queues are complete, or {@link #cancel()} is called.
 * <p/>
 */
public class ImagePrecacher {
    private static boolean verbose = false;

    /** callback for doing work after all the requests are finished */
    public interface Listener {
        void onQueueFinished(boolean hiRes);
    }

    private List<ImageSpec> requests = new ArrayList<ImageSpec>();  // main queue
    private List<ImageSpec> hiResRequests = new ArrayList<ImageSpec>();  // hi-res queue
    private Listener listener;
    private boolean hiResEnabled;
    private boolean mainQueueFinished = false;

    private int limit = 1;
    private int startedCount = 0;
    private boolean cancelled = false;

    public ImagePrecacher(boolean hiResEnabled) {
        this.hiResEnabled = hiResEnabled;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public void enqueue(ImageSpec request) {
        // Cleared so the main-queue listener call fires again once this new work drains.
        mainQueueFinished = false;
        requests.add(request);
    }

    public void start(Listener listener) {
        BCLog.DATA_LOG.debug("ImagePrecacher: starting with", requests.size(), "requests");
        this.listener = listener;
        cancelled = false;
        // With nothing queued, advanceQueues reports the main queue finished and then moves on to
        // the hi-res queue.
        if (requests.isEmpty()) {
            // didn't get any work to do, logic wise we're done.
            Platform.getDispatcher().post(new Runnable() {
                public void run() {
                    advanceQueues();
                }
            });
        } else {
            // Note that we do this on a delay to give the caller a change to fill the queue before
            // we start requesting all the work to be done.
            Platform.getDispatcher().post(new Runnable() {
                public void run() {
                    processQueue();
                }
            });
        }
    }

    private void processQueue() {
        // Free slots are the limit minus requests still in flight. For example, limit 3 with one
        // running starts two more.
        int howMuch = getLimit() - startedCount;
        BCLog.DATA_LOG.debug("ImagePrecacher: beginning", howMuch, "requests");
        while (howMuch-- > 0) {
            if (!requests.isEmpty()) {
                startNextRequest(false);
            }
        }
    }

    public void cancel() {
        BCLog.DATA_LOG.debug("ImagePrecacher: cancelled");
        requests.clear();
        hiResRequests.clear();
        // In-flight requests keep running; their callbacks see the flag and stop advancing.
        // start() clears the flag again.
        cancelled = true;
    }

    private void startNextRequest(boolean isHiRes) {
        List<ImageSpec> queue = isHiRes ? hiResRequests : requests;
        if (!queue.isEmpty()) {
            ImageSpec spec = queue.remove(0);
            if (isVerbose()) {
                BCLog.DATA_LOG.debug("ImagePrecacher starting ", (isHiRes ? "upgrade" : "request"), "for", spec, ",", hiResRequests.size(), "remaining");
            }
            ImageRequest request = new ImageRequest(spec, requestCallback(spec));
            // Counted before start(): on a memory hit start() runs onFullResolution at once, which
            // decrements this count and starts the next request.
            startedCount++;
            request.start();
        }
    }

    /**
     * Starts at most one request per finished one. The main queue always drains before any hi-res
     * request starts.
     */
    private void advanceQueues() {
        if (requests.isEmpty()) {
            if (!mainQueueFinished) {
                mainQueueFinished = true;
                BCLog.DATA_LOG.debug("ImagePrecacher: finished main queue");
                if (!cancelled && listener != null) {
                    listener.onQueueFinished(false);
                }
            }

            if (hiResRequests.isEmpty()) {
                if (startedCount == 0) {
                    BCLog.DATA_LOG.debug("ImagePrecacher: finished hi-res queue");
                    if (!cancelled && listener != null) {
                        listener.onQueueFinished(true);
                    }
                }
                return;
            }

            startNextRequest(true);
        } else {
            startNextRequest(false);
        }
    }

    private ImageRequest.Callback requestCallback(final ImageSpec spec) {
        return new ImageRequest.Callback() {
            // A low-res hit doesn't free a slot; only onFullResolution or onError does.
            public void onLowResHit(Object image) {
                if (isVerbose()) {
                    BCLog.DATA_LOG.debug("ImagePrecacher: onLowResolutionCacheHit for", spec);
                }
            }

            public void onFullResolution(Object image) {
                if (isVerbose()) {
                    BCLog.DATA_LOG.debug("ImagePrecacher: onFullResolution for", spec);
                }
                // Decremented before the cancel check, so a later start() after cancel sees the
                // right number of free slots.
                startedCount--;
                if (!cancelled) {
                    if (hiResEnabled) {
                        ImageSpec.Format format = spec.getFormat();
                        int hiResFormat = format.getHiResFormat();
                        if (hiResFormat != 0) {
                            if (isVerbose()) {
                                BCLog.DATA_LOG.debug("ImagePrecacher: adding hi-res format", hiResFormat, "for thumb format", format.getFormatCode());
                            }
                            // Upgrades use OriginalFormat, whose getHiResFormat returns 0, so a
                            // hi-res request never queues another upgrade.
                            hiResRequests.add(new ImageSpec(spec.getImageId(), new ImageSpec.OriginalFormat(hiResFormat)));
                        }
                    }
                    advanceQueues();
                }
            }

            public void onError(Throwable ex) {
                BCLog.DATA_LOG.errorException(ex, "ImagePrecacher: onError for", spec);
                startedCount--;
                if (cancelled) {
                    // don't spawn new requests if we've been cancelled
                } else {
                    advanceQueues();
                }
            }
        };
    }

    /**
     * Values of zero or less are ignored, keeping the previous limit (1 by default).
     */
    public ImagePrecacher setLimit(int to) {
        if (to > 0) {
            limit = to;
        }
        return this;
    }

    private int getLimit() {
        return limit;
    }
}
