package com.mivevex.shared.image;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Date;

/**
 * This is the public profile of the image fetching classes.
 *
 * A very simple request object. Callbacks will be issued on the main thread.
 */
public class ImageRequest {
    public interface Callback {
        /**
         * The image is available at the requested resolution, either from the
         * memory cache or after a fetch.
         */
        @MainThread
        void onFullResolution(@NonNull Object imageObject);

        /**
         * A lower resolution version was already in the memory cache. It is
         * delivered before the request is submitted; onFullResolution may
         * follow to replace it.
         */
        @MainThread
        void onLowResolutionCacheHit(@NonNull Object imageObject);

        /**
         * The image could not be fetched or decoded.
         */
        @MainThread
        void onError(@NonNull Throwable error);
    }

    /**
     * READY moves to STARTED once; STARTED ends in FINISHED or CANCELED; cancel() marks any state
     * CANCELED.
     */
    public enum State {READY, STARTED, FINISHED, CANCELED}

    private static final BCLog log = BCLog.dataLog;

    private final ImageSpec mSpec;
    private State mState = State.READY;
    private Date mStartDate;
    private Callback mCallback;

    public ImageRequest(@NonNull ImageSpec spec, @NonNull Callback callback) {
        mSpec = spec;
        mCallback = callback;
    }

    public ImageSpec getSpec() {
        return mSpec;
    }

    public State getState() {
        return mState;
    }

    @Nullable
    public Date getStartDate() {
        return mStartDate;
    }

    @Override
    public String toString() {
        return "#<ImageRequest " + mState + " " + mSpec + ">";
    }

    /**
     * Callbacks will be called on the main thread when the image is available or an
     * error occurs.
     * Must be called on the main thread.
     */
    @MainThread
    public void start() {
        if (!Platform.getConcurrency().isMainThread()) {
            throw new AssertionError(this + ".start() called from worker thread");
        }
        if (log.on(BCLog.Level.VERBOSE)) {
            log.v(this, "starting");
        }

        // Each request starts once. A request canceled before starting is CANCELED and cannot be
        // started.
        if (mState != State.READY) {
            throw new IllegalStateException("ImageRequest already in state " + mState);
        }

        // Only positive ids can be fetched.
        if (mSpec.getId() == null || mSpec.getId().id <= 0) {
            throw new IllegalArgumentException("Cannot fetch image id <= 0");
        }

        mState = State.STARTED;
        mStartDate = new Date();

        ImageCache cache = ImageCache.getInstance();
        // Counters are bumped here on the main thread.
        cache.mRequestCount++;

        // The memory cache is checked synchronously on the main thread.
        Object image = cache.peekMemoryCache(mSpec);
        if (image != null) {
            cache.mMemoryCacheHitCount++;
            mState = State.FINISHED;
            // Called synchronously inside start(); nothing is submitted to ImageCache.
            mCallback.onFullResolution(image);
            // Don't keep reference any longer than necessary.
            mCallback = null;
            return;
        }

        // Check for possibly suitable cached low-res "original" images
        // before submitting a full-res fetch to the ImageCache.
        int[] orderedScaledOriginalFormats = mSpec.getSize().lowResolutionServerFormats();
        if (orderedScaledOriginalFormats != null) {
            for (int possibleFormat : orderedScaledOriginalFormats) {
                ImageSpec scaledOriginalSpec = new ImageSpec(mSpec.getId(),
                        new ImageSpec.ServerOriginalSize(possibleFormat));
                Object possibleScaledOriginalImage = cache.peekMemoryCache(scaledOriginalSpec);
                if (possibleScaledOriginalImage != null) {
                    Object scaledImage
                            = mSpec.getSize().transformOriginalImage(possibleScaledOriginalImage);
                    mCallback.onLowResolutionCacheHit(scaledImage);
                    break;
                }
            }
        }
        // Submitted even after a low-res hit, so onFullResolution can follow.
        cache.submitRequest(this);
    }

    /**
     * Cancel a pending (or not yet started) image request.
     *
     * Since downloads may be shared between requests, ImageCache only
     * cancels the actual image download once every request sharing it
     * has been canceled.
     */
    @MainThread
    public void cancel() {
        if (!Platform.getConcurrency().isMainThread()) {
            throw new AssertionError(this + ".cancel() called from worker thread");
        }

        // Only STARTED requests were submitted. READY ones never were, and FINISHED ones have left
        // the queue.
        if (mState == State.STARTED) {
            ImageCache.getInstance().cancelRequest(this);
        }

        mState = State.CANCELED;
        // Don't keep reference any longer than necessary.
        mCallback = null;
    }

    @WorkerThread
    void succeeded(@NonNull final Object image) {
        Platform.getConcurrency().runOnMainThread(new Runnable() {
            @Override public void run() {
                // A result can arrive after cancel() has run. Cancel sets mCallback to null, so
                // without this check the call below would throw.
                if (mState != State.CANCELED) {
                    mState = State.FINISHED;
                    mCallback.onFullResolution(image);
                    // Don't keep reference any longer than necessary.
                    mCallback = null;
                }
            }
        });
    }

    @WorkerThread
    void failed(@NonNull final Throwable error) {
        Platform.getConcurrency().runOnMainThread(new Runnable() {
            @Override public void run() {
                if (mState != State.CANCELED) {
                    mState = State.FINISHED;
                    mCallback.onError(error);
                    // Don't keep reference any longer than necessary.
                    mCallback = null;
                }
            }
        });
    }
}
