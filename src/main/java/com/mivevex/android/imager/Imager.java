/*
 * Wires image loading into Glide and adds batch precaching on top of it. ImagerGlideModule
 * registers URL loaders for Artwork and Image models and sets the disk and resize executors, and
 * constructing an Imager installs it as default options, so requests get a quarter-size thumbnail
 * and a border placeholder. The site root used to build image URLs is kept in a static field
 * backed by SharedPreferences. precacheList turns PrecacheItems into futures, and a Precacher
 * waits on each one on a shared six-thread pool, counting outcomes until a Promise settles.
 * getImage and doneDisplayingBitmap share two maps recording which Glide target holds each
 * handed-out bitmap, so the bitmap can be released later.
 */
package com.mivevex.android.imager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WorkQueue;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads and caches images through Glide, and precaches lists of images.
 */

public class Imager implements RequestManager.DefaultOptions {
    /**
     * Cached site root, null until getSiteRoot reads it or setSiteRoot sets it; Artwork.Loader
     * puts it at the front of every artwork URL.
     */
    public static String siteRoot;

    /**
     * Created on first use by getGlideListener and returned as the same instance after that.
     */
    public static RequestListener<? super Image, GlideDrawable> glideListener;

    public static final BCLog log = BCLog.DATA_LOG;
    public static BCLog getLog() {
        return log;
    }

    /**
     * Reads the "image_siteroot" key of the "image_cache" preferences only when the field is null,
     * using the built-in default if nothing was saved.
     */
    public static String getSiteRoot() {
        if (siteRoot == null) {
            // kept in memory until setSiteRoot changes it
            SharedPreferences prefs = TellaTo.getInstance().getSharedPreferences("image_cache", Context.MODE_PRIVATE);
            siteRoot = prefs.getString("image_siteroot", "https://f0.bcbits.com");
        }
        return siteRoot;
    }

    public static RequestListener<? super Image, GlideDrawable> getGlideListener() {
        if (glideListener == null) {
            glideListener = new RequestListener<Image, GlideDrawable>() {
                @Override
                public boolean onException(Exception ex, Image model, Target<GlideDrawable> target, boolean isFirstResource) {
                    log.warnException(ex, "Error loading", model, "into", target);
                    // let Glide error handling kick in
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Image model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    log.debug("Loaded", resource, "from", model, "into", target, isFromMemoryCache ? "from memory" : "", isFirstResource ? "as first resource" : "");
                    // Returning false lets Glide put the resource into the target itself, so the
                    // listener only logs.
                    return false;
                }
            };
        }
        return glideListener;
    }

    /**
     * apply() writes the preference in the background, but the field is set at once, so the next
     * getSiteRoot returns the new value without reading preferences.
     */
    public static void setSiteRoot(String apiDomain) {
        SharedPreferences prefs = TellaTo.getInstance().getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("image_siteroot", apiDomain)
                .apply();
        siteRoot = apiDomain;
    }

    public Imager() {
        // Registers this object as default options on the request manager for
        // TellaTo.getInstance(), so apply runs for requests built through that manager.
        Glide.with(TellaTo.getInstance()).setDefaultOptions(this);
    }

    /**
     * Sets the thumbnailing behaviour and placeholder on each Glide request.
     */
    @Override
    public <T> void apply(GenericRequestBuilder<T, ?, ?, ?> requestBuilder) {
        // Loads a quarter-size version alongside the full request; for a 400x400 target, a 100x100
        // image can show first.
        requestBuilder.thumbnail(0.25f);

        requestBuilder.placeholder(R.drawable.image_border);
    }

    public void clearDiskCacheAsync(final Runnable callback) {
        // Glide requires its disk cache to be cleared off the main thread and its memory cache on
        // it, so the disk is cleared in doInBackground and memory in onPostExecute.
        new AsyncTask<Glide, Void, Glide>() {
            @Override
            public Glide doInBackground(Glide... params) {
                Glide glide = params[0];
                glide.clearDiskCache();
                return glide;
            }

            @Override
            public void onPostExecute(Glide glide) {
                super.onPostExecute(glide);

                glide.clearMemory();

                // The callback is optional; a null one is skipped, and it runs only after both
                // caches are cleared.
                if (callback != null) {
                    callback.run();
                }

            }
        }.execute(Glide.get(TellaTo.getInstance()));
    }

    public void clearMemoryCache() {
        // Clears Glide's memory caches in the same way as a low-memory event.
        Glide.with(TellaTo.getInstance()).onLowMemory();
    }

    public void trimMemory(int level) {
        // Passes the component-callbacks trim level to Glide, which trims its caches by that
        // level.
        Glide.with(TellaTo.getInstance()).onTrimMemory(level);
    }

    /**
     * Given a PrecacheItem, return a future indicating completion of that precache.
     */
    public static abstract class PrecacheItem {
        /**
         * The returned future completes when the item's file is cached, or throws when it fails;
         * Precacher only waits on it.
         */
        public abstract Future<File> build();
    }

