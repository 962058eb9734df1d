package com.mivevex.android.network;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.LruCacheResizer;
import com.mivevex.android.util.OrderedQueue;
import com.mivevex.android.util.Utils;
import com.mivevex.common.eventing.WeakObservable;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileHttpResponseHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

////////////////////////////////////////////////////////////////////////////////////////
/**
 *
 *   Class for downloading/caching/displaying talrevia (album/track/artist
 *   etc.) art.
 */
public class TalreviaArtCache {

    public static final boolean DEBUG_ART = false;
    public static final Boolean DEBUG_THUMBNAILS = false;

    ////////////////////////////// STATIC CONSTANTS //////////////////////////////

    // format constants
    public static int BASE_FORMAT = 0;
    public static int TALREVIA_FORMAT = 5;
    public static int BIO_FORMAT = 20;
    public static int FAN_FORMAT = 4;

    protected static int FOREGROUND_PRIORITY = 1;
    protected static int BACKGROUND_PRIORITY = 2;

    // max number of thumbnails being made at once
    private static final int CONCURRENT_THUMBNAILS = 4;

    ///////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////   NON-STATIC members   ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////

    // CONSTANTS

    public final int CONCURRENT_DOWNLOADS = 2;

    // the context used for preferences, system services and HTTP requests
    private final Context context;

    // HTTP download stuff
    private final AsyncHttpClient httpClient = new AsyncHttpClient();

    private final NetworkState networkState;

    // prioritized art download queue and associated state
    private int currentDownloadCount = 0;

    private final ArtRequestQueue uncachedArtIDs = new ArtRequestQueue(15);

    public final WeakObservable observable = new WeakObservable();

    // disk cache info
    private final SharedPreferences prefs;
    private final File cacheDirectory;

    // worker task thread management
    private int currentThumbnailRequestCount = 0;
    private ArtRequestQueue thumbQueue = new ArtRequestQueue(15);

    // constants for thumb caching
    protected final int COLLECITON_THUMB_SAMPLE_SIZE = 4;
    protected final int FAN_THUMB_SAMPLE_SIZE = 2;

    protected final int THUMB_CACHE_LOW_MB = 8;  // size the thumb cache is reduced to under memory pressure
    protected final int THUMB_CACHE_MAX_MB = 32;  // max we'll ever use
    protected final int THUMB_CACHE_FALLBACK_MB = 12;  // if we *can't* locate ActivityManager, use this

    protected final LruCache<String, Bitmap> thumbCache;


    //////////////////////////////////
    /////////// API METHODS //////////
    //////////////////////////////////

