/*
 * Deduplicates image loads and fans each result out to its listeners. requestImage and cancelImage
 * queue addRequest and cancelRequest on one thread, and addRequest keeps at most one PendingFetch
 * per original spec, running it on a ten-thread pool. The fetch tries the memory cache, then the
 * file cache, then a download from siteRoot. It ends in deliverImage, onDownloadError or
 * onInterrupted, each of which removes the entry under the instance monitor before notifying
 * listeners outside it. A fetch is canceled once its last listener leaves.
 */
package app.image;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.download.HttpRequest;
import util.DateUtils2;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * ImageCache stores decoded local image objects (e.g., Bitmap on Android) from the
 * image service, in memory and optionally in a FileCache.
 */
public class ImageCache {

  public static final BCLog LOG = BCLog.DATA_LOG;

  /**
   * Runs each PendingFetch, so at most ten loads proceed at once.
   */
  public static final Executor decodeExecutor = Executors.newFixedThreadPool(10);
  /**
   * Handles queued adds and cancels in submission order, so a cancel queued after its request runs
   * after the add it undoes.
   */
  public static final Executor singleExecutor = Executors.newSingleThreadExecutor();

  /**
   * Disk layer that loadImage reads before downloading and writes after a successful download.
   * When tryStore returns true, the file cache owns the temp file and loadImage must not delete
   * it.
   */
  public interface FileCache {
    File getFile(ImageSpec spec);
    boolean tryStore(ImageSpec spec, File temp); // returns true if file consumed
    void evict(ImageSpec spec);
  }

  /**
   * Read only when the instance builds memoryCache, so changing it after the first getInstance
   * call does not affect the existing cache.
   */
  public static int cacheSize = 2000000;

  public FileCache fileCache;
  public URL siteRoot;

  /**
   * Keyed by request.getSpec().asOriginal(), so requests for different formats of one image share
   * one fetch. Every access in this class happens under this instance's monitor.
   */
  public final HashMap<ImageSpec, PendingFetch> pendingRequests = new HashMap<>();

  public final PixelCache memoryCache = new PixelCache(
    122500,
    cacheSize
  );

  public int requestCount = 0;
  public int cancelCount = 0;
  /**
   * These counters are incremented inside synchronized (lock); volatile lets inspect read current
   * values without taking that lock.
   */
  public volatile int interruptCount = 0;
  public volatile int memoryHitCount = 0;
  public volatile int fastDownloadCount = 0; // Downloads that finished in under 50 ms
  public volatile int downloadCount = 0; // Downloads, excluding the fast ones
  public volatile int decodeErrorCount = 0;

  public final Object lock = new Object();

  public Integer sequence = 0;

  /**
   * Holder class: the JVM initializes it on the first getInstance call, which creates the single
   * instance lazily without explicit locking.
   */
  public static class InstanceHolder {
    public static final ImageCache instance = new ImageCache();
  }

  public static BCLog getLogger() {
    return LOG;
  }

  public static ImageCache getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * Removes a pending image request on the request executor.
   */
  public void cancelImage(final ImageRequest p) {
    cancelCount += 1;
    singleExecutor.execute(
      new Runnable() {
        @Override
        public void run() {
          cancelRequest(p);
        }
      }
    );
  }

  /**
   * Invalidate all images from the in-memory cache, including in-flight requests.
   */
  public void clearCacheAsync() {
    singleExecutor.execute(
      new Runnable() {
        @Override
        public void run() {
          clearCache();
        }
      }
    );
  }

  public synchronized void clearCache() {
    for (PendingFetch request : pendingRequests.values()) {
      // cancel(true) interrupts a running loadImage. Because the map is cleared under the same
      // monitor, a fetch that later reaches deliverImage, onDownloadError or onInterrupted finds
      // no entry and returns without notifying anyone.
      request.cancel(true);
    }

    pendingRequests.clear();
    memoryCache.evictAll();
    Platform.getConfiguration().clearHttpCache();
    LOG.debug("ImageCache.clearCache");
  }