    /**
     * Tracks one batch of futures. Each completion bumps succeeded or failed and then completed,
     * so once completed reaches size the other two counts are final.
     */
    public static class Precacher {
        public final List<Future<File>> futures;
        public final String name;
        public final int size;
        public final AtomicInteger completed;
        public final AtomicInteger failed;
        public final AtomicInteger succeeded;

        public final Promise<Boolean> result;

        /**
         * A Vector, because onFailure runs on several pool threads at once.
         */
        public final Vector<Throwable> errors = new Vector<>();

        public static final AtomicInteger threadCounter = new AtomicInteger(0);

        /**
         * Shared by every Precacher, so at most six futures are waited on at a time across all
         * batches; threads are named image-precacher-1, -2 and so on.
         */
        public static final ExecutorService executor;

        static {
            executor = Executors.newFixedThreadPool(6, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "image-precacher-" + getThreadCounter().incrementAndGet());
                }
            });
        }

        public static AtomicInteger getThreadCounter() {
            return threadCounter;
        }

        public Precacher(String name, List<Future<File>> futures) {
            this.name = name;
            this.futures = futures;
            this.size = futures.size();
            this.completed = new AtomicInteger(0);
            this.failed = new AtomicInteger(0);
            this.succeeded = new AtomicInteger(0);
            this.result = new Promise<>();
        }

        /**
         * incrementAndGet gives each caller its own count, so only the call that reaches size
         * settles the result. Examples: with 4 items, 3 succeeded and 1 failed resolves true; 2
         * and 2 resolves false, because 2 > 2 is false; 0 and 4 rejects.
         */
        public final int checkCompletion() {
            int completed = this.completed.incrementAndGet();

            if (completed == this.size) {
                if (succeeded.get() == 0) {
                    // if everything failed, reject so the caller can handle it
                    result.fail("All requests failed", new PrecacheException(errors));
                } else {
                    result.resolve(succeeded.get() > failed.get());
                }
            }

            return completed;
        }

        public void onFailure(Throwable t, Future<File> future) {
            // The failure count is raised before checkCompletion, so the last completion sees it.
            int failed = this.failed.incrementAndGet();
            // collect the error and log it; the failure is not rethrown
            errors.add(t);

            int completed = checkCompletion();

            // Logs the running totals as this thread saw them; counts from other threads may
            // already be higher.
            log.warnException(t, this, "saw error", failed, "out of", completed, "total completions (", Thread.currentThread().getName(), ")");
        }

        public void onSuccess(Future<File> future) {
            int succeeded = this.succeeded.incrementAndGet();

            int completed = checkCompletion();

            log.verbose(this, "saw success", succeeded, "out of", completed, "total completions (", Thread.currentThread().getName(), ")");
        }

        // Runs each future on the thread pool.
        // If there are none, the result still resolves successfully.
        public Promise<Boolean> start() {
            // With no futures no task ever calls checkCompletion, so the empty case has to settle
            // the result here.
            for (Future<File> future : futures) {
                executor.execute(new PrecacheTask(future, this));
            }

            if (size == 0) {
                result.resolve(true);
            }

            return result;
        }

        @Override
        public String toString() {
            return "Precacher<\"" + name + "\", size:" + size + ">";
        }
    }

    /**
     * causes is the Precacher's errors Vector itself, holding every failure of the batch.
     */
    public static class PrecacheException extends Exception {
        public final Collection<Throwable> causes;

        public PrecacheException(Collection<Throwable> causes) {
            this.causes = causes;
        }
    }

    public static class PrecacheTask implements Runnable {
        public final Future<File> future;
        public final Precacher precacher;

        public PrecacheTask(Future<File> future, Precacher precacher) {
            this.future = future;
            this.precacher = precacher;
        }

        @Override
        public void run() {
            // future.get() blocks this pool thread until the item finishes; any Throwable,
            // including an interrupt or an execution failure, counts as one failure.
            try {
                future.get();
                precacher.onSuccess(future);
            } catch (Throwable t) {
                precacher.onFailure(t, future);
            }
        }

    }

    /**
     * Precaches all PrecacheItems in the provided list. Returns a promise which resolves when they're all finished:
     * to true if more succeeded than failed, and which rejects if all of them failed.
     */
    public Promise<Boolean> precacheList(String name, List<PrecacheItem> items) {
        // build() is called for each item on the caller's thread in list order, before any pool
        // thread waits on them.
        List<Future<File>> futures = new ArrayList<>(items.size());
        for (PrecacheItem item : items) {
            futures.add(item.build());
        }
        Precacher precacher = new Precacher(name, futures);
        return precacher.start();
    }

    /**
     * Varargs form of precacheList; no items resolves true at once.
     */
    public Promise<Boolean> precacheAll(String name, PrecacheItem... items) {
        return precacheList(name, Arrays.asList(items));
    }

    /**
     * Registers the image loaders and the disk and resizer executors with Glide.
     */
    public static class ImagerGlideModule implements GlideModule {
        /**
         * Three threads for Glide's disk cache work, all named "imager-disk-thread".
         */
        public final ExecutorService diskExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "imager-disk-thread");
            }
        });
        /**
         * One resize thread per available processor.
         */
        public final ExecutorService resizerExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "imager-resizer-thread");
            }
        });

        @Override
        public void registerComponents(Context context, Glide glide) {
            // Lets Glide turn Artwork and Image models into InputStreams, fetched from URLs their
            // loaders build.
            glide.register(Artwork.class, InputStream.class, new Artwork.LoaderFactory());
            glide.register(Image.class, InputStream.class, new Image.LoaderFactory());
        }

        @Override
        public void applyOptions(Context context, GlideBuilder builder) {
            builder.setDiskCacheService(diskExecutor);
            builder.setResizeService(resizerExecutor);
        }
    }


    /**
     * An image that a named image cache of the older image views (CachedImageView) asked for: its
     * id and its bitmap.
     */
    public static class ImageCacheEntry {
        private final long mImageId;
        private final Bitmap mData;

        public ImageCacheEntry(long imageId, Bitmap data) {
            mImageId = imageId;
            mData = data;
        }

        public long getId() {
            return mImageId;
        }

        public Bitmap getData() {
            return mData;
        }
    }

    /**
     * The Glide target that holds each bitmap handed out by getImage, until it is done displaying.
     */
    private static final WeakHashMap<Bitmap, Target<Bitmap>> displayedBitmaps = new WeakHashMap<>();

    /**
     * Earlier targets that hold the same bitmap as the one in displayedBitmaps, guarded by displayedBitmaps.
     */
    private static final WeakHashMap<Bitmap, List<Target<Bitmap>>> earlierTargets = new WeakHashMap<>();

    /**
     * Loads an image of one of the older named caches through Glide: the art caches
     * (collection_art, ephemeral_art) take art ids, bcweekly_art radio images, band_photos band
     * images and the other photo caches (fan_photos, fan_fullsize_photos) fan images. A null size
     * loads the full image; priorities are WorkQueue's. Call on the main thread.
     */
    public static Promise<ImageCacheEntry> getImage(String cacheName, final long imageId, Point size, int priority) {
        final Promise<ImageCacheEntry> result = new Promise<>();
        // bcweekly_art is tested first because it also ends in "_art": "bcweekly_art" becomes a
        // radio Image, "collection_art" an Artwork, "band_photos" a band Image, and any other
        // name, such as "fan_photos", a fan Image.
        Object model = "bcweekly_art".equals(cacheName) ? new Image(imageId, Image.TYPE_RADIO)
                : cacheName.endsWith("_art") ? new Artwork(imageId)
                : cacheName.startsWith("band") ? new Image(imageId, Image.TYPE_BAND_BIO) : new Image(imageId, Image.TYPE_FAN_BIO);
        // A null size asks Glide for the original dimensions.
        int width = size != null ? size.x : Target.SIZE_ORIGINAL;
        int height = size != null ? size.y : Target.SIZE_ORIGINAL;
        Glide.with(TellaTo.getInstance()).load(model).asBitmap()
                .priority(priority <= WorkQueue.HIGH_PRIORITY ? Priority.IMMEDIATE
                        : priority <= WorkQueue.FOREGROUND_PRIORITY ? Priority.HIGH : Priority.LOW)
                .into(new SimpleTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Glide can hand the same cached bitmap to several targets. The newest
                        // target takes the slot and earlier ones are stacked: if A then B get
                        // bitmap X, X maps to B with [A] behind it.
                        synchronized (displayedBitmaps) {
                            Target<Bitmap> previous = displayedBitmaps.put(resource, this);
                            if (previous != null && previous != this) {
                                List<Target<Bitmap>> earlier = earlierTargets.get(resource);
                                if (earlier == null) {
                                    earlier = new ArrayList<>();
                                    earlierTargets.put(resource, earlier);
                                }
                                earlier.add(previous);
                            }
                        }
                        // Resolved outside the lock, so promise callbacks never run while holding
                        // displayedBitmaps.
                        result.resolve(new ImageCacheEntry(imageId, resource));
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        result.fail("Failed to load image " + imageId, e);
                    }
                });
        return result;
    }

    /**
     * Hands a bitmap that getImage gave back to Glide once no view displays it.
     */
    public static void doneDisplayingBitmap(Bitmap bitmap) {
        Target<Bitmap> target;
        // A bitmap that getImage did not hand out finds no target and nothing is cleared.
        synchronized (displayedBitmaps) {
            target = displayedBitmaps.remove(bitmap);
            List<Target<Bitmap>> earlier = earlierTargets.get(bitmap);
            if (earlier != null && !earlier.isEmpty()) {
                // Promotes the most recently stacked target; for X with B shown and [A] stacked,
                // the first call clears B and moves A in, and a second call clears A.
                displayedBitmaps.put(bitmap, earlier.remove(earlier.size() - 1));
                if (earlier.isEmpty()) {
                    earlierTargets.remove(bitmap);
                }
            }
        }
        if (target != null) {
            // Called outside the lock; it releases the target's hold, so Glide may reuse the
            // bitmap, and the caller must stop drawing it.
            Glide.clear(target);
        }
    }
}
