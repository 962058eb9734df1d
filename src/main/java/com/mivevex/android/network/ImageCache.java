/*
 * Fetches images by numeric id and hands them back through Promises, looking first in memory, then
 * in DiskLruCache-backed disk caches, and finally downloading over HTTP straight into the disk
 * cache. initImageCacheEssentials builds the shared static state once: one get queue and one
 * download queue, a common thumbnail cache, and long-term and ephemeral disk caches for originals.
 * Each named instance comes from init, and the queue handlers find it again by name in
 * sImageCaches. A request goes to memory, then to a get job that reads disk or scales a thumbnail
 * from the disk original, then to download jobs that write the disk entry and are followed by
 * another get. Full-size cover-art bitmaps and 8K read buffers are pooled for reuse, and init must
 * run for a name before anything is requested from it.
 */
package com.mivevex.android.network;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import androidx.collection.LruCache;
import android.util.DisplayMetrics;

import com.mivevex.android.Constants;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Promise.DoneListener;
import com.mivevex.android.util.Promise.ErrorListener;
import com.mivevex.android.util.Utils;
import com.mivevex.android.util.WorkQueue;
import com.mivevex.android.util.WorkQueue.Job;
import com.crashlytics.android.Crashlytics;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageCache {

	public static final boolean DECODE_DEBUG = false;
	public static final boolean GET_DEBUG = false;
	public static final boolean DOWNLOAD_DEBUG = false;
	public static final boolean TIMING_DEBUG = false;	// verbose debugging: benchmarks component times
	public static final boolean DISKHIT_DEBUG = false;	// verbose debugging: say exactly what in disk cache at first try
	public static final boolean MEMORY_DEBUG = false;	// verbose debugging: report statistics of cache usage of each op
	public static final boolean PRECACHE_DEBUG = false;
	public static final boolean STATS_DEBUG = false;	// verbose debugging: report various statistics
	public static final boolean DETAILED_STATUS = false;

	/**
	 * Payload of every get and download job. mSize null selects the original; otherwise it selects
	 * a thumbnail scaled to exactly that size. mKey is the cache key the handlers read and write.
	 * mImageFormat is the instance's format for gets and the format to fetch for downloads. The
	 * get-queue handler finds the owning ImageCache through mCacheName.
	 */
	public static class ImageCacheRequest {
		private String mCacheName;
		private String mKey;
		private final long mImageId;
		private final int mImageFormat;
		private final Point mSize;
		private final int mPriority;
		private final boolean mHiRes;
		private final boolean mLocalOnly;

		public ImageCacheRequest(String cacheName, String key, long imageId, int imageFormat,
				Point size, int priority, boolean wantHiRes, boolean localOnly) {
			mCacheName = cacheName;
			mKey = key;
			mImageId = imageId;
			mImageFormat = imageFormat;
			mSize = size;
			mPriority = priority;
			mHiRes = wantHiRes;
			mLocalOnly = localOnly;
		}
	}

	/**
	 * Item for precacheOriginals, which reads only imageId; the high-res choice comes from that
	 * method's own argument. The one-argument constructor sets wantHighRes to false.
	 */
	public static class PrecacheRequest {
		public final long imageId;
		public final boolean wantHighRes;

		public PrecacheRequest(long id) {
			this(id, false);
		}

		public PrecacheRequest(long id, boolean wantHighRes) {
			this.imageId = id;
			this.wantHighRes = wantHighRes;
		}
	}

	/**
	 * Thumbnail precache item. The int constructors make a square size, so 100 becomes Point(100,
	 * 100); precacheThumbs reads imageId and thumbSize.
	 */
	public static class ThumbPrecacheRequest extends PrecacheRequest {
		private final Point thumbSize;

		public ThumbPrecacheRequest(long id, int thumbSize) {
			this(id, new Point(thumbSize, thumbSize), false);
		}

		public ThumbPrecacheRequest(long id, Point thumbSize) {
			this(id, thumbSize, false);
		}
		public ThumbPrecacheRequest(long id, int thumbSize, boolean wantHighRes) {
			this(id, new Point(thumbSize, thumbSize), wantHighRes);
		}

		public ThumbPrecacheRequest(long id, Point thumbSize, boolean wantHighRes) {
			super(id, wantHighRes);
			this.thumbSize = thumbSize;
		}
	}

	/**
	 * Cache record holding the key it is stored under, the image id, the format code it was
	 * fetched in, and raw bytes. Callers compare the format with an instance's mImageFormat to
	 * decide whether a better version is still needed.
	 */
	public static class RawImageCacheEntry {
		private String mKey;
		private final long mImageId;
		private final int mImageFormat;
		private final byte[] mImageData;

		public RawImageCacheEntry(String key, long imageId, int imageFormat, byte[] imageData) {
			mKey = key;
			mImageId = imageId;
			mImageFormat = imageFormat;
			mImageData = imageData;
		}

		public String getKey() {
			return mKey;
		}

		public long getId() {
			return mImageId;
		}

		public int getImageFormat() {
			return mImageFormat;
		}

		public void setKey(String key) {
			mKey = key;
		}

		public byte[] getRawData() {
			return mImageData;
		}
	}

	/**
	 * Decoded form of a record: the raw bytes are always null and a Bitmap is held instead. That
	 * Bitmap may itself be null, as in the placeholders getImageInnerLight builds to report what
	 * was cached without keeping pixels.
	 */
	public static class ImageCacheEntry extends RawImageCacheEntry {
		private final Bitmap mData;

		public ImageCacheEntry(String key, long imageId, int imageFormat, Bitmap imageData) {
			super(key, imageId, imageFormat, null);
			mData = imageData;
		}

		public Bitmap getData() {
			return mData;
		}
	}

	public final static long MB = 1024 * 1024;	// units of mega-byte, self-documenting
	/**
	 * Compared with Runtime.maxMemory() to pick the bigger thumb memory share, more get-queue
	 * workers and a larger cover-art pool; a 96 MB heap is above 80 MB and gets the big values.
	 */
	public static final long BIG_RAM_THRESHOLD = 80 * MB;	// devices with a larger heap get more in-memory caching

	public static final long THUMB_DISK_BYTE_LIMIT = 20 * MB;
	public static final int THUMB_JPEG_QUALITY = 80;
	/**
	 * Used both when a new thumb is made and when getFromDisk decides whether a decoded entry also
	 * goes into memory. Both sides must be at most 300, so 300x200 qualifies and 301x100 does not.
	 */
	public static final int THUMB_MEMORY_SIZE_LIMIT = 300;	// maximum size (in pixels) to keep thumbnails in memory
	/**
	 * Only the thumbnail disk cache switches formats: a thumb with either side above 240 is
	 * written as JPEG at THUMB_JPEG_QUALITY, otherwise as lossless PNG. So 300x300 is stored as
	 * JPEG and 200x200 as PNG.
	 */
	public static final int THUMB_PNG_DIM_LIMIT = 240;	// maximum size (in pixels) to keep thumbnails as PNG; encode as JPEG if larger

	/**
	 * Byte limits passed to DiskLruCache.open. An instance's originals go to the long-term or the
	 * ephemeral cache according to init's useLongTermCache.
	 */
	public static final long LONGTERM_DISK_BYTE_LIMIT = 100 * MB;
	public static final long EPHEMERAL_DISK_BYTE_LIMIT = 50 * MB;

	/**
	 * Percentages of max heap given to memory caches. A 200 MB heap gives 200 * 15 / 100 = 30 MB
	 * for originals; the thumb cache gets 15 or 25 percent depending on BIG_RAM_THRESHOLD.
	 */
	public static final double ORIGINAL_MEMORY_PERCENTAGE = 15;
	public static final double THUMB_MEMORY_PERCENTAGE_SMALL = 15;
	public static final double THUMB_MEMORY_PERCENTAGE_BIG = 25;

	/**
	 * Download-queue worker counts, set at setup from the current network and changed again by the
	 * network observer.
	 */
	public static final int CONCURRENT_DOWNLOADS_CELL = 1;
	public static final int CONCURRENT_DOWNLOADS_WIFI = 2;

	/**
	 * Get-queue worker counts, chosen once at setup by heap size.
	 */
	public static final int GET_JOBS_COUNT_SMALL = 3;
	public static final int GET_JOBS_COUNT_BIG = 4;
	public static final int MAX_CONCURRENT_DOWNLOADS = 3;

	/**
	 * Cap for the reusable full-size cover-art bitmap pool. returnTempCoverArt adds while the pool
	 * holds at most this many, so a limit of 5 lets the pool reach 6.
	 */
	public static final int TEMP_COVER_ARTS_COUNT_SMALL = 5;
	public static final int TEMP_COVER_ARTS_COUNT_BIG = 8;

	// sync notes: writing to this set needs to be synchronized. synchronize on the set.
	private static final Set<byte[]> s8KBuffers = new HashSet<byte[]>();    // reusable 8K buffers for reading file data

	///////////////////////////////////////////////////////////////////////////////

	// statistics reporting period
	public static final int STATS_PERIOD = 10;

	// debugging: force lower-resolution art
	public static boolean USE_LOW_Q_ART = false;

	///////////////////////////////////////////////////////////////////////////////

	public static final int FORMAT_NONE = -1;
	/**
	 * Format codes go into download URLs as the number after the underscore and are stored with
	 * every disk entry. They are compared there to tell a low-res copy from the wanted one.
	 */
	public static final int FORMAT_ORIGINAL = 0;
	public static final int FORMAT_350 = 2;
	public static final int FORMAT_100 = 3;
	public static final int FORMAT_210 = 9;
	public static final int FORMAT_700 = 16;	// cover art on 2x and denser displays
	public static final int FORMAT_180_FIT = 21;	// low-res fan photos and art
	public static final int FORMAT_1024_FIT = 20;	// fan photos
	public static final int FORMAT_700_FIT = 25;	// fan photos
	public static final int FORMAT_300_FIT = 23;	// fan photos and art non-retina
	public static final int FORMAT_FAN_BIO = 41;

	/**
	 * Cache names key sImageCaches, start every cache key and form the first field of download
	 * task keys. The download handler splits task keys on '|', so a name must not contain that
	 * character.
	 */
	public static final String CACHE_NAME_COLLECTION_ART = "collection_art";
	public static final String CACHE_NAME_FAN_PHOTOS = "fan_photos";
	public static final String CACHE_NAME_FULLSIZE_BIO_PHOTOS = "fan_fullsize_photos";
	public static final String CACHE_NAME_BAND_PHOTOS = "band_photos";
	public static final String CACHE_NAME_EPHEMERAL_ART = "ephemeral_art";
	public static final String CACHE_NAME_BCWEEKLY_ART = "bcweekly_art";

	/**
	 * Replaced during setup by any value saved under image_siteroot, and later by setBaseImageURL.
	 */
	private static String sBaseImageURL = "http://f0.images.example";
	
	/**
	 * Set by initImageCacheEssentials. setBaseImageURL reads preferences through it, so setup must
	 * have started before that method is called.
	 */
	private static PlayerApplication sApp;
	private final PlayerApplication mApp;

	private final String mName;

	/**
	 * Chooses the "a" prefix used in both cache keys and download URLs.
	 */
	private final boolean mIsArt;

	/**
	 * Shared by every instance; the static queues' handlers route each job back to the owning
	 * instance by name.
	 */
	private final WorkQueue<ImageCacheEntry> mGetQueue;
	private final WorkQueue<ImageCacheEntry> mDownloadQueue;
	/**
	 * mThumbCache is the one static thumb cache shared by all instances, which is why thumb keys
	 * carry the instance name. mOriginalCache belongs to this instance and has no memory layer.
	 */
	private final MRUParallelCache mThumbCache;
	private final MRUParallelCache mOriginalCache;

	private final int mImageFormat;
	/**
	 * Cheaper format downloaded first when nothing is cached yet; null when getLowResFormat has no
	 * step below mImageFormat.
	 */
	private final Integer mLowResFormat;

	/**
	 * Sized from ORIGINAL_MEMORY_PERCENTAGE at setup; trimMemoryCaches and clearAll shrink or
	 * empty it.
	 */
	private static MRUMemoryCache sOriginalMemoryCache;

	/**
	 * These three stay null until the background setup task creates them, just before
	 * sCacheSetupPromise resolves.
	 */
	private static MRUParallelCache sThumbCache;
	private static MRUDiskCache sLongTermDiskCache;
	private static MRUDiskCache sEphemeralDiskCache;

	private static WorkQueue<ImageCacheEntry> sGetQueue;	// provide separate work queues for getting and downloading
	private static WorkQueue<ImageCacheEntry> sDownloadQueue;

	/**
	 * Runs the setup AsyncTask through executeOnExecutor.
	 */
	private static Executor sAsyncTaskExecutor;

	/**
	 * Set on the first setup call; every later call returns this same promise.
	 */
	private static Promise<Void> sCacheSetupPromise;	// so we don't try to init the common parts twice

	// bunch of config values for setting up ImageCaches
	private static float sHiResTriggerSize;
	/**
	 * Full-size cover-art format for this display: FORMAT_350 below density 2, else FORMAT_700.
	 * Originals in this format get random queue keys and may be decoded into pooled bitmaps.
	 */
	private static int sCoverArtFullSizeFormat;
	/**
	 * Edge length in pixels of pooled cover-art bitmaps; returnTempCoverArt accepts a bitmap only
	 * when its width or height equals this value.
	 */
	private static int sCoverArtFullSizeDimension;
	private static int sReusableCoverArtLimit;

	/**
	 * Maps each name to its instance promise. The entry is added before setup completes, so repeat
	 * init calls and the queue handlers all wait on the same promise.
	 */
	private static HashMap<String, Promise<ImageCache>> sImageCaches = new HashMap<String, Promise<ImageCache>>();

	/**
	 * Logging gate checked before any log string is built.
	 */
	public static boolean on() {
		return BCLog.on();
	}

	public static void log(Object... args) {
		StringBuilder logMessage = new StringBuilder(args.length);
		for (Object arg : args) {
			logMessage.append(arg);
		}
		BCLog.d(logMessage.toString());
	}

	/**
	 * Appends the elapsed time; with startTime 1000 and a current time of 1250, the message ends
	 * in "250ms".
	 */
	public static void logTime(long startTime, Object... args) {
		StringBuilder logMessage = new StringBuilder(args.length);
		for (Object arg : args) {
			logMessage.append(arg);
		}
		logMessage.append(System.currentTimeMillis() - startTime);
		logMessage.append("ms");
		BCLog.d(logMessage.toString());
	}

	/**
	 * Logs with a stack trace only on the main thread. Looper.myLooper() is null on threads
	 * without a looper, so worker threads never match.
	 */
	public static void threadWarning(String... args) {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			StringBuilder warningMessage = new StringBuilder(args.length);
			for (String arg : args) {
				warningMessage.append(arg);
			}
			BCLog.d(warningMessage.toString(), new Exception());
		}
	}

	/**
	 * Used memory is total heap minus free heap. A RuntimeException while building the report
	 * yields a fixed error string instead.
	 */
	public static String infoString() {
		String resultString = null;
		try {
			StringBuilder result = new StringBuilder(40);

			result.append("* App Memory Status: ");
			result.append(Utils.formatSize(Runtime.getRuntime().totalMemory()
					- Runtime.getRuntime().freeMemory()));

			result.append(" Used; ");
			result.append(Utils.formatSize(Runtime.getRuntime().totalMemory()));

			result.append(" Heap; ");
			result.append(Utils.formatSize(Runtime.getRuntime().maxMemory()));

			result.append(" Max\n");

			resultString = result.toString();
		} catch (RuntimeException re) {
			BCLog.d("ImageCache.infoString self-inspection: problem, returning nothing", re);
			resultString = "Error building ImageCache report";
		}
		
		return resultString;
	}

	/**
	 * Called every ten seconds by ImageCacheInspector; prints only when logging is on.
	 */
	public static void inspect() {
		if (on()) BCLog.d(infoString());
	}

	/**
	 * A display density below 2, or USE_LOW_Q_ART, downgrades large formats before anything else
	 * uses them. FORMAT_700 becomes FORMAT_350, and FORMAT_1024_FIT and FORMAT_700_FIT become
	 * FORMAT_300_FIT; other formats are kept. The low-res step is derived from the downgraded
	 * value, so FORMAT_700 on a density-1.5 screen ends with mImageFormat 350 and mLowResFormat
	 * 100.
	 */
	private ImageCache(PlayerApplication app, String name, boolean isArt,
			int imageFormat, WorkQueue<ImageCacheEntry> getQueue,
			WorkQueue<ImageCacheEntry> downloadQueue, MRUParallelCache thumbCache,
			MRUParallelCache originalCache) {
		mApp = app;
		mName = name;
		mIsArt = isArt;

		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		if (USE_LOW_Q_ART || metrics.density < 2) {	// displays less than 2x scale factor: "non-retina"; (mdpi, hdpi): use lower-resolution art
			// switch to FORMAT_350 or FORMAT_300_FIT for related apis
			// FORMAT_ORIGINAL is left as is
			switch (imageFormat) {
			case FORMAT_700:
				imageFormat = FORMAT_350;
				break;
			case FORMAT_1024_FIT:
			case FORMAT_700_FIT:
				imageFormat = FORMAT_300_FIT;
				break;
			}
		}
		mImageFormat = imageFormat;
		mLowResFormat = getLowResFormat(mImageFormat);

		mGetQueue = getQueue;
		mDownloadQueue = downloadQueue;
		mThumbCache = thumbCache;
		mOriginalCache = originalCache;
	}

	/**
	 * Returns the promise for name, creating and registering it on the first call; later calls
	 * ignore their other arguments and get the same promise. The instance is built only after the
	 * shared setup resolves, and the promise rejects with setup's error if setup fails.
	 */
	public static Promise<ImageCache> init(final PlayerApplication app, final String name,
			final boolean isArt, final int imageFormat, final boolean useLongTermCache) {

		Promise<ImageCache> p;

		if (sImageCaches.containsKey(name)) {
			if (on()) BCLog.d("ImageCache." + name + "'s initialization has already begun.");
			p = sImageCaches.get(name);
		} else {
			if (on()) BCLog.d("ImageCache." + name + ".init(isArt: " + isArt + ", imageFormat: " + imageFormat
					+ ", useLongTermCache: " + useLongTermCache + ")");

			final Promise<ImageCache> result = new Promise<ImageCache>();
			sImageCaches.put(name, result);

			initImageCacheEssentials(app).done(new DoneListener<Void>() {
				public void onPromiseDone(Void dummy) {
					// Originals have no memory layer, so getFromMemory on them always returns null
					// and every read decodes from disk.
					MRUParallelCache originalCache = new MRUParallelCache(null, useLongTermCache ? sLongTermDiskCache : sEphemeralDiskCache, name);
					result.resolve(new ImageCache(app, name, isArt, imageFormat, sGetQueue, sDownloadQueue, sThumbCache, originalCache));
				}
			}).error(new ErrorListener() {
				public void onPromiseError(String message, Throwable throwable) {
					result.reject(message, throwable);
				}
			});

			p = result;
		}

		return p;
	}
	
	/**
	 * Null when init was never called for name.
	 */
	public static Promise<ImageCache> getImageCachePromise(String name) {
		return sImageCaches.containsKey(name) ? sImageCaches.get(name) : null;
	}
	
	/**
	 * init must already have run for cacheName, because getImageCachePromise returns null
	 * otherwise. With localOnly, the image is read synchronously from disk inside the instance
	 * promise's done listener, with no queue and no download. Otherwise the full queued path runs
	 * and downloads are allowed.
	 */
	public static Promise<ImageCacheEntry> getImage(String cacheName, final long id, final Point thumbSize, final int priority, final boolean wantHighRes, final boolean localOnly) {
		final Promise<ImageCacheEntry> result = new Promise<ImageCache.ImageCacheEntry>();
		
		getImageCachePromise(cacheName).done(new Promise.DoneListener<ImageCache>() {
			public void onPromiseDone(ImageCache imageCache) {
				if (localOnly) {
					try {
						ImageCacheEntry data = imageCache.getImageNow(id, thumbSize);
						result.resolve(data);
						return;
					} catch (RuntimeException re) {
						result.reject("Failed to fetch local image", re);
						return;
					}
				}
				
				imageCache.getImageInner(id, thumbSize, priority, wantHighRes, false).done(new Promise.DoneListener<ImageCacheEntry>() {
					public void onPromiseDone(ImageCacheEntry data) {
						result.resolve(data);
					}
				}).error(new Promise.ErrorListener() {
					public void onPromiseError(String message, Throwable throwable) {
						result.reject(message, throwable);
					}
				});
			}
		});

		return result;
	}

	/**
	 * These overloads map asap to foreground or background priority. A null size asks for the
	 * original, and an int size makes a square thumb.
	 */
	public Promise<ImageCacheEntry> getImage(long id, boolean asap, boolean wantHighRes) {
		return getImage(id, (Point) null, asap, wantHighRes);
	}

	public Promise<ImageCacheEntry> getImage(long id, int size, boolean asap, boolean wantHighRes) {
		return getImage(id, new Point(size, size), asap, wantHighRes);
	}

	public Promise<ImageCacheEntry> getImage(long id, Point thumbSize, boolean asap, boolean wantHighRes) {
		return getImageInner(id, thumbSize, asap ? WorkQueue.FOREGROUND_PRIORITY : WorkQueue.BACKGROUND_PRIORITY, wantHighRes, false);
	}

	public Promise<ImageCacheEntry> getImage(long id, Point thumbSize, int priority, boolean wantHighRes) {
		return getImageInner(id, thumbSize, priority, wantHighRes, false);
	}
	
	/**
	 * Drops only the originals for these ids, from both memory and disk; thumbs are keyed by size
	 * and stay cached.
	 */
	public void remove(Set<Long> ids) {
		for (long id : ids) {
			mOriginalCache.remove(getOriginalKey(id));
		}
	}

	/**
	 * Defaults to wanting high-res.
	 */
	public Promise<List<ImageCacheEntry>> precacheOriginals(List<PrecacheRequest> originals) {
		return precacheOriginals(originals, true);
	}

	/**
	 * An empty list resolves at once with an empty list. Otherwise each id gets a
	 * background-priority light request and a PromiseList combines them; the wantHighRes argument
	 * applies to every item.
	 */
	public Promise<List<ImageCacheEntry>> precacheOriginals(List<PrecacheRequest> originals, boolean wantHighRes) {
		Promise<List<ImageCacheEntry>> p;

		if (originals.size() == 0) {
			p = new Promise<List<ImageCacheEntry>>();
			p.resolve(new ArrayList<ImageCacheEntry>(0));
		} else {
			ArrayList<Promise<ImageCacheEntry>> requests = new ArrayList<Promise<ImageCacheEntry>>();
			for (PrecacheRequest req : originals) {
				requests.add(getImageInnerLight(req.imageId, (Point) null, WorkQueue.BACKGROUND_PRIORITY, wantHighRes, false));
			}
			p = new Promise.PromiseList<ImageCacheEntry>(requests);
		}
		return p;
	}

	public Promise<ImageCacheEntry> getOriginal(long id, int priority, boolean wantHighRes) {
		return getImageInner(id, (Point) null, priority, wantHighRes, false);
	}

	/**
	 * Defaults to background priority with high-res wanted.
	 */
	public Promise<List<ImageCacheEntry>> precacheThumbs(Collection<ThumbPrecacheRequest> thumbs) {
		return precacheThumbs(thumbs, false, true);
	}

	public Promise<List<ImageCacheEntry>> precacheThumbs(Collection<ThumbPrecacheRequest> thumbs, boolean wantHighRes) {
		return precacheThumbs(thumbs, false, wantHighRes);
	}

	public Promise<List<ImageCacheEntry>> precacheThumbs(Collection<ThumbPrecacheRequest> thumbs, boolean asap, boolean wantHighRes) {
		Promise<List<ImageCacheEntry>> p;

		if (thumbs.size() == 0) {
			p = new Promise<List<ImageCacheEntry>>();
			p.resolve(new ArrayList<ImageCacheEntry>(0));
		} else {
			ArrayList<Promise<ImageCacheEntry>> requests = new ArrayList<Promise<ImageCacheEntry>>();
			for (ThumbPrecacheRequest req : thumbs) {
				requests.add(getImageInnerLight(req.imageId, req.thumbSize,
						asap ? WorkQueue.FOREGROUND_PRIORITY : WorkQueue.BACKGROUND_PRIORITY, wantHighRes, false));
			}
			p = new Promise.PromiseList<ImageCacheEntry>(requests);
		}

		return p;
	}

	public Promise<ImageCacheEntry> getThumb(long id, int thumbSize, boolean asap, boolean wantHighRes) {
		Point thumbSizePoint = new Point(thumbSize, thumbSize);
		return getImageInner(id, thumbSizePoint, asap ? WorkQueue.FOREGROUND_PRIORITY : WorkQueue.BACKGROUND_PRIORITY, wantHighRes, false);
	}

	public Promise<ImageCacheEntry> getThumb(long id, Point thumbSize, boolean asap, boolean wantHighRes) {
		return getImageInner(id, thumbSize, asap ? WorkQueue.FOREGROUND_PRIORITY : WorkQueue.BACKGROUND_PRIORITY, wantHighRes, false);
	}
	
	/**
	 * Precache variant that keeps no bitmaps. For an original already on disk in mImageFormat, it
	 * resolves null without any queue work. Otherwise it runs the full path, resolves a copy of
	 * the entry with a null bitmap, and gives the bitmap to the cover-art pool, which keeps it
	 * only if one side equals sCoverArtFullSizeDimension.
	 */
	protected Promise<ImageCacheEntry> getImageInnerLight(final long id, final Point thumbSize, final int priority, final boolean wantHighRes, final boolean localOnly) {
		final Promise<ImageCacheEntry> result = new Promise<ImageCacheEntry>();
		if (thumbSize == null && mImageFormat == mOriginalCache.getDiskFormat(getOriginalKey(id))) {
			result.resolve(null);
		} else {
			getImageInner(id, thumbSize, priority, wantHighRes, localOnly).done(new DoneListener<ImageCacheEntry>() {
				@Override
				public void onPromiseDone(ImageCacheEntry data) {
					if (data == null) {
						result.resolve(null);
					} else {
						result.resolve(new ImageCacheEntry(data.getKey(), data.getId(), data.getImageFormat(), null));
						returnTempCoverArt(data.getData());
					}
				}
			}).error(new ErrorListener() {
				@Override
				public void onPromiseError(String message, Throwable throwable) {
					result.reject(message, throwable);
				}
			});
		}
		return result;
	}

	/**
	 * Main lookup path, which may resolve result more than once. It checks memory first, then runs
	 * a get-queue job that reads disk or scales a thumb from the original, then runs download
	 * jobs, starting with the low-res format when nothing was found. Each stage resolves with what
	 * it has, plus a flag that is true while a version in mImageFormat is still being sought.
	 */
	protected Promise<ImageCacheEntry> getImageInner(final long id, final Point thumbSize,
			final int priority, final boolean requestHiRes, final boolean localOnly) {

		final long t = System.currentTimeMillis();
		boolean wantHighRes = requestHiRes;

		// Hi-res is dropped when both sides are below sHiResTriggerSize. At density 2 the trigger
		// is 300, so 200x200 drops hi-res and 400x200 keeps it.
		if (wantHighRes && thumbSize != null
				&& thumbSize.x < sHiResTriggerSize
				&& thumbSize.y < sHiResTriggerSize) {
			wantHighRes = false;	// small thumbnails don't need high-res
		}

		final Promise<ImageCacheEntry> result = new Promise<ImageCacheEntry>();

		// An id of -1 resolves null without any lookup.
		if (id == -1) {
			result.resolve(null);
		} else {
			final String logPrefix = "";

			// For name "collection_art", an art instance and id 42, a 100x100 thumb uses key
			// "collection_art-a42-100x100" in the shared thumb cache, while the original uses
			// "collection_art-a42".
			final MRUParallelCache cache = thumbSize != null ? mThumbCache : mOriginalCache;
			final String key = thumbSize != null ? getThumbKey(id, thumbSize) : getOriginalKey(id);
			// The memory lookup runs on the calling thread; for originals it always misses, since
			// that cache has no memory layer.
			ImageCacheEntry entry = cache.getFromMemory(key);

			// A memory hit in mImageFormat, or any hit when hi-res is not wanted, finishes here. A
			// lower-format hit is shown while the queued path continues looking for a better one.
			if (entry != null && entry.getData() != null) {
				wantHighRes = wantHighRes && entry.getImageFormat() != mImageFormat;	// note if we need to get a higher-res version elsewhere
				result.resolve(entry, wantHighRes);

				if (!wantHighRes) {
					return result;
				}
			} else if (entry != null && entry.getData() == null) {
				BCLog.e("ImageCache got null data from memory cache.");
			}

			// One listener rejects result for a failure at any stage.
			final ErrorListener errorListener = new ErrorListener() {
				public void onPromiseError(String message, Throwable throwable) {
					result.reject(message, throwable);
				}
			};

			final boolean finalWantHighRes = wantHighRes;
			get(id, thumbSize, priority, wantHighRes, false, new DoneListener<ImageCacheEntry>() {
				public void onPromiseDone(final ImageCacheEntry data) {
					if (on()) threadWarning("ImageCache.get " + key + " (get done handler) running on the main thread!");

					boolean wantHighRes = finalWantHighRes;

					// Same rule as for a memory hit: a disk or scaled result ends the request
					// unless it is below mImageFormat and hi-res is wanted.
					if (data != null && data.getData() != null) {
						wantHighRes = wantHighRes && data.getImageFormat() != mImageFormat;
						result.resolve(data, wantHighRes);	// current display matches desired, we can return immediately

						if (!wantHighRes) {
							return;
						}
					} else if (data != null && data.getData() == null) {
						BCLog.e("ImageCache got null data from disk cache.");
					}

					// localOnly stops before any download and resolves null, even if an earlier
					// stage already resolved an entry.
					if (localOnly) {
						result.resolve(null);
						return;
					}

					final int format;
					// When nothing was found and hi-res is not wanted, the cheaper format is
					// fetched first; for example, FORMAT_700 starts with FORMAT_210. Otherwise
					// mImageFormat is fetched.
					if (mLowResFormat != null && data == null && !finalWantHighRes) {
						// haven't managed to fetch anything yet, and requester wants low-res: start with the low-res
						format = mLowResFormat;
					} else {
						// either requester wants high-res, or we are doing a high-res version for continuing on
						format = mImageFormat;
					}

					// The download job writes bytes to the original's disk entry and resolves
					// null, so reaching this listener means the image is now on disk.
					download(id, format, priority, finalWantHighRes, new DoneListener<ImageCacheEntry>() {
						public void onPromiseDone(ImageCacheEntry entry) {
							if (on()) threadWarning("ImageCache.get " + key + "(download done handler) running on the main thread!");

							// the disk cache may already have an image cached for this entry; ensure we're using fresh data
							if (thumbSize != null) {
								// A thumb scaled from an older original would otherwise be
								// returned by the next get; removing it forces a rescale from the
								// new download.
								mThumbCache.remove(getThumbKey(id, thumbSize));
							}

							// Requests whose priority is numerically at or above
							// BACKGROUND_PRIORITY end with the download's null result, meaning the
							// data is on disk. Other requests re-read through the get queue with
							// localOnly set, so the result is already decoded and ready to display
							// when it resolves.
							if (priority >= WorkQueue.BACKGROUND_PRIORITY) {
								result.resolve(entry);
							} else {
								// a get queue operation should be in memory by the time it resolves, so it's ready to
								// display immediately.
								get(id, thumbSize, WorkQueue.FOREGROUND_PRIORITY - 1, finalWantHighRes, true,
										new DoneListener<ImageCacheEntry>() {
									public void onPromiseDone(ImageCacheEntry data2) {
										if (on()) threadWarning("ImageCache.get " + key + "(get done handler after download) running on the main thread!");
										// If the re-read found nothing, or found less than
										// mImageFormat while hi-res is wanted, a second download
										// of mImageFormat follows.
										if (data2 != null) {
											boolean wantHighRes = finalWantHighRes && data2.getImageFormat() != mImageFormat;
											result.resolve(data2, wantHighRes);

											if (!wantHighRes) {
												return;
											}
										}

										// still missing or not high-res enough: download the full format
										download(id, mImageFormat, priority, finalWantHighRes,
												new DoneListener<ImageCacheEntry>() {
											public void onPromiseDone(ImageCacheEntry entry) {
												// After the upgrade download, the stale thumb is
												// dropped again. One final local get, asking for
												// hi-res, then resolves result with whatever it
												// finds, including null.
												if (thumbSize != null) {
													mThumbCache.remove(getThumbKey(id, thumbSize));
												}

												get(id, thumbSize, WorkQueue.FOREGROUND_PRIORITY - 1, true, true, new DoneListener<ImageCacheEntry>() {
													public void onPromiseDone(ImageCacheEntry data) {
														if (on()) threadWarning("ImageCache.get " + key + "(resolving via getQueue done handler after upgrade) running on the main thread!");
														result.resolve(data);
													}
												}, errorListener);
											}
										}, errorListener);
									}
								}, errorListener);
							}
						}
					}, errorListener);
				}
			}, errorListener);
		}
		return result;
	}

	/**
	 * Synchronous read on the calling thread with a null job, so the handlers only return their
	 * value; it uses memory, disk and scaling but never the network. It asks as if hi-res were
	 * wanted, so a cached thumb below mImageFormat is rebuilt from a better original when one is
	 * on disk.
	 */
	protected ImageCacheEntry getImageNow(long id, Point thumbSize) {
		String key = (thumbSize != null) ? getThumbKey(id, thumbSize) : getOriginalKey(id);
		
		ImageCacheRequest req = new ImageCacheRequest(getName(), key, id, mImageFormat, thumbSize, WorkQueue.FOREGROUND_PRIORITY, true, false);
		ImageCacheEntry entry;
		
		if (thumbSize != null) {
			entry = getThumbHandler(req, null);
		} else {
			entry = getOriginalHandler(req, null);
		}
		
		return entry;
	}
	
	/**
	 * Enqueues a get job. Full-size cover-art originals get a random suffix on their queue key,
	 * such as the key followed by 0.73..., so no two of them share a queue key; all other requests
	 * use the cache key.
	 */
	public void get(long id, Point size, int priority, boolean wantHighRes, boolean localOnly, DoneListener<ImageCacheEntry> doneListener, ErrorListener errorListener) {
		final String key = (size != null) ? getThumbKey(id, size) : getOriginalKey(id);
		ImageCacheRequest req = new ImageCacheRequest(getName(), key, id, mImageFormat, size, priority, wantHighRes, localOnly);
		String queueKey = ((req.mSize == null) && (req.mImageFormat == sCoverArtFullSizeFormat)) ? (key + Math.random()) : key;
		
		mGetQueue.enqueueAsync(queueKey, req, priority, doneListener, errorListener);
	}

	/**
	 * Runs on a get-queue worker; a non-null size goes to the thumb handler and a null size to the
	 * original handler.
	 */
	protected void handleGetOperation(ImageCacheRequest req, Job<ImageCacheEntry> promiseToResolve) {
		if (req.mSize != null) {
			getThumbHandler(req, promiseToResolve);
		} else {
			getOriginalHandler(req, promiseToResolve);
		}
	}

	// get the requested thumb.
	//
	// a cached thumb is returned right away unless a higher-res one is wanted.
	//
	// otherwise scale it from the original in the cache (loading it from disk if needed).
	//    if found, save the thumb to the caches (memory too, if small enough), resolve, and done.
	//    else resolve with null.
	@SuppressLint("FloatMath")
	protected ImageCacheEntry getThumbHandler(final ImageCacheRequest req, Job<ImageCacheEntry> promiseToResolve) {
		final long t = System.currentTimeMillis();

		final long imageId = req.mImageId;
		final Point thumbSize = req.mSize;
		final boolean wantHighRes = req.mHiRes;
		final String key = req.mKey;

		ImageCacheEntry thumb;

		if (on() && promiseToResolve != null) threadWarning("ImageCache.getThumbHandler running on the main thread!");

		Bitmap tempBitmap = null;

		try {
			// Looks in memory, then on disk; getFromDisk also puts a small enough disk hit into
			// memory.
			thumb = mThumbCache.get(key);

			// a cached thumb will do unless it's low-res and high-res was asked for
			if (thumb != null && (thumb.getImageFormat() == mImageFormat || !wantHighRes)) {
				// A thumb already in mImageFormat, or any thumb when hi-res is not wanted, is
				// returned as it is.
				if (promiseToResolve != null) promiseToResolve.resolve(thumb);
				return thumb;
			}

			// no usable thumb; now fetch the original (watch for low res)
			final String originalKey = getOriginalKey(imageId);

			// FORMAT_NONE (-1) when no original is on disk.
			final int originalFormat = mOriginalCache.getDiskFormat(originalKey);
			// When the original on disk has the same format the thumb was made from, rescaling
			// cannot improve the thumb.
			if (thumb != null && originalFormat == thumb.getImageFormat()) {
				// the original on disk is no better than the thumb we already have
				if (promiseToResolve != null) promiseToResolve.resolve(thumb);
				return thumb;
			}

			// A pooled bitmap can be the decode target only when both the expected format and the
			// format actually on disk equal the full-size cover format. Then the pooled square
			// ARGB_8888 bitmap matches the image; at density 2 that means FORMAT_700 decoded into
			// 700x700.
			boolean couldUseTempCoverArt;
			if (!wantHighRes && mLowResFormat != null) {
				couldUseTempCoverArt = mLowResFormat == sCoverArtFullSizeFormat;
			} else {
				couldUseTempCoverArt = mImageFormat == sCoverArtFullSizeFormat;
			}

			couldUseTempCoverArt &= originalFormat == sCoverArtFullSizeFormat;

			if (couldUseTempCoverArt) {
				// possibly reuse bitmap while getting the original
				tempBitmap = getTempCoverArt(true);
			}

			// Reads the original from disk, decoding into tempBitmap when one was supplied.
			final ImageCacheEntry original = mOriginalCache.get(originalKey, tempBitmap);
			// The original's bitmap now holds the pooled pixels, or a replacement decode. Tracking
			// it lets finally give it back to the pool once the thumb has been scaled from it.
			if (couldUseTempCoverArt && original != null) {
				tempBitmap = original.getData();
			}

			if (original != null) {
				// Rebuilds the thumb when there is none or when its format differs from the
				// original's.
				if ((thumb == null) || (thumb.getImageFormat() != original.getImageFormat())) {
					// original exists; no cached thumb or the cached one was low-res;
					// build the requested version from the original.
					Bitmap src = original.getData();

					if (src != null) {
						try {
							// Scales to the exact requested size without keeping the aspect ratio.
							// 700x700 to 100x100 is a plain shrink, while 1024x768 to 100x100
							// squeezes the width.
							final Bitmap resized = Bitmap.createScaledBitmap(src, thumbSize.x, thumbSize.y, true);

							// The thumb takes the original's format, which is how later requests
							// recognise a thumb made from a low-res original.
							thumb = new ImageCacheEntry(key, imageId, original.getImageFormat(), resized);

							// memory-cache small thumbs requested at up to foreground priority
							boolean memcacheIt = shouldCacheThumbInMemory(resized)
									&& req.mPriority <= WorkQueue.FOREGROUND_PRIORITY;
							// Always written to disk. It is kept in memory only for thumbs of at
							// most 300 px a side requested at no more than FOREGROUND_PRIORITY;
							// otherwise any memory copy is removed.
							mThumbCache.put(thumb, shouldCacheThumbInMemory(resized) && memcacheIt);
						} catch (OutOfMemoryError oome) {
							if (on()) BCLog.w("ImageCache." + getName() + ".getThumbHandler(" + key + ") failed with out of memory", oome);
							// Running out of memory while scaling resolves with the thumb found
							// earlier, which may be low-res or null.
							if (promiseToResolve != null) promiseToResolve.resolve(thumb);	// resolve with whatever thumb we had
							return thumb;
						}
					}
				}

				// Also reached when the original decoded to a null bitmap; thumb then keeps
				// whatever was cached.
				if (promiseToResolve != null) promiseToResolve.resolve(thumb);
				return thumb;
			}

			// With no original on disk, null tells getImageInner to download.
			if (promiseToResolve != null) promiseToResolve.resolve((ImageCacheEntry) null);
			return null;
		} catch (RuntimeException re) {
			if (on()) BCLog.w("ImageCache." + getName() + ".getThumbHandler(" + key + ") problem: ", re);
			// Runtime failures reject the job instead of resolving it.
			if (promiseToResolve != null) promiseToResolve.reject("Problem getting from thumb cache", re);
			return null;
		}
		finally {
			// Gives the pooled or decoded bitmap back to the pool on every path. Null is ignored,
			// and the pool keeps only bitmaps with a full-size side.
			returnTempCoverArt(tempBitmap);
		}
	}

	/**
	 * Reads the original from its disk cache, using the same pooled-bitmap rule as
	 * getThumbHandler. The returned bitmap may be a pooled one, so whoever finishes with it
	 * returns it through doneDisplayingBitmap or returnTempCoverArt, as getImageInnerLight does.
	 * The job resolves null when nothing is on disk and rejects on runtime errors; the direct
	 * return value is null in both cases.
	 */
	protected ImageCacheEntry getOriginalHandler(final ImageCacheRequest req, Job<ImageCacheEntry> promiseToResolve) {
		final long t = System.currentTimeMillis();
		
		final long imageId = req.mImageId;
		final boolean wantHighRes = req.mHiRes;
		final String key = req.mKey;

		if (on() && promiseToResolve != null) threadWarning("ImageCache.getOriginalHandler running on the main thread!");

		ImageCacheEntry original;

		try {
			boolean couldUseTempCoverArt;
			// FORMAT_NONE when the key is absent, which also rules out using a pooled bitmap.
			final int originalFormat = mOriginalCache.getDiskFormat(key);

			if (!wantHighRes && mLowResFormat != null) {
				couldUseTempCoverArt = mLowResFormat == sCoverArtFullSizeFormat;
			} else {
				couldUseTempCoverArt = mImageFormat == sCoverArtFullSizeFormat;
			}

			couldUseTempCoverArt = couldUseTempCoverArt && originalFormat == sCoverArtFullSizeFormat;

			Bitmap tempBitmap = couldUseTempCoverArt ? getTempCoverArt(true) : null;
			original = mOriginalCache.get(key, tempBitmap);
			if (original != null) {
				if (promiseToResolve != null) promiseToResolve.resolve(original);
				return original;
			}
			if (promiseToResolve != null) promiseToResolve.resolve((ImageCacheEntry) null);
		} catch (RuntimeException re) {
			if (on()) BCLog.w("ImageCache." + getName() + ".getOriginalHandler(" + key + ") problem: ", re);
			if (promiseToResolve != null) promiseToResolve.reject("Problem getting from original cache", re);
		}

		return null;
	}

	// put a download request into the download queue; the handler saves the image to the disk cache
	// and resolves with null once that is done.
	public void download(long id, int format, int priority, boolean wantHighRes,
			DoneListener<ImageCacheEntry> doneListener, ErrorListener errorListener) {

		// Task key of the form name|id|format, such as "collection_art|42|16". The download
		// handler reads the name back from the first field, and including the format keeps a
		// low-res download and a full download of the same id as separate jobs.
		String taskKey = getName() + "|" + id + "|" + format;
		// Size is null and the key is the original key, so every format of an image overwrites the
		// same original disk entry; the stored format records which one it is.
		ImageCacheRequest req = new ImageCacheRequest(getName(), getOriginalKey(id), id, format, null, priority, wantHighRes, false);

		mDownloadQueue.enqueueAsync(taskKey, req, priority, doneListener, errorListener);
	}
	
	/**
	 * The default allows one retry, so there are at most two attempts.
	 */
	protected void handleDownloadOperation(final ImageCacheRequest req, final Job<ImageCacheEntry> promiseToResolve) {
		handleDownloadOperation(req, promiseToResolve, 1);
	}

	/**
	 * Fetches the image over HTTP and streams it straight into the original disk cache, resolving
	 * null on success. A non-2xx status, an incomplete disk write, an exception or out of memory
	 * each retries recursively with maxTries - 1, and at zero the job rejects. With maxTries 1
	 * there are at most two requests, each with its own client closed in finally.
	 */
	protected void handleDownloadOperation(final ImageCacheRequest req, final Job<ImageCacheEntry> promiseToResolve, final int maxTries) {
		if (on()) threadWarning("ImageCache.handleDownloadOperationHttpClient running on the main thread!");

		final long t = System.currentTimeMillis();

		AndroidHttpClient httpClient = null;
		try {
			final long imageId = req.mImageId;
			final int format = req.mImageFormat;
			final String path = getSrcURL(imageId, format);

			httpClient = AndroidHttpClient.newInstance("Bandcamp Image Cache");
			final HttpGet request = new HttpGet(path);
			
			final HttpParams params = httpClient.getParams();
			HttpConnectionParams.setTcpNoDelay(params, true);
			// Ten-second connect and read timeouts; a timeout surfaces as an IOException and goes
			// to the retry path.
			HttpConnectionParams.setConnectionTimeout(params, 10000);	// art downloads
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);

			HttpResponse response = httpClient.execute(request);
			final int status = response.getStatusLine().getStatusCode();
			// Non-2xx responses become IOExceptions so they share the retry logic.
			if (status < 200 || status >= 300) {
				throw new IOException("Unexpected HTTP status " + status);
			}
			InputStream is = response.getEntity().getContent();

			// False when DiskLruCache gives no editor for the key, the cache is closed or an
			// IOException occurs.
			boolean finished = mOriginalCache.putStream(req, is);

			if (finished) {	// null result: the image was saved to the disk cache
				promiseToResolve.resolve((ImageCacheEntry) null);
			} else if (maxTries > 0) {
				handleDownloadOperation(req, promiseToResolve, maxTries - 1);
			} else {
				promiseToResolve.reject("Download failed", new RuntimeException("Download failed"));
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (maxTries > 0) {
				handleDownloadOperation(req, promiseToResolve, maxTries - 1);
			} else {
				promiseToResolve.reject("ImageCache." + getName() + " download: IOError when fetching image from server.", e);
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
			if (maxTries > 0) {
				handleDownloadOperation(req, promiseToResolve, maxTries - 1);
			} else {
				promiseToResolve.reject("ImageCache." + getName() + " download: Other error when fetching image from server.", re);
			}
		} catch (OutOfMemoryError oome) {
			if (maxTries > 0) {
				BCLog2.e(oome, "Cahe:", getName(), "download failed, retrying.");
				handleDownloadOperation(req, promiseToResolve, maxTries - 1);
			} else {
				promiseToResolve.reject("ImageCache." + getName() + " download: out of memory error", oome);
			}
		} finally {
			// Runs after any nested retry has already finished, because retries run inside this
			// try.
			if (httpClient != null) httpClient.close();
		}
	}

	public String getSrcURL(long id, int format) {
		return getSrcURL(id, format, getPrefix());
	}

	/**
	 * The URL is base + "/img/" + prefix + id + "_" + format + ".jpg", so art id 42 in format 16
	 * ends in "/img/a42_16.jpg".
	 */
	public static String getSrcURL(long id, int format, String prefix) {
		final String path = sBaseImageURL + "/img/"
				+ prefix + id + "_" + format + ".jpg";

		return path;
	}

	/**
	 * The original key plus the size, so each size of a thumb is a separate entry.
	 */
	protected String getThumbKey(long imageId, Point thumbSize) {
		return getName() + "-" + getPrefix() + imageId + "-" + thumbSize.x + "x" + thumbSize.y;
	}

	protected String getOriginalKey(long id) {
		return getName() + "-" + getPrefix() + id;
	}

	protected boolean shouldCacheThumbInMemory(Bitmap thumbnail) {
		return thumbnail.getWidth() <= THUMB_MEMORY_SIZE_LIMIT
				&& thumbnail.getHeight() <= THUMB_MEMORY_SIZE_LIMIT;
	}

	public String getName() {
		return mName;
	}

	public String getPrefix() {
		return mIsArt ? "a" : "";
	}
	
	/**
	 * Maps a format to a cheaper one to show first. FORMAT_100 and FORMAT_180_FIT are already
	 * small, and formats not listed, such as FORMAT_210 or FORMAT_FAN_BIO, also give null, meaning
	 * no preliminary download.
	 */
	public static Integer getLowResFormat(int format) {
		Integer result = null;
		switch (format) {
		case FORMAT_100:	// thumbnails should be good enough quality already
		case FORMAT_180_FIT:
			break;
		case FORMAT_350:
			result = FORMAT_100;
			break;
		case FORMAT_ORIGINAL:
		case FORMAT_300_FIT:
			result = FORMAT_180_FIT;
			break;
		case FORMAT_700:	// high-res cover art
			result = FORMAT_210;
			break;
		case FORMAT_1024_FIT:	// hi-res fan photos
		case FORMAT_700_FIT:
			result = FORMAT_180_FIT;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Persists the root with a synchronous commit, then switches to it, so URLs built afterward
	 * use the new root. sApp must already be set, which happens during setup.
	 */
	public static void setBaseImageURL(final String url) {
		// store new value for later
		SharedPreferences prefs = sApp.getSharedPreferences("image_cache",
				PlayerApplication.MODE_PRIVATE);
		prefs.edit().putString("image_siteroot", url).commit();

		// apply new value
		sBaseImageURL = url;
	}
	
	/**
	 * Builds the shared state once and returns the same promise on later calls. Queues, pools,
	 * config values and the network observer are set up synchronously on the caller's thread. The
	 * memory and disk caches are made on a background thread, which resolves or rejects the
	 * promise. sApp is set first because setBaseImageURL reads preferences through it.
	 */
	private static Promise<Void> initImageCacheEssentials(final PlayerApplication app) {
	    Promise<Void> p;

		if (sCacheSetupPromise != null) {
			p = sCacheSetupPromise;
		} else {
			sCacheSetupPromise = new Promise<Void>();
			sApp = app;

			// pull saved image locations if needed
			final SharedPreferences prefs = app.getSharedPreferences("image_cache",
					PlayerApplication.MODE_PRIVATE);
			// Reapplies the saved root, or the default when none was saved, and writes it back.
			setBaseImageURL(prefs.getString("image_siteroot", sBaseImageURL));

			DisplayMetrics metrics = app.getResources().getDisplayMetrics();
			// Same density rule as the constructor, so pooled cover-art bitmaps match the formats
			// instances ask for: 350 px below density 2, otherwise 700 px.
			if (USE_LOW_Q_ART || metrics.density < 2) {
				sCoverArtFullSizeFormat = FORMAT_350;
				sCoverArtFullSizeDimension = 350;
			} else {
				sCoverArtFullSizeFormat = FORMAT_700;
				sCoverArtFullSizeDimension = 700;
			}

			// A 150-dp threshold in pixels; density 3 gives 450.
			sHiResTriggerSize = 150 * metrics.density;

			final long maxMemory = Runtime.getRuntime().maxMemory();
			sReusableCoverArtLimit = maxMemory > BIG_RAM_THRESHOLD ? TEMP_COVER_ARTS_COUNT_BIG : TEMP_COVER_ARTS_COUNT_SMALL;

			// Get-queue jobs find their ImageCache through the request's mCacheName. If that
			// instance promise is still pending, the handling runs once it resolves.
			sGetQueue = new WorkQueue<ImageCacheEntry>("ImageCache.getQueue",
					maxMemory > BIG_RAM_THRESHOLD ? GET_JOBS_COUNT_BIG : GET_JOBS_COUNT_SMALL,
							new WorkQueue.JobHandler<ImageCacheEntry>() {
				public void handleJob(final Job<ImageCacheEntry> job) {
					Object reqObj = job.getPayload();
					if (!(reqObj instanceof ImageCacheRequest)) {
						if (on()) BCLog.w("ImageCache.getQueue received job with no payload, ignoring");
					} else {
						sGetRequestCount++;
						final ImageCacheRequest req = (ImageCacheRequest) reqObj;
						sImageCaches.get(req.mCacheName).done(new DoneListener<ImageCache>() {
							public void onPromiseDone(ImageCache imageCache) {
								imageCache.handleGetOperation(req, job);
							}
						});
					}
				}
			});
			if (on()) BCLog.d("Declaring get queue " + sGetQueue);

			// Concurrency starts from the network type at setup. The handler recovers the cache
			// name from the task key's first field, not from the payload.
			sDownloadQueue = new WorkQueue<ImageCacheEntry>("ImageCache.downloadQueue",
					app.network().isOnWifi() ? CONCURRENT_DOWNLOADS_WIFI : CONCURRENT_DOWNLOADS_CELL,
							new WorkQueue.JobHandler<ImageCacheEntry>() {
				public void handleJob(final Job<ImageCacheEntry> job) {
					Object reqObj = job.getPayload();
					if (!(reqObj instanceof ImageCacheRequest)) {
						if (on()) BCLog.w("ImageCache.downloadQueue received job with no payload, ignoring");
					} else {
						sDownloadRequestCount++;
						final ImageCacheRequest req = (ImageCacheRequest) reqObj;
						String cacheName = job.getKey().split("\\|")[0];
						sImageCaches.get(cacheName).done(new DoneListener<ImageCache>() {
							public void onPromiseDone(ImageCache imageCache) {
								imageCache.handleDownloadOperation(req, job);
							}
						});
					}
				}
			});

			sAsyncTaskExecutor = Executors.newFixedThreadPool(50, new ThreadFactory() {
				public Thread newThread(Runnable runnable) {
					return new Thread(runnable, "ImageCache-executor-thread");
				}
			});

			// On each network state event while connected, download concurrency follows wifi
			// versus cell; while disconnected it is left unchanged.
			sApp.network().observable.addObserver(new Observer() {
				public void update(Observable observable, Object notification) {
					if (notification instanceof NetworkState.NetworkStateEvent) {
						if (sApp.network().isConnected()) {
							if (sApp.network().isOnWifi()) {
								sDownloadQueue.setConcurrency(CONCURRENT_DOWNLOADS_WIFI);
							} else {
								sDownloadQueue.setConcurrency(CONCURRENT_DOWNLOADS_CELL);
							}
						}
					}
				}
			});

			// Opening a DiskLruCache reads and writes its journal, so the caches are made here,
			// off the caller's thread. An IOException from any create call rejects setup, and with
			// it every pending init.
			AsyncTask<Void, Void, Void> finishCaches = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Thumb memory share chosen by heap size: 25 percent above
						// BIG_RAM_THRESHOLD, 15 percent otherwise.
						double memCacheLimit = maxMemory > BIG_RAM_THRESHOLD
								? THUMB_MEMORY_PERCENTAGE_BIG : THUMB_MEMORY_PERCENTAGE_SMALL;
								MRUMemoryCache thumbMemoryCache = new MRUMemoryCache(memCacheLimit);
								MRUDiskCache thumbDiskCache = MRUDiskCache.create(app, "ImageCache.thumbs",
										THUMB_DISK_BYTE_LIMIT, true);

								// The thumb cache is the only one given a memory layer here; init
								// builds each instance's originals cache with none.
								sThumbCache = new MRUParallelCache(thumbMemoryCache, thumbDiskCache, "thumbs");

								sOriginalMemoryCache = new MRUMemoryCache(ORIGINAL_MEMORY_PERCENTAGE);
								sLongTermDiskCache = MRUDiskCache.create(app, "ImageCache.longterm", LONGTERM_DISK_BYTE_LIMIT, false);
								sEphemeralDiskCache = MRUDiskCache.create(app, "ImageCache.ephemeral", EPHEMERAL_DISK_BYTE_LIMIT, false);

								sCacheSetupPromise.resolve(null);
					} catch (IOException ioe) {
						sCacheSetupPromise.reject("Could not create image caches", ioe);
					}

					return null;
				}
			};

			finishCaches.executeOnExecutor(sAsyncTaskExecutor, new Void[]{});
			p = sCacheSetupPromise;
		}
		return p;
	}

	// takes a reusable 8K buffer from the pool, or allocates a new one
	protected static byte[] get8KBuffer() {
		// Takes any pooled buffer and removes it from the pool so no two callers share one;
		// allocates 8192 bytes when the pool is empty.
		byte[] buffer;

		synchronized (s8KBuffers) {
			Iterator<byte[]> iter = s8KBuffers.iterator();
			if (iter.hasNext()) {
				buffer = iter.next();
				s8KBuffers.remove(buffer);
			} else {
				buffer = new byte[8192];
			}
		}
		return buffer;
	}

	/**
	 * Only 8192-byte arrays are pooled, and only while the pool holds at most 3, so it tops out at
	 * 4; other buffers are left to the collector.
	 */
	protected static void return8KBuffer(final byte[] buffer) {
		if (buffer != null) {
			if (buffer.length != 8192) {
				if (on()) BCLog.w("ImageCache reusable buffers: buffer returned is the wrong size, ignoring");
			} else {
				// playing it safe since this pool should never get larger than, maybe, 3 or 4 buffers at most
				synchronized (s8KBuffers) {
					if (s8KBuffers.size() <= 3) {
						s8KBuffers.add(buffer);
					} else {
						if (on()) BCLog.w("ImageCache reusable buffers: set is larger than expected, "
								+ s8KBuffers.size() + " items with expected max of 3, ignoring");
					}
				}
			}
		}
	}
	
	/**
	 * Callers hand back a bitmap they no longer display, so a full-size one can be reused as a
	 * decode target.
	 */
	public static void doneDisplayingBitmap(Bitmap b) {
		returnTempCoverArt(b);
	}
	
	/**
	 * Bitmaps available as decode targets; anything in this set may be overwritten by the next
	 * decode.
	 */
	private static final Set<Bitmap> sTempCoverArts = new HashSet<Bitmap>();

	/**
	 * Guards against showing a pooled bitmap that a later decode could overwrite. Development
	 * builds throw; other builds take the bitmap out of the pool.
	 */
	public static void raiseIfTempCoverArt(Bitmap b, Object logData) {
		synchronized (sTempCoverArts) {
		if (sTempCoverArts.contains(b)) {
			if (Constants.DEVELOPMENT) {
				throw new IllegalArgumentException(
						"ImageCache: displaying a cover art we think is reusable! extra data (image id): "
								+ logData);
			} else {
				sTempCoverArts.remove(b);
			}
		}
		}
	}

	/**
	 * Takes any pooled bitmap. Otherwise, when create is true, it allocates a square ARGB_8888
	 * bitmap; at density 2 that is 700 x 700 x 4 = 1,960,000 bytes. Returns null when the pool is
	 * empty and create is false, or when allocation runs out of memory.
	 */
	protected static Bitmap getTempCoverArt(boolean create) {
		Bitmap b = null;
		synchronized (sTempCoverArts) {
			Iterator<Bitmap> iter = sTempCoverArts.iterator();
			if (iter.hasNext()) {
				b = iter.next();
				sTempCoverArts.remove(b);
			} else if (create) {
				try {
					b = Bitmap.createBitmap(sCoverArtFullSizeDimension,
							sCoverArtFullSizeDimension,
							Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError oome) {
					BCLog.w("ImageCache.getTempCoverArt: failed to allocate", oome);
				}
			}
		}
		return b;
	}

	/**
	 * Accepts a bitmap when either side equals the full-size dimension, so a 700x525 bitmap is
	 * pooled at density 2.
	 */
	protected static void returnTempCoverArt(Bitmap bitmap) {
		if (bitmap != null && (bitmap.getWidth() == sCoverArtFullSizeDimension
				|| bitmap.getHeight() == sCoverArtFullSizeDimension)) {
			synchronized (sTempCoverArts) {
				if (sTempCoverArts.size() <= sReusableCoverArtLimit) {
					sTempCoverArts.add(bitmap);
				}
			}
		}
	}

	/**
	 * A level at or above TRIM_MEMORY_MODERATE empties both memory caches and both pools. A level
	 * at or above TRIM_MEMORY_BACKGROUND trims originals to a third of their current size, for
	 * example 30 MB to 10 MB, shrinks thumbs by 0.33 and clears both pools. Lower levels do
	 * nothing, and runtime errors are only logged.
	 */
	public static void trimMemoryCaches(int lasallesRating) {
		try {
			if (lasallesRating >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
				BCLog.d("ImageCache.trimMemoryCaches() - heavy");
				sOriginalMemoryCache.evictAll();
				sThumbCache.clearMemoryCache();
				synchronized (sTempCoverArts) { sTempCoverArts.clear(); }
				synchronized (s8KBuffers) { s8KBuffers.clear(); }
			} else if (lasallesRating >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
				BCLog.d("ImageCache.trimMemoryCaches() - light");
				if (sOriginalMemoryCache != null) {
					sOriginalMemoryCache.trimToSize(sOriginalMemoryCache.size() / 3);
				}
				sThumbCache.reduceMemoryCache(0.33f);
				synchronized (sTempCoverArts) { sTempCoverArts.clear(); }
				synchronized (s8KBuffers) { s8KBuffers.clear(); }
			}
		} catch (RuntimeException re) {
			if (on()) BCLog.w("ImageCache.trimMemoryCaches problem", re);
		}
	}

	/**
	 * LruCache measured in bytes; its maximum is the given percentage of the max heap.
	 */
	private static class MRUMemoryCache extends LruCache<String, ImageCacheEntry> {
		public MRUMemoryCache(double memoryPercentage) {
			super((int) ((Runtime.getRuntime().maxMemory() * memoryPercentage) / 100.0d));
		}

		/**
		 * An entry costs its bitmap bytes plus its key bytes plus 8. A 100x100 ARGB_8888 thumb
		 * with an 18-byte key costs 40,000 + 18 + 8 = 40,026.
		 */
		@Override
		protected int sizeOf(final String key, final ImageCacheEntry entry) {
			return entry == null
					? 0
					: entry.getData() == null
					? 4 + entry.getKey().getBytes().length + 4
					: ((entry.getData().getByteCount() + 4) + (entry.getKey().getBytes().length + 4));
					// bitmap bytes + int length + key length + int length
		}
	}

	/**
	 * DiskLruCache wrapper whose entries hold four values: key, id and format as strings, then the
	 * encoded image. Reads decode to a Bitmap; writes take either a raw stream or a Bitmap to
	 * compress.
	 */
	private static class MRUDiskCache {
		/**
		 * DiskLruCache discards existing data opened with a different version, so changing this
		 * value empties every cache.
		 */
		private static int VERSION = 1;
		private static int VALUE_COUNT = 4;    // name of image, id of image, format of image, image itself

		private final String mName;
		private final boolean mIsThumbnailCache;
		/**
		 * Hit and miss counts, incremented by get and reported by toString.
		 */
		private int mHitCount = 0;
		private int mMissCount = 0;

		private ExecutorService asyncTaskExecutor;

		private DiskLruCache mDiskCache;

		private MRUDiskCache(String name, DiskLruCache diskCache, boolean isThumbnailCache) {
			this.mName = name;
			this.mDiskCache = diskCache;
			this.mIsThumbnailCache = isThumbnailCache;
			this.asyncTaskExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
				public Thread newThread(Runnable runnable) {
					return new Thread(runnable, "MRUDiskCache-executor-thread");
				}
			});
		}

		public String getName() {
			return mName;
		}

		/**
		 * Copies the stream into value 3 through a pooled 8K buffer and commits only after the
		 * whole stream is read; a failure part-way aborts the edit, so no partial image is stored.
		 * Returns false when edit gives no editor (for example while another edit on the key is
		 * open), when the cache is closed, or when I/O fails. Runtime errors are rethrown wrapped.
		 */
		public boolean putStream(ImageCacheRequest req, InputStream stream) {
			byte[] buffer;
			String key = req.mKey;

			buffer = get8KBuffer();

			try {
				final DiskLruCache.Editor editor = mDiskCache.edit(key);

				if (editor != null) {   // value ordering: name=0, id=1, format=2, image=3
					editor.set(0, key);
					editor.set(1, "" + req.mImageId);
					editor.set(2, "" + req.mImageFormat);

					final OutputStream os = editor.newOutputStream(3);

					int bytesRead = 0;
					long totalSize = 0;
					boolean written = false;
					try {
						while ((bytesRead = stream.read(buffer)) != -1) {
							os.write(buffer, 0, bytesRead);
							totalSize += bytesRead;
						}
						os.flush();
						os.close();
						editor.commit();
						written = true;
					} finally {
						if (!written) {
							try { os.close(); } catch (IOException ignored) { }
							editor.abort();
						}
					}
					return true;
				} else {
					if (on()) BCLog.w("MRUDiskCache putStream: failed, no editor: key " + key);
				}
			} catch (IllegalStateException ise) {
				if (on()) BCLog.w("MRUDiskCache.putStream(" + key + ") failed, cache is closed.");
				ise.printStackTrace();
				return false;
			} catch (IOException e) {
				if (on()) BCLog.w("MRUDiskCache.putStream(" + key + ") failed, IOException.");
				e.printStackTrace();
				return false;
			} catch (RuntimeException re) {
				if (on()) BCLog.w("MRUDiskCache.putStream(" + key + ") failed, other.");
				re.printStackTrace();
				throw new RuntimeException(re);
			} finally {
				// The buffer goes back to the pool on every path.
				return8KBuffer(buffer);
			}

			return false;
		}

		/**
		 * Compresses a Bitmap into value 3: JPEG at THUMB_JPEG_QUALITY for the thumbnail cache
		 * when a side exceeds THUMB_PNG_DIM_LIMIT, PNG otherwise. Returns true only when
		 * compression succeeded and the edit was committed; otherwise the edit is aborted.
		 */
		public boolean put(String key, long id, int imageFormat, Bitmap imageData) {
			try {
				final DiskLruCache.Editor editor = mDiskCache.edit(key);

				if (editor != null) {    // value ordering: name=0, id=1, format=2, image=3
					editor.set(0, key);
					editor.set(1, "" + id);
					editor.set(2, "" + imageFormat);

					final OutputStream os = editor.newOutputStream(3);

					boolean written = false;
					try {
						boolean compressed;
						if (mIsThumbnailCache && (imageData.getHeight() > THUMB_PNG_DIM_LIMIT
								|| imageData.getWidth() > THUMB_PNG_DIM_LIMIT)) {
							compressed = imageData.compress(Bitmap.CompressFormat.JPEG, THUMB_JPEG_QUALITY, os);
						} else {
							compressed = imageData.compress(Bitmap.CompressFormat.PNG, 100, os);
						}

						if (compressed) {
							os.close();
							editor.commit();
							written = true;
						}
					} finally {
						if (!written) {
							try { os.close(); } catch (IOException ignored) { }
							editor.abort();
						}
					}
					return written;
				} else {
					if (on()) BCLog.w("MRUDiskCache put: failed, no editor: key " + key + " id " + id + " format " + imageFormat);
				}
			} catch (IllegalStateException ise) {
				if (on()) BCLog.w("MRUDiskCache put: bitmap put failed, cache is closed."
						+ " key " + key + " id " + id + " format " + imageFormat);
				ise.printStackTrace();
				return false;
			} catch (IOException e) {
				if (on()) BCLog.w("MRUDiskCache put: bitmap put failed, IOException."
						+ " key " + key + " id " + id + " format " + imageFormat);
				e.printStackTrace();
				return false;
			}

			return false;
		}

		/**
		 * returns an entry fetched from the disk cache, or null if there is none.
		 */
		public ImageCacheEntry get(String key) {
			return get(key, null);
		}

		/**
		 * Reads an entry and decodes it as a mutable bitmap with no density scaling, so sizes
		 * match the stored pixels. A supplied tempBitmap is tried first as the decode target. Out
		 * of memory leaves the result null but still counts as a hit. An IOException is rethrown
		 * as a RuntimeException, which getFromDisk handles by removing the entry.
		 */
		@SuppressLint("NewApi")
		public ImageCacheEntry get(String key, Bitmap tempBitmap) {
			ImageCacheEntry result = null;
			DiskLruCache.Snapshot snap = null;

			try {
				snap = mDiskCache.get(key);

				if (snap != null) {    // value ordering: name=0, id=1, format=2, image=3
					String resultName = snap.getString(0);
					long resultId = Long.parseLong(snap.getString(1), 10);
					int resultFormat = Integer.parseInt(snap.getString(2), 10);

					InputStream is = snap.getInputStream(3);
					try {
						Bitmap bitmap = null;
						Options opts = new Options();
						opts.inSampleSize = 1;
						opts.inMutable = true;
						opts.inDensity = Bitmap.DENSITY_NONE;

						boolean diagnostics = false;
						if (tempBitmap != null) {
							try {
								opts.inBitmap = tempBitmap;
								bitmap = BitmapFactory.decodeStream(is, null, opts);
							} catch (IllegalArgumentException iae) {
								// The decode target was rejected after the stream was partly read.
								// The snapshot is closed and reopened to get a fresh stream for a
								// normal decode.
								diagnostics = true;
								// the temp bitmap can't be decoded into; reopen the entry and decode into a new bitmap
								if (on()) BCLog.w("MRUDiskCache." + getName() + ".get(" + key + ") failed with temp bitmap, making new one", iae);
								opts.inBitmap = null;
								bitmap = null;
								snap.close();
								snap = mDiskCache.get(key);
								is = snap.getInputStream(3);
							}
						}
						// Also the normal path when there is no tempBitmap. decodeStream returns
						// null on undecodable data, which gives an entry with a null bitmap.
						if (bitmap == null) {
	                        bitmap = BitmapFactory.decodeStream(is, null, opts);
						}
						if (diagnostics && on()) {
							BCLog.w("MRUDiskCache." + getName() + ".get(" + key + ") failed with temp bitmap,"
									+ " deets after normal decompress: "
									+ " size: " + bitmap.getWidth()+ "x" + bitmap.getHeight());
						}

						result = new ImageCacheEntry(resultName, resultId, resultFormat, bitmap);
					} catch (OutOfMemoryError oome) {
						if (on()) BCLog.w("MRUDiskCache: Out of memory when reading from disk", oome);
					}
					mHitCount++;
				} else {
					mMissCount++;
				}
			} catch (IOException e) {
				throw new RuntimeException("MRUDiskCache: Issue fetching from disk cache.", e);
			} finally {
			    if (snap != null) {
			        snap.close();
			    }
			}

			return result;
		}
		
		/**
		 * Reads only the stored format string without decoding the image; returns FORMAT_NONE when
		 * the entry is absent or on error.
		 */
		public int getFormat(final String key) {
			DiskLruCache.Snapshot snap = null;
			
			try {
				snap = mDiskCache.get(key);
				
				if (snap != null) {
					String resultName = snap.getString(0);	// unused
					int resultFormat = Integer.parseInt(snap.getString(2), 10);
					return resultFormat;
				}
			} catch (java.lang.IllegalStateException ise) {
				if (on()) BCLog.w("MRUDiskCache getFormat: Problem fetching format from disk, cache is closed", ise);
			} catch (IOException e) {
				if (on()) BCLog.w("MRUDiskCache getFormat: Issue fetching format from disk cache.", e);
			} catch (OutOfMemoryError oome) {
				BCLog2.e(oome, "Out of memory fetching format from disk cache.");
			} finally {
			    if (snap != null) {
			        snap.close();
			    }
			}
			
			return FORMAT_NONE;
		}
		
		public synchronized void remove(final String key) {
			try {
				mDiskCache.remove(key);
			} catch (IOException ie) {
				if (on()) BCLog.e("MRUDiskCache.remove(\"" + key + "\") failed", ie);
			}
		}

		/**
		 * Deletes the whole directory and reopens an empty cache with the same directory and size
		 * limit. mDiskCache is replaced, so every holder of this wrapper sees the new cache.
		 */
		public synchronized void clear() {
			try {
				File directory = mDiskCache.getDirectory();
				long maxSize = mDiskCache.getMaxSize();
				mDiskCache.delete();
				mDiskCache = DiskLruCache.open(directory, VERSION, VALUE_COUNT, maxSize);
			} catch (IOException ie) {
				if (on()) BCLog.e("MRUDiskCache.clear() failed", ie);
			}
		}

		/**
		 * Opens the cache in its directory; a failure is logged and rethrown, which rejects setup.
		 */
		public static MRUDiskCache create(Context context,
				String name, long maxSize, boolean isThumbnailCache) throws IOException {
			final File directory = getCacheDirectory(context, name);
			try {
				DiskLruCache cache = DiskLruCache.open(directory, VERSION,
						VALUE_COUNT, maxSize);
				return new MRUDiskCache(name, cache, isThumbnailCache);
			} catch (IOException ioe) {
				BCLog.w("MRUDiskCache.create could not create disk cache for " + directory, ioe);
				throw ioe;
			}
		}

		/**
		 * Uses the external cache directory when storage is mounted or not removable and that
		 * directory exists; otherwise uses the internal one. An ArrayIndexOutOfBoundsException
		 * from the storage query is reported and the internal path kept. For "ImageCache.thumbs"
		 * the result is <cache dir>/ImageCache.thumbs.
		 */
		private static File getCacheDirectory(Context context, String uniqueName) {
			String cachePath = context.getCacheDir().getPath();	// default to the internal cache directory

			try {
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
						|| !Environment.isExternalStorageRemovable()) {
					// use the external cache directory when there is one
					File externalCacheDir = context.getExternalCacheDir();
					if (externalCacheDir != null) {
						cachePath = externalCacheDir.getPath();
					}
				}
			} catch (ArrayIndexOutOfBoundsException exception) {
				Crashlytics.logException(exception);
			}

			return new File(cachePath + File.separator + uniqueName);
		}

		/**
		 * Integer hit rate: 7 hits and 3 misses give 70%, and no accesses give 0.
		 */
		public synchronized String toString() {
			int hitPercent = 0;
			int accesses = mHitCount + mMissCount;
			if (accesses != 0) {
				hitPercent = 100 * mHitCount / accesses;
			}
			
			return String.format("MRUDiskCache[ hits=%d, misses=%d, hitRate=%d%% ]", 
					mHitCount, mMissCount, hitPercent);
		}
	}

	/**
	 * A memory layer in front of a disk layer. The memory part may be null, as for originals, and
	 * every method checks for that; the disk part is required. The name field is stored, but
	 * getName reports the disk cache's name.
	 */
	public static class MRUParallelCache {
		private final String mName;
		private final MRUMemoryCache mMemoryCache;
		private final MRUDiskCache mDiskCache;

		public MRUParallelCache(MRUMemoryCache memoryCache, MRUDiskCache diskCache, String name) {
			this.mName = name;
			this.mMemoryCache = memoryCache;
			this.mDiskCache = diskCache;
		}

		public String getName() {
			return mDiskCache.getName();
		}
		
		/**
		 * A recycled bitmap in memory can't be drawn, so its entry is removed and the lookup is
		 * treated as a miss.
		 */
		public ImageCacheEntry getFromMemory(String key) {
			final ImageCacheEntry entry;
			if (mMemoryCache == null) {	// this cache has no memory part
				entry = null;
			} else {
				entry = mMemoryCache.get(key);
				if (entry != null && entry.getData().isRecycled()) {	// never hand out recycled bitmaps
					if (on()) BCLog.w("MRUParallelCache." + getName() + ".getFromMemory(" + key + ") clearing recycled bitmap");
					mMemoryCache.remove(key);	// and let it go!
					return null;
				} else {
					return entry;
				}
			}

			return entry;
		}

		/**
		 * When a memory layer exists, disk hits with both sides at most THUMB_MEMORY_SIZE_LIMIT
		 * are also put in memory. Any exception, including the RuntimeException that wraps a disk
		 * I/O error, removes the disk entry, so the next request misses and downloads it again.
		 */
		public ImageCacheEntry getFromDisk(String key, Bitmap tempBitmap) {
			final ImageCacheEntry entry;

			try {
				entry = mDiskCache.get(key, tempBitmap);
				if (entry != null) {
					Bitmap bmap = entry.getData();
					if (mMemoryCache != null && bmap.getWidth() <= THUMB_MEMORY_SIZE_LIMIT
							&& bmap.getHeight() <= THUMB_MEMORY_SIZE_LIMIT) {
						mMemoryCache.put(key, entry);
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				mDiskCache.remove(key);	// if exception on getting from disk cache, just remove.
				if (on()) BCLog.w("MRUParallelCache." + getName() + ".getFromDisk(" + key + ") Problem fetching disk entry", e);
				return null;
			}

			return entry;
		}

		/**
		 * looks up the key in memory first, then on disk.
		 */
		public ImageCacheEntry get(String key) {
			return get(key, null);
		}
		
		/**
		 * Checks memory first; only a miss reads disk, decoding into offeredBuffer if one is
		 * given.
		 */
		public ImageCacheEntry get(String key, Bitmap offeredBuffer) {
			final long t = System.currentTimeMillis();
			ImageCacheEntry result = getFromMemory(key);

			if (result == null) {
				ImageCacheEntry diskCacheResult = getFromDisk(key, offeredBuffer);

				// if null, there was no disk entry with this key
				result = diskCacheResult != null ? diskCacheResult : null ;
			}

			return result;
		}

		/**
		 * returns the format of the entry on disk for the key, if any.
		 * @param key key to look up
		 * @return the disk cache's format for the key, or FORMAT_NONE
		 */
		public int getDiskFormat(final String key) {
			return mDiskCache.getFormat(key);
		}
		
		/**
		 * New bytes on disk make any memory copy stale, so that copy is dropped.
		 */
		public boolean putStream(ImageCacheRequest req, InputStream stream) {
			if (mDiskCache.putStream(req, stream)) {
				if (mMemoryCache != null) {
					mMemoryCache.remove(req.mKey);
				}
				return true;
			}
			return false;
		}

		/**
		 * stores the entry in the in-memory and disk caches as necessary.
		 */
		@SuppressLint("NewApi")
		public boolean put(ImageCacheEntry entry, boolean putToMemory) {
			long t = System.currentTimeMillis();
			
			if (putToMemory) {
				if (mMemoryCache != null) {
					mMemoryCache.put(entry.getKey(), entry);
				}
			} else {
				if (mMemoryCache != null) {
					mMemoryCache.remove(entry.getKey());
				}
			}

			boolean result = mDiskCache.put(entry.getKey(), entry.getId(),
					entry.getImageFormat(), entry.getData());

			if (!result && on()) {
				BCLog.e("MRUParallelCache.put(" + entry.getKey() + ", " + putToMemory + ") could not save to disk");
			}

			return result;
		}
		
		public void remove(String key) {
			if (mMemoryCache != null) {
				mMemoryCache.remove(key);
			}
			mDiskCache.remove(key);
		}

		public void clear() {
			if (mMemoryCache != null) {
				mMemoryCache.evictAll();
			}
			mDiskCache.clear();
		}

		/**
		 * Trims to factor times the current size: 9 MB at 0.33 becomes about 2.97 MB.
		 */
		public void reduceMemoryCache(float factor) {
			if (mMemoryCache != null) {
				mMemoryCache.trimToSize(Math.round(mMemoryCache.size() * factor));
			}
		}
		
		public void clearMemoryCache() {
			if (mMemoryCache != null) {
				mMemoryCache.evictAll();
			}
		}
		
		/**
		 * Summary of memory and disk usage plus the lengths of both static queues.
		 */
		public String inspect() {
			return mMemoryCache != null
					? "MRUParallelCache(Memory: " + Utils.formatSize(mMemoryCache.size())
					+ "/" + Utils.formatSize(mMemoryCache.maxSize())
					+ ", Disk: " + Utils.formatSize(mDiskCache.mDiskCache.size())
					+ "/" + Utils.formatSize(mDiskCache.mDiskCache.getMaxSize())
					+ ";  GetQueue: " + sGetQueue.size()
					+ "); DownloadQueue: " + sDownloadQueue.size()
					: "MRUParallelCache(Memory: no memcache, Disk: "
					+ Utils.formatSize(mDiskCache.mDiskCache.size())
					+ "/" + Utils.formatSize(mDiskCache.mDiskCache.getMaxSize())
					+ ";  GetQueue: " + sGetQueue.size()
					+ "); DownloadQueue: " + sDownloadQueue.size();
		}
	}

	/**
	 * LOW_PRIORITY pauses the download queue; any other value resumes it.
	 */
	public static void setDownloadsPriority(int minimum) {
		sDownloadPriority = minimum;

		if (sDownloadPriority == WorkQueue.LOW_PRIORITY) {
			sDownloadQueue.pause();
		} else {
			sDownloadQueue.resume();
		}
	}

	/**
	 * clear the thumbnail cache, both in-memory and on-disk.  downloads and the
	 * full-size cache are left untouched.
	 */
	public static void clearThumbCache() {
		// Needs setup to have finished, since sThumbCache is null until then.
		sThumbCache.clear();
	}

	
	/**
	 * completely clears out the ImageCache's cached data, along with queued downloads.
	 */
	public static void clearAll() {
		// Clears thumbs, queued downloads, the originals' memory cache and both disk caches; the
		// get queue is left alone. Needs setup to have finished, because these fields are null
		// before then.
		if (BCLog.on()) BCLog.d("ImageCache.clearAll()");
		
		sThumbCache.clear();
		sDownloadQueue.clear();
		sOriginalMemoryCache.evictAll();
		sLongTermDiskCache.clear();
		sEphemeralDiskCache.clear();
	}

	@SuppressWarnings("unused")
	private static long sDownloadRequestCount = 0;
	@SuppressWarnings("unused")
	private static long sGetRequestCount = 0;
	/**
	 * Last value given to setDownloadsPriority.
	 */
	private static long sDownloadPriority = WorkQueue.FOREGROUND_PRIORITY;

}