  public void deliverImage(ImageSpec spec, Object originalImage) {
    PendingFetch pending;
    synchronized (this) {
      // Once this fetch is removed under the monitor, cancelRequest and addRequest can no longer
      // reach it, so its listener sets are iterated here without the lock.
      pending = pendingRequests.remove(spec);
    }
    if (pending == null) {
      // We have started fetching, but listeners requested their images to be canceled.
      LOG.debug("completed image fetch after all pending requests were canceled");
      return;
    }

    // Give every listener the specific format they asked for
    for (Map.Entry<ImageSpec, Set<ImageRequest>> entry : pending.listeners.entrySet()) {
      ImageSpec requestSpec = entry.getKey();
      // The fetched image is encoded separately for each requested spec, so listeners asking for
      // different formats of one image get separate encodings from a single download.
      Object image = requestSpec.getFormat().encode(originalImage);

      // Remember image
      if (memoryCache.fits(image)) {
        memoryCache.put(requestSpec, image);
      }

      // Notify listeners of new image
      for (ImageRequest listener : entry.getValue()) {
        listener.succeed(image);
      }
    }
  }

  public synchronized void cancelRequest(ImageRequest request) {
    ImageSpec spec = request.getSpec().asOriginal();
    PendingFetch pending = pendingRequests.get(spec);

    if (pending != null) {
      boolean isCanceled = pending.removeListener(request);

      if (isCanceled) {
        // After cancellation, future requests for this spec should attempt the fetch again.
        pendingRequests.remove(spec);
      }
    }
  }

  /**
   * The listener is added after execute, but the fetch can deliver only after removing the entry
   * under this same monitor. Because addRequest still holds that monitor, the new listener is not
   * missed.
   */
  public synchronized void addRequest(ImageRequest request) {
    ImageSpec spec = request.getSpec().asOriginal();

    PendingFetch pending = pendingRequests.get(spec);
    if (pending == null) {
      pending = new PendingFetch(spec);
      pendingRequests.put(spec, pending);
      decodeExecutor.execute(pending);
    }

    pending.addListener(request);
  }

  public void onDownloadError(ImageSpec spec, Throwable cause) {
    LOG.warn(spec, "error downloading image", cause);
    PendingFetch pending;
    synchronized (this) {
      pending = pendingRequests.remove(spec);
    }

    if (pending == null) {
      // Fetch completed after all of its pending requests were canceled.
      LOG.debug("failed image fetch after all pending requests were canceled");
      return;
    }

    for (Set<ImageRequest> listeners : pending.listeners.values()) {
      for (ImageRequest listener : listeners) {
        listener.fail(cause);
      }
    }
  }

  public void onInterrupted(ImageSpec spec, Exception ie) {
    PendingFetch pending;
    synchronized (this) {
      pending = pendingRequests.remove(spec);
    }

    if (pending == null) {
      return; // Likely a cancelation that reached FutureTask before onInterrupted.
    }

    // An entry that is still present means the interrupt came from neither cancelRequest nor
    // clearCache, since both remove the entry while holding the monitor.
    LOG.error("interrupted image fetch even though it is still in mPendingRequests. Not a cancel?", ie);
    for (Set<ImageRequest> listeners : pending.listeners.values()) {
      for (ImageRequest listener : listeners) {
        listener.fail(ie);
      }
    }
  }

  /**
   * A FutureTask around one FetchTask. listeners maps each exact requested spec to its requests;
   * in this class it is changed only by addRequest and cancelRequest while they hold the
   * ImageCache monitor.
   */
  public class PendingFetch extends FutureTask<Void> {

    public final HashMap<ImageSpec, Set<ImageRequest>> listeners = new HashMap<ImageSpec, Set<ImageRequest>>();

    public final void addListener(ImageRequest request) {
      ImageSpec spec = request.getSpec();
      Set<ImageRequest> requests = listeners.get(spec);
      if (requests == null) {
        requests = new HashSet<ImageRequest>(1);
        listeners.put(spec, requests);
      }

      requests.add(request);
    }