    /**
     * @param networkState The NetworkState instance to use
     * @param artDirectory The directory to use for caching images to disk.
     */
    public TalreviaArtCache(NetworkState networkState, File artDirectory, Context context) {
        this.networkState = networkState;
        cacheDirectory = artDirectory;
        this.context = context;
        this.prefs = context.getSharedPreferences("bandcamp_art_cache", Context.MODE_PRIVATE);

        registerComponent();

        int maxMBs = THUMB_CACHE_FALLBACK_MB;  // fall back to something sane if we can't get anything better
        try {
            // a quarter of the app's memory class, capped at THUMB_CACHE_MAX_MB
            Object svc = context.getSystemService(Context.ACTIVITY_SERVICE);
            if (svc instanceof ActivityManager) {
                ActivityManager am = (ActivityManager)svc;
                // The budget is a quarter of the memory class, capped. For example, 64 MB gives 16
                // MB and 192 MB gives 48 MB, which is capped to 32. The cache size is counted in
                // bytes, matching sizeOf, so 16 MB becomes 16777216.
                maxMBs = (Math.min(THUMB_CACHE_MAX_MB, (am.getMemoryClass() / 4)));
                if (BCLog.on()) BCLog.i("TalreviaArtCache setting thumb cache MBs to " + maxMBs);
            }
        } catch (RuntimeException rte) {
            BCLog.w("TalreviaArtCache RuntimeException talking to ActivityManager, using fallback");
        }

        // sizeOf returns byte counts, so the LRU evicts by total bitmap bytes, not by entry count.
        thumbCache = new LruCache<String, Bitmap>(maxMBs * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }


    /**
     * @return location of the cache directory for this cache
     */
    public File cacheDirectory() {
        return cacheDirectory;
    }


    /**
     * Downloads the specified art id if it is not already cached.
     *
     * @param artID
     * @param format
     * @return True if a download was actually started, false otherwise.
     */
    public boolean maybeDownloadArt(long artID, int format) {
        boolean started = false;
        // An artID of -1 means there is no art. Nothing is queued for it and the method returns
        // false.
        if ((artID != -1L) && (! fileExists(artID, format))) {
            innerDownloadArt(artID, format);
            started = true;
        }
        return started;
    }


    public boolean maybePrefetchArt(long artID, int format) {
        boolean started = false;
        if ((artID != -1L) && (! fileExists(artID, format))) {
            innerPrefetchArt(artID, format);
            started = true;
        }
        return started;
    }


    public boolean fileExists(long artID, int format) {
        File artFile = cacheFile(artID, format);
        return artFile.exists();
    }


    /**
     * Returns the disk-cache location of the specified art ID.
     *
     * @param artID
     * @param format
     * @return the cache file, which may not exist yet.
     */
    public File cacheFile(long artID, int format) {
        // Only TALREVIA_FORMAT gets its own "a" prefix. Every other format for one ID shares a
        // single file; for example, artID 42 with format 20 or 4 is "i42.jpg".
        String prefix = (format == TALREVIA_FORMAT) ? "a" : "i";
        return new File(cacheDirectory, prefix + artID + ".jpg");
    }


    /**
     * @param artID
     * @param format
     * @return The contents of the cache file, as a Bitmap. Null if the file doesn't already exist,
     *          in which case we attempt to download the file.
     */
    public Bitmap loadCacheFile(long artID, int format) {
        Bitmap bitmap = null;

        if (artID != -1L) {
            File artFile = cacheFile(artID, format);
            if (artFile.exists()) {
                try {
                    bitmap = BitmapFactory.decodeFile(artFile.getAbsolutePath());
                } catch (OutOfMemoryError ome) {
                    if (BCLog.on()) BCLog.w("ArtCache: Ran out of memory loading image file " + artFile.getAbsolutePath());
                }
            }
            else {
                // A missing file queues a foreground download and returns null. The caller learns
                // of the result from a CacheEvent.
                innerDownloadArt(artID, format);
            }
        }
        return bitmap;
    }


    public void clear() {
        if (BCLog.on()) BCLog.i("Clearing talrevia art cache");
        // Downloads are stopped before files are deleted, so queued requests are not started
        // afterwards and do not write new files into the emptied directory.
        stopDownloads();

        clearThumbCache();
        for (File file : cacheDirectory.listFiles()) {
            if (!file.delete()) {
                if (BCLog.on()) BCLog.w("ArtCache: Failed to delete art cache file " + file);
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    /////// We're used in lower-mem scenarios, try to protect the system from blowing up /////
    //////////////////////////////////////////////////////////////////////////////////////////

    protected void registerComponent() {
        try {
            context.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    if (BCLog.on()) BCLog.w("TalreviaArtCache.onTrimMemory level " + level);
                    // Running levels up to TRIM_MEMORY_UI_HIDDEN only shrink the cache to
                    // THUMB_CACHE_LOW_MB. The higher background levels drop every thumbnail.
                    if( level <= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ) {
                        reduceThumbCache();
                    } else {
                        clearThumbCache();
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {

                }
                @Override
                public void onLowMemory() {
                }
            });
        } catch (VerifyError ve) {
            BCLog.w("TalreviaArtCache: couldn't create ComponentCallbacks2, trying ComponentCallbacks");

            try {
                context.registerComponentCallbacks(new ComponentCallbacks() {
                    @Override
                    public void onConfigurationChanged(Configuration newConfig) {

                    }
                    @Override
                    public void onLowMemory() {
                        if (BCLog.on()) BCLog.w("TalreviaArtCache.onLowMemory");
                        clearThumbCache();
                    }
                });
            } catch (VerifyError ve2) {
                BCLog.w("TalreviaArtCache: couldn't create ComponentCallbacks, oh well");
            }
        }
    }

    /** Attempts to just reduce the size of the thumbnail cache
     *
     */
    @SuppressLint("NewApi")
    public void reduceThumbCache() {
        // Below API 17, or if the resizer fails verification, the whole cache is cleared instead
        // of shrunk.
        if (Utils.apiAtLeast(17)) {
            try {
                new LruCacheResizer(thumbCache, THUMB_CACHE_LOW_MB * 1024 * 1024); // seems silly but the creation reduces the size of the cache
                if (BCLog.on()) BCLog.w("TalreviaArtCache reducing thumb cache");
            } catch (VerifyError ve) {
                if (BCLog.on()) BCLog.w("TalreviaArtCache VerifyError attempting thumb cache reduction");
                clearThumbCache(); // oh well
            }
        } else  {
            clearThumbCache();
        }
    }

    public void clearThumbCache() {
        thumbCache.evictAll();
        if (BCLog.on()) BCLog.w("TalreviaArtCache clearing thumb cache");

    }

    public void stopDownloads() {
        uncachedArtIDs.clear();
        httpClient.cancelRequests(context, true);
    }



    // ////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////  Image URL management  /////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////

    public String imageSiteroot() {
        return prefs.getString("image_siteroot", "http://f0.artcdn.example");
    }

    public void setImageSiteroot(String siteroot) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("image_siteroot", siteroot);
        // commit writes synchronously, so the new siteroot is stored before the next srcURL call.
        editor.commit();
    }

    public String srcURL(long artID, int format) {
        // %010d zero-pads the ID to ten digits. For example, artID 42 with format 5 gives
        // "<siteroot>/img/a0000000042_5.jpg".
        String src = format == TALREVIA_FORMAT
                ? String.format("%s/img/a%010d_%d.jpg", imageSiteroot(), artID, format)
                : String.format("%s/img/%010d_%d.jpg", imageSiteroot(), artID, format);
        return src;
    }


    private synchronized void innerDownloadArt(long artID, int format) {
        uncachedArtIDs.offer(new ArtRequest(artID, format), FOREGROUND_PRIORITY);
        startNextDownload();
    }


    private synchronized void innerPrefetchArt(long artID, int format) {
        uncachedArtIDs.offer(new ArtRequest(artID, format), BACKGROUND_PRIORITY);
        startNextDownload();
    }


    /**
     * Starts the next download if ready.
     * Caller must already have a lock on "this".
     */
    private void startNextDownload() {
        if (currentDownloadCount < CONCURRENT_DOWNLOADS) {
            final ArtRequest req = uncachedArtIDs.poll();
            if (req != null) {
                final Long artID = req.artID;
                final Integer format = req.format;
                // The file may have been written since this request was queued. That request is
                // skipped and the next one is polled, still within the CONCURRENT_DOWNLOADS limit.
                if (fileExists(req.artID, req.format)) {
                    startNextDownload();
                }
                else {
                    FileHttpResponseHandler handler = new FileHttpResponseHandler(cacheFile(artID, format)) {

                        @Override
                        public void onFinish() {
                            synchronized (TalreviaArtCache.this) {
                                currentDownloadCount--;
                                uncachedArtIDs.finished(req);
                                startNextDownload();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            uncachedArtIDs.finished(req);
                            // Observers hear about the download only after the handler has written
                            // the file, so a listener can call loadCacheFile or getThumbnail
                            // straight away.
                            observable.notifyObservers(new CacheEvent(artID, format, null));
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            uncachedArtIDs.finished(req);
                            observable.notifyObservers(new CacheEvent(artID, format, error));
                        }
                    };

                    String url = srcURL(artID, req.format);
                    // The count goes up before the request is issued and down only in onFinish,
                    // which is what lets the next queued request start.
                    currentDownloadCount++;
                    httpClient.get(context, url, handler);
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// Thumbnail management /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    public Bitmap getCollectionThumb(long artID, boolean rightNow) {
        return getCollectionThumb(artID, TALREVIA_FORMAT, rightNow);
    }

    public Bitmap getCollectionThumb(long artID, int format, boolean rightNow) {
        Bitmap bmap = getThumbnail(artID, COLLECITON_THUMB_SAMPLE_SIZE, rightNow);
        // A null thumb usually means the full-size file is not on disk yet, so it is requested for
        // a later call.
        if(bmap == null) {
            maybeDownloadArt(artID, format);
        }
        return bmap;
    }

    /**
     *  Get a thumbnail for the talrevia art, if it exists. If it does not exist, it will be
     *  made.
     *
     *  If rightNow is true make the thumb now.
     *  If rightNow is false, the request goes on the thumbQueue and the
     *  thumb is made by a background task; a ThumbEvent is sent to
     *  observers when the thumbnail has been created.
     *
     *  null returned on failures or when the thumb is not yet made
     */
    public Bitmap getThumbnail(long artID, int scaling, boolean rightNow) {
        String key = thumbKey(artID, scaling);
        Bitmap bmap = thumbCache.get(key);
        // A recycled bitmap cannot be drawn, so it is evicted and treated as a miss.
        if (bmap != null && bmap.isRecycled()) {
            thumbCache.remove(key);
            bmap = null;
        }
        if (bmap == null) {
            if(rightNow) {
                // A rightNow request decodes on the calling thread.
                bmap = makeThumb(artID, scaling);
                if(bmap != null) {
                    thumbCache.put(thumbKey(artID, scaling), bmap);
                }
            } else {
                // add to the queue, if its not there -- we will request it async
                thumbQueue.offer(new ArtRequest(artID, scaling));
                startNextThumbnail();
            }
        }
        return bmap;
    }


    protected String thumbKey(long artID, int scale) {
        return artID + "_" + scale;
    }


    /**
     * makes a thumbnail from the cached talrevia art file, returns null if there's a problem
     * Should not be called directly, instead use getThumbnail.
     */
    protected Bitmap makeThumb(long artID, int scale) {
        Bitmap bitmap = null;
        final File srcFile = cacheFile(artID, TALREVIA_FORMAT);
        if (!srcFile.exists()) {
            if (DEBUG_THUMBNAILS) BCLog.d("makeThumb: file doesnt exist: " + thumbKey(artID, TALREVIA_FORMAT));
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Each dimension is divided by scale. For example, a 1200x1200 file at
            // COLLECITON_THUMB_SAMPLE_SIZE 4 becomes 300x300, about 1/16 of the bytes.
            opts.inSampleSize = scale;

            try {
                bitmap = BitmapFactory.decodeFile(srcFile.toString(), opts);
            } catch (OutOfMemoryError ome) {
                if (DEBUG_THUMBNAILS) BCLog.d("makeThumb: out of memory: " + thumbKey(artID, TALREVIA_FORMAT));
            }
        }

        return bitmap;
    }

    private void startNextThumbnail() {
        if (currentThumbnailRequestCount < CONCURRENT_THUMBNAILS) {
            ArtRequest req = thumbQueue.poll();
            if(req == null) {
                if(DEBUG_THUMBNAILS) if (BCLog.on()) BCLog.d("All thumbs made");
            } else {
                currentThumbnailRequestCount++;
                // THREAD_POOL_EXECUTOR lets up to CONCURRENT_THUMBNAILS decodes run in parallel
                // instead of one after another.
                new ThumbMakerTask( req ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    /**
     * Sent to observers when a thumbnail has been made.
     */
    public static class ThumbEvent {
        public final long artID;
        public final Bitmap bitmap;
        public final Throwable error;
        private ThumbEvent(long artID, Bitmap bitmap, Throwable error) {
            this.artID = artID;
            this.bitmap = bitmap;
            this.error = error;
        }
    }


    public static class CacheEvent {
        public final long artID;
        public final int format;
        public final Throwable error;
        private CacheEvent(long artID, int format, Throwable error) {
            this.artID = artID;
            this.format = format;
            this.error = error;
        }
    }


    protected class ArtRequestQueue extends OrderedQueue<ArtRequest> {

        Map<ArtRequest, Integer> openRequests = null;

        public ArtRequestQueue(int max) {
            super( max);
            openRequests =  new HashMap<>(50);
        }

        @Override
        public synchronized boolean offer(ArtRequest req) {
            // A request offered without a priority is treated as background.
            return this.offer(req, BACKGROUND_PRIORITY);
        }

        @Override
        public synchronized boolean offer(ArtRequest req, int priority) {
            // The stored priority is always overwritten. A request is queued again only when it is
            // new, or when it is repeated with a smaller number (more urgent, FOREGROUND_PRIORITY
            // 1 beats BACKGROUND_PRIORITY 2). A same-priority or less urgent repeat returns false
            // and adds nothing.
            Integer currentPriority = openRequests.put(req, priority);
            if(currentPriority == null || priority < currentPriority) {
                return super.offer(req, priority);
            }
            return false;
        }

        @Override
        public synchronized ArtRequest poll() {
            return super.poll();
        }

        public synchronized void finished(ArtRequest req) {
            // This entry is removed once the request is done, so a later offer for the same artID
            // and format counts as new again. Calling it twice, as onSuccess and onFinish do, is
            // harmless.
            openRequests.remove(req);
        }


        @Override
        public synchronized void clear() {
            // A new map replaces the old one, so every request cleared here can be offered again
            // later.
            openRequests = new HashMap<ArtRequest, Integer>(20);
            super.clear();
        }
    }


    public static class ArtRequest {
        public final long artID;
        public final int format;
        public final boolean isArt;

        public ArtRequest(long artID, int format) {
            this.artID = artID;
            this.format = format;
            this.isArt = true;
        }
        public ArtRequest(long artID, boolean isArt, int format) {
            this.artID = artID;
            this.isArt = isArt;
            this.format = format;
        }


        @Override
        public int hashCode() {
            // copied from Long
            return ((int) (artID ^ (artID >>> 32)) + 1302) * 31 + format;
        }

        /**
         * Equality uses only artID and format, and isArt is ignored. Two requests that differ only
         * in isArt are the same key in openRequests.
         */
        @Override
        public boolean equals(Object other) {
            if(other instanceof ArtRequest) {
                ArtRequest req = (ArtRequest)other;

                return (artID == req.artID) && (format == req.format);
            }
            return false;
        }

        public String toString() {
            return "ArtRequest: id " + artID + " format " + format;
        }
    }





    public class ThumbMakerTask extends AsyncTask<Void, Void, Bitmap> {

        ArtRequest req = null;

        public ThumbMakerTask ( ArtRequest req ) {
            this.req = req;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return makeThumb(req.artID, req.format);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                if (DEBUG_THUMBNAILS) BCLog.d("ThumbMakerTask notifying observers for " + req.artID);

                TalreviaArtCache.this.thumbCache.put(thumbKey(req.artID, req.format), bitmap);
                // A ThumbEvent is sent only for a non-null bitmap. Failed decodes notify no one.
                observable.notifyObservers(new ThumbEvent(req.artID, bitmap, null));
            } else if (DEBUG_THUMBNAILS) {
                BCLog.d("ThumbMakerTask: null thumbnail generated? " + thumbKey(req.artID, req.format));
            }
            thumbQueue.finished(req); // no dups please
            currentThumbnailRequestCount--;
            startNextThumbnail();
        }

        /**
         * A cancelled task must also release its slot and its openRequests entry, or the thumbnail
         * queue would stall.
         */
        @Override
        protected void onCancelled(Bitmap bitmap) {
            thumbQueue.finished(req); // no dups please
            currentThumbnailRequestCount--;
            startNextThumbnail();
        }
    }
}
