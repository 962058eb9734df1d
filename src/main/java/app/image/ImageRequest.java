/*
 * A single image fetch driven from the main thread: start() serves a memory-cache hit at once,
 * otherwise may report a downsampled cached hi-res copy through onLowResHit, then hands itself to
 * the ImageCache. Background fetchers report through succeed() or fail(), which post back to the
 * main dispatcher before calling the callback. State moves from READY to STARTED, then to FINISHED
 * or CANCELED, and the callback is cleared after its terminal call.
 */
package app.image;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Date;

/**
 * Request for an image resource
 */
public class ImageRequest {
    /**
     * Image request state
     */
    public enum State {
        /** request is new, ready to begin */
        READY,
        /** actively requesting */
        STARTED,
        /** request has been completed */
        FINISHED,
        /** request has been canceled */
        CANCELED
    }

    /**
     * Callback interface for image requests
     */
    public interface Callback {
        /**
         * we got an image
         */
        void onFullResolution(Object image);

        /**
         * got a smaller image
         */
        void onLowResHit(Object image);

        /**
         * an error occurred
         */
        void onError(Throwable error);
    }

    private static final BCLog log = BCLog.DATA_LOG;

    private Callback callback;
    private final ImageSpec spec;

    private Date startTime;
    private State state = State.READY;

    public ImageRequest(ImageSpec spec, Callback callback) {
        this.spec = spec;
        this.callback = callback;
    }

    public ImageSpec getSpec() {
        return spec;
    }

    /**
     * Start executing this request
     */
    public void start() {
        assertMainThread("start");
        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            log.verbose(this, "starting");
        }
        // start() is single-use; calling it again throws rather than issuing a second fetch.
        if (state != State.READY) {
            throw new IllegalStateException("ImageRequest already in state " + state);
        }
        if (spec.getImageId() == null || spec.getImageId().numericId <= 0) {
            throw new IllegalArgumentException("Cannot fetch image id <= 0");
        }
        state = State.STARTED;
        startTime = new Date();

        ImageCache cache = ImageCache.getInstance();
        cache.requestCount += 1;
        // A memory hit finishes the request inside start() itself, so onFullResolution runs before
        // start() returns.
        Object hit = cache.peek(spec);
        if (hit != null) {
            synchronized (cache.lock) {
                cache.memoryHitCount += 1;
            }
            state = State.FINISHED;
            callback.onFullResolution(hit);
            callback = null;
            return;
        }
        // check for hi-res size we could downsample from
        int[] hiResSizes = spec.getFormat().getHiResSizes();
        if (hiResSizes != null) {
            // Sizes are tried in array order, and only the first cached one is encoded to this
            // format and reported; the fetch below still runs afterwards. For a SquareFormat above
            // 100 the order is 9, then 3.
            eachHiRes: for (int size : hiResSizes) {
                Object hiHit = cache.peek(new ImageSpec(spec.getImageId(),
                                                        new ImageSpec.OriginalFormat(size)));
                if (hiHit != null) {
                    hiHit = spec.getFormat().encode(hiHit);
                    callback.onLowResHit(hiHit);
                    break eachHiRes;
                }
            }
        }
        // The cache calls succeed() or fail() on this request when its fetch ends.
        cache.requestImage(this);
    }

    /**
     * main thread
     */
    public void cancel() {
        assertMainThread("cancel");
        // Only a STARTED request has been handed to the cache, so only then is it withdrawn from
        // it.
        if (state == State.STARTED) {
            ImageCache.getInstance().cancelImage(this);
        }
        state = State.CANCELED;
        callback = null;
    }

    /**
     * indirection for background image fetcher threads to call back to main
     */
    void succeed(final Object result) {
        Platform.getDispatcher().post(new Runnable() {
            public void run() {
                // The state is read on the main thread when the posted runnable runs, so a
                // cancel() made after the fetch finished but before this runs still suppresses the
                // callback.
                if (state == State.CANCELED) {
                    return;
                }
                state = State.FINISHED;
                callback.onFullResolution(result);
                callback = null;
            }
        });
    }

    void fail(final Throwable error) {
        Platform.getDispatcher().post(new Runnable() {
            public void run() {
                if (state == State.CANCELED) {
                    return;
                }
                state = State.FINISHED;
                callback.onError(error);
                callback = null;
            }
        });
    }

    private void assertMainThread(String desc) {
        if (!Platform.getDispatcher().isMainThread()) {
            // AssertionError is thrown whatever the JVM assertion setting, so a worker-thread call
            // always fails.
            throw new AssertionError(this + "." + desc + "() called from worker thread");
        }
    }

    @Override
    public String toString() {
        return "#<ImageRequest " + state + " " + spec + ">";
    }

    /**
     * When start() ran; null before.
     */
    public Date getStartDate() {
        return startTime;
    }
}