    /**
     * @param request request to remove from its spec's listeners
     * @return true if the fetch was canceled, false if there are other listeners
     */
    public final boolean removeListener(ImageRequest request) {
      ImageSpec spec = request.getSpec();
      Set<ImageRequest> requests = listeners.get(spec);

      // The request belonged to an earlier fetch that has already completed.
      if (requests == null) {
        return false;
      }

      requests.remove(request);

      if (requests.isEmpty()) {
        // Example: with listeners {A: [r1], B: [r2]}, removing r1 empties A while two keys exist,
        // so only A is dropped. Removing r2 next leaves one key, which cancels the fetch.
        if (listeners.size() == 1) {
          // No listeners left for any spec: cancel the whole fetch.
          cancel(true);
          return true;
        } else {
          listeners.remove(spec);
        }
      }
      return false;
    }

    public PendingFetch(ImageSpec spec) {
      super(new FetchTask(spec));
    }
  }

  public class FetchTask implements Callable<Void> {

    public final ImageSpec spec;

    /** Image download */
    @Override
    public Void call() {
      try {
        loadImage(spec);
      } catch (Exception ex) {
        // Any exception escaping loadImage is logged and then ends the whole process with status
        // 1.
        getLogger().errorException(ex, "Unexpected image cache error; crashing");
        System.exit(1);
      }
      return null;
    }

    public FetchTask(ImageSpec spec) {
      this.spec = spec;
    }
  }

  /**
   * Loads the image for a spec from memory, the file cache or the network and
   * delivers it to the pending listeners. Runs on decodeExecutor.
   */
  public void loadImage(final ImageSpec spec) { // image download
    // Attempt local cache hit before fetching
    Object bmp = memoryCache.get(spec);
    // A memory hit skips both the file cache and the download, and counts only as a memory hit.
    if (bmp != null) {
      if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
        LOG.verbose(this, "memory cache original hit for", spec);
      }
      synchronized (lock) {
        memoryHitCount++;
      }
      deliverImage(spec, bmp);
      return;
    }

    // Try the file system.
    FileCache cacher = fileCache;
    if (cacher != null) {
      try {
        File storedFile = cacher.getFile(spec);
        if (storedFile != null) {
          if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
            LOG.debug(
              "ImageCache: fetching image from external file ",
              storedFile,
              "for spec",
              spec
            );
          }
          bmp = Platform.getImageProcessor().decode(storedFile);
          // A null decode falls through to the throw below, so an undecodable file is handled like
          // a read failure.
          if (bmp != null) {
            // Convert the stored image to the requested format
            Object converted = spec.getFormat().transform(bmp);
            // The converted image is kept in memory only for supported format codes, but it is
            // delivered either way.
            if (ImageSpec.OriginalFormat.isSupportedFormat(spec.getFormat().getFormatCode())) {
              if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
                LOG.debug(
                  "caching converted local image with size",
                    Platform.getImageProcessor().getDimensions(converted)
                );
              }
              memoryCache.put(spec, converted);
            }
            deliverImage(spec, converted);
            return;
          } else {
            throw new IOException(
              "Could not decode image from external cache file"
            );
          }
        }
      } catch (IOException e) {
        // Unreadable cached file: ask the file cacher to delete it and download again
        LOG.warn("ImageCache: file cacher error, requesting delete for spec", spec);
        // After eviction, control falls through to the network download below.
        fileCache.evict(spec);
      }
    }

    if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
      LOG.verbose(this, "downloading cache miss for", spec);
    }
    synchronized (lock) {
      // Counted as a slow download up front; the timing check after the call may move it to
      // fastDownloadCount.
      downloadCount++;
    }

    File file = null;
    String requestPath = buildImagePath(spec);

    URL requestUrl;
    try {
      // Standard URL resolution: the relative path replaces the last segment of siteRoot's path,
      // so a root without a trailing slash loses its final segment.
      requestUrl = new URL(siteRoot, requestPath);
    } catch (MalformedURLException e) {
      onDownloadError(spec, e);
      return;
    }

    HttpRequest req = API.getInstance().createFileRequest(requestUrl, null);
    req.setQuiet(false);

    try {
      // Blocks until the download finishes and yields the file, which this method owns until
      // tryStore takes it.
      file = (File) req.call();
      if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
        LOG.verbose(this, "download file", file);
        if (!file.exists()) {
          LOG.error(this, "download file doesn't exist", file);
        }
      }
      long duration = DateUtils2.diffMillis(req.getStartTime(), req.getEndTime());
      // Example: a 30 ms download undoes the earlier downloadCount increment and adds one to
      // fastDownloadCount, so inspect's sum of the two is unchanged.
      if (duration < 50) {
        synchronized (lock) {
          downloadCount--;
          fastDownloadCount++;
        }
      }
      bmp = Platform.getImageProcessor().decode(file);
      if (bmp == null) {
        throw new MalformedResponseException(req, "Could not decode image");
      } else {
        if (ImageSpec.OriginalFormat.isSupportedFormat(spec.getFormat().getFormatCode())) {
          memoryCache.put(spec, bmp);
        }
        deliverImage(spec, bmp);

        // Persist the newly fetched file.
        if (fileCache != null) {
          if (fileCache.tryStore(spec, file)) { // Consumed
            if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
              LOG.debug(
                "ImageCache: file cacher consumed download file, ignoring",
                file
              );
            }
            // Nulling the reference keeps the finally block from deleting a file that the file
            // cache now owns.
            file = null;
          }
        }
      }
    } catch (InterruptedIOException ie) { // Typically canceled
      synchronized (lock) {
        interruptCount++;
      }
      onInterrupted(spec, ie);
    } catch (IOException | HttpRequestException e) {
      synchronized (lock) {
        decodeErrorCount++;
      }
      onDownloadError(spec, e);
    } finally {
      // Runs after success, failure and interrupt alike, deleting the temp file unless the file
      // cache took it.
      if (file != null && !file.delete()) {
        LOG.error(
          "Failed to delete image download file",
          file,
          "after decoding image"
        );
      }
    }
  }

  public Object peek(ImageSpec spec) {
    Object bmp = memoryCache.get(spec);
    if (bmp != null) {
      if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
        LOG.verbose(this, "memory cache peek hit for", spec);
      }
    }
    return bmp;
  }

  public void setSiteRoot(String siteRoot) {
    if (siteRoot == null) {
      LOG.warn(
        "null image siteroot received; ignoring."
      );
      return;
    }
    try {
      this.siteRoot = new URL(siteRoot);
      // Saved only after the value parses; the constructor reads it back the next time the
      // instance is created.
      Platform.getPreferences().putString("com.mivevex.ImageCache.siteroot", siteRoot);
    } catch (MalformedURLException e) {
      LOG.warn(
        "Received malformed image siteroot from sync:",
        e
      );
    }
  }

  public void requestImage(final ImageRequest request) {
    singleExecutor.execute(
      new Runnable() {
        @Override
        public void run() {
          addRequest(request);
        }
      }
    );
  }

  /**
   * Builds a relative path of the form img/<imageId>_<formatCode>, which loadImage resolves
   * against siteRoot.
   */
  public String buildImagePath(ImageSpec spec) {
    return "img/" + spec.getImageId() + "_" + spec.getFormat().getFormatCode();
  }

  public ImageCache() {
    LOG.debug("ImageCache init");
    String imageSiteRoot = Platform.getPreferences().getString("com.mivevex.ImageCache.siteroot");
    if (imageSiteRoot == null) {
      imageSiteRoot = "https://images.example";
    }

    try {
      this.siteRoot = new URL(imageSiteRoot);
    } catch (MalformedURLException e) {
      // Thrown during InstanceHolder initialization, so getInstance would fail with
      // ExceptionInInitializerError.
      throw new RuntimeException("Could not initialize image siteroot", e);
    }
  }

  /**
   * Logs the cache's counts at debug level; ImageCacheInspector calls it every ten seconds.
   */
  public static void inspect() {
    ImageCache cache = getInstance();
    LOG.debug("ImageCache requests:", cache.requestCount, "cancels:", cache.cancelCount,
      "memory hits:", cache.memoryHitCount, "downloads:", cache.downloadCount + cache.fastDownloadCount,
      "decode errors:", cache.decodeErrorCount);
  }
}
