/*
 * Runs a local NanoHTTPD server that proxies audio streams and serves them from an AudioCache when
 * a cache key is already stored. getStreamUrl builds the proxy URL, and serve sends GET requests
 * on the configured path to serveStream. serveStream chooses a cache-backed or HTTP-backed
 * StreamRequest and connects it to the response body through a pipe. It then hands the request to
 * a Streamer along with the shared handler and Observable. The server observes that same
 * Observable, so an HTTP stream's started event takes a wake lock, and its error or finished event
 * aborts or commits the cache editor and releases the lock.
 */
package com.mivevex.android.shared.audiocache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import com.mivevex.shared.platform.Configuration.Environment2;
import com.mivevex.shared.platform.Platform;

import fi.iki.elonen.NanoHTTPD;

import com.mivevex.android.shared.audiocache.events.StreamDownloadFinishedEvent;
import com.mivevex.android.shared.audiocache.events.StreamDownloadProgressEvent;
import com.mivevex.android.shared.audiocache.events.StreamDownloadErrorEvent;
import com.mivevex.android.shared.audiocache.events.StreamDownloadEvent;
import com.mivevex.android.shared.audiocache.events.StreamDownloadStartedEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AudioCacheServer is a proxy for an audio stream.
 *
 * A request is made to the proxy server with a url parameter that should be created using
 * AudioCacheServer.getStreamUrl(url, key, extras).  If the cache holds the stream for the provided
 * key it is served from the cache, otherwise the requested url is proxied.
 */
public class AudioCacheServer extends NanoHTTPD implements Observer {
  private static final BCLog log = BCLog.AUDIO_CACHE_LOG;

  /**
   * Builder uses the first entry, 8888, as the default port.
   */
  public static final int[] ports = new int[]{
        8888, 8889, 8890, 8891, 8892,
        8988, 8989, 8990, 8991, 8992};

  private final Context context;
  private final String serverName;
  private final String path;
  private final Observable observable;
  private final AudioCache cache;
  private final Handler handler;

  /**
   * Created lazily by acquireWakeLock or releaseWakeLock, and touched only inside those
   * synchronized methods. It is not reference-counted, so a single release drops it however many
   * acquires came before.
   */
  private PowerManager.WakeLock wakeLock;

  /*
   * Builder.
   */

  public static class Builder {
    private Context context;
    private String host;
    private int port;
    private String path;
    private Handler handler;
    private Observable observable;
    private String serverName;
    private AudioCache cache;

    /**
     * Keeps only the application context. Defaults bind to loopback and deliver events on the main
     * looper. The default DiskLruAudioCache is built here even if setAudioCache later replaces it.
     */
    public Builder(Context context) {
      this.context = context.getApplicationContext();
      host = "127.0.0.1";
      port = ports[0];
      path = "/cache";
      handler = new Handler(Looper.getMainLooper());
      observable = new WeakObservable("default-audiocacheserver-observable");
      serverName = "bcaudiocache";

      cache = new DiskLruAudioCache.Builder(context).build();
    }

    public Builder setPort(int port) {
      this.port = port;
      return this;
    }

    public Builder setHandler(Handler handler) {
      this.handler = handler;
      return this;
    }

    public Builder setObservable(Observable observable) {
      this.observable = observable;
      return this;
    }

    public Builder setAudioCache(AudioCache cache) {
      this.cache = cache;
      return this;
    }

    public AudioCacheServer build() {
      return new AudioCacheServer(this);
    }
  }

  /**
   * Registering as an observer is what routes stream events into update, which manages the wake
   * lock and the cache editors.
   */
  private AudioCacheServer(Builder builder) {
    super(builder.host, builder.port);
    this.context = builder.context;
    this.path = builder.path;
    this.handler = builder.handler;
    this.observable = builder.observable;
    this.serverName = builder.serverName;
    this.cache = builder.cache;

    observable.addObserver(this);
  }

  /**
   * @param local boolean if the base url should use the local host or the host defined
   * @return base url in scheme://host:port format;
   */
  public String getBaseUrl(boolean local) {
    if (local) {
      return "http://localhost:" + getListeningPort();
    } else {
      return "http://" + getHostname() + ":" + getListeningPort();
    }
  }

  /**
   * @param url to be proxied
   * @param key that identifies the stream in the cache
   * @param extras that are key-value pairs passed along to the stream
   * @return the url to the proxy stream
   */
  public String getStreamUrl(String url, String key, Map<String, String> extras) {
    return getStreamUrl(false, url, key, extras);
  }

  public String getStreamUrl(boolean local, String url, String key, Map<String, String> extras) {
    String keyPart = "";
    if (key != null) {
      keyPart = "&cache_key=" + URLEncoder.encode(key);
    }

    // The 17 characters per extra are only an initial capacity hint; the builder grows as needed.
    StringBuilder sb = new StringBuilder(keyPart.length() + (extras == null ? 0 : extras.size() * 17));
    sb.append(keyPart);

    if (extras != null) {
      sb.append("&").append("extras").append("=");
      String separator = URLEncoder.encode("&");
      String keyValue = URLEncoder.encode("=");

      boolean first = true;
      for (Map.Entry<String, String> e : extras.entrySet()) {
        if (!first) {
          sb.append(separator);
        }
        sb.append(URLEncoder.encode(e.getKey()));
        sb.append(keyValue);
        sb.append(URLEncoder.encode(e.getValue() == null ? "null" : e.getValue().toString()));
        first = false;
      }
    }

    return getBaseUrl(local) + path + "?" + "url=" + URLEncoder.encode(url) + sb.toString();
  }

  @Override
  public Response serve(IHTTPSession session) {
    log.debug(session.getMethod(), session.getUri() +
          (session.getQueryParameterString() != null ? "?" + session.getQueryParameterString() : ""));
    // Only GET on the proxy path, compared case-insensitively, is streamed, and an IOException
    // while setting up the stream becomes a 500. The /test form exists only in the DEVELOPMENT
    // environment, and every other request falls through to NanoHTTPD's default handling.
    if (session.getMethod() == Method.GET &&
          session.getUri().equalsIgnoreCase(path)) {
      try {
        return serveStream(session);
      } catch (IOException e) {
        log.error(e);
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/text", "Error handling stream request.");
      }
    } else if (Platform.getConfiguration().getEnvironment() == Environment2.DEVELOPMENT &&
          session.getUri().equalsIgnoreCase("/test")) {

      return newFixedLengthResponse("<html><body><h1>AudioCacheServer Testing</h1>" +
                               "<form method='GET' action='" + path + "'>" +
                               "<input type='text' name='url' placeholder='stream url'/><br/>" +
                               "<input type='text' name='cache_key' placeholder='cache key (optional)'><br/>" +
                               "<button type='submit'>Proxy It!</button>" +
                               "</form>" +
                               "</body></html>");
    }

    return super.serve(session);
  }

  private Response serveStream(IHTTPSession session) throws IOException {
    Map<String, String> parms = session.getParms();
    Map<String, String> headers = session.getHeaders();

    String key = parms.get("cache_key");
    String extras = parms.get("extras");
    String proxyUrl = parms.get("url");
    Map<String, String> mapExtras = parseExtras(extras);

    if (proxyUrl == null) {
      return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/text", "URL Not Provided");
    }

    // An empty cache_key is treated like a missing one, so the stream is proxied without touching
    // the cache.
    if (TextUtils.isEmpty(key)) {
      key = null;
    }

    // Whatever the request writes to os can be read from is, which becomes the response body, so
    // the client can receive bytes while the download is still running.
    Pipe pipe = Pipe.open();
    InputStream is = Channels.newInputStream(pipe.source());
    OutputStream os = Channels.newOutputStream(pipe.sink());
    ByteRange byteRange = ByteRange.parse(headers);
    StreamRequest audioStream;

    // A cache hit serves the stored entry and honours the range. A miss without a range downloads
    // and tees into the cache editor when edit returns one. A miss with a range passes no editor,
    // so a partial body is never written to the cache.
    if (key != null) {
      log.debug("key provided:", key);
      if (cache.contains(key)) {
        log.debug("serving from cache for key:", key);
        audioStream = new CacheStreamRequest(key, cache.get(key), byteRange, mapExtras);
        audioStream.setOutputStreams(os);

      } else if (byteRange == null) {
        log.debug("non-range-request for key:", key);
        // The client's method and headers, including any Range header, are forwarded to the
        // origin.
        HttpURLConnection conn = openConnection2(proxyUrl, session.getMethod().toString(), session.getHeaders());
        AudioCache.Editor editor = cache.edit(key);
        audioStream = new HttpStreamRequest(key, conn, editor, mapExtras);
        audioStream.setOutputStreams(editor != null ? new OutputStream[]{os, editor.getOutputStream()} : new OutputStream[]{os});

      } else {
        log.debug("range-request for key:", key, "range:", byteRange);
        HttpURLConnection conn = openConnection2(proxyUrl, session.getMethod().toString(), session.getHeaders());
        audioStream = new HttpStreamRequest(key, conn, null, mapExtras);
        audioStream.setOutputStreams(os);
      }

    } else {
      log.debug("key not provided for url:", proxyUrl, "only proxy");
      HttpURLConnection conn = openConnection2(proxyUrl, session.getMethod().toString(), session.getHeaders());
      // With no key, the URL itself is used as the request's key, and this is what the finished
      // and error log lines show.
      audioStream = new HttpStreamRequest(proxyUrl, conn, null, mapExtras);
      audioStream.setOutputStreams(os);
    }

    Streamer streamer = new Streamer(audioStream, handler, observable);

    // Status, type and length are read from the request after it is set up, and before any bytes
    // are streamed.
    Response.IStatus status = audioStream.getResponseStatus();
    String mimetype = audioStream.getContentType();
    int contentLength = audioStream.getContentLength();
    log.debug("Response:", status, ", MimeType:", mimetype, ", ContentLength:", contentLength);

    Response response = newFixedLengthResponse(status, mimetype, is, contentLength);

    // Only byteRange.start is used; the requested end is ignored, and the total is derived as
    // start plus the body length.
    if (byteRange != null) {
      response.addHeader("Accept-Ranges", "bytes");
      // The body runs from the requested start to the end, so e.g. 800,000 bytes from 200,000 are
      // "bytes 200000-999999/1000000".
      response.addHeader("Content-Range", "bytes " + byteRange.start + "-" + (byteRange.start + contentLength - 1) + "/" + (byteRange.start + contentLength));
    }

    response.addHeader("Server", serverName);

    // The started event is queued on the handler, so observers, update included, receive it on the
    // handler's thread; the Streamer is started after it is queued.
    handler.post(() -> observable.notifyObservers(new StreamDownloadStartedEvent(audioStream, contentLength)));
    streamer.start();

    return response;
  }

  /**
   * The value has already been decoded once by NanoHTTPD and is decoded again here. Pairs that do
   * not split into exactly two parts are dropped, so "a=b=c", "flag" and "a=" are all ignored. For
   * duplicate keys the last one wins, and empty or null input gives an empty map, never null.
   */
  private static Map<String, String> parseExtras(String extras) {
    Map<String, String> map = new HashMap<>();

    if (!TextUtils.isEmpty(extras)) {
      String url = URLDecoder.decode(extras);
      String[] split = url.split("&");
      for (String pair : split) {
        String[] split1 = pair.split("=");
        if (split1.length == 2) {
          map.put(split1[0], split1[1]);
        }
      }
    }

    return map;
  }

  /**
   * Every client header is copied except host, which would name the proxy, and remote-addr and
   * http-client-ip, which NanoHTTPD adds to describe the client. Request properties must be set
   * before the connection connects, and nothing here connects it yet.
   */
  private static HttpURLConnection openConnection2(String url, String method, Map<String, String> headers) throws IOException {
    HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
    conn.setInstanceFollowRedirects(true);

    log.debug("method:", method);
    conn.setRequestMethod(method);

    for (String h : headers.keySet()) {
      if (!h.equalsIgnoreCase("host") &&
            !h.equalsIgnoreCase("remote-addr") &&
            !h.equalsIgnoreCase("http-client-ip")) {
        log.debug("passing header:", h, ":", headers.get(h));
        conn.setRequestProperty(h, headers.get(h));
      }
    }

    conn.setDoInput(true);
    return conn;
  }

  /*
   * Observable / Observer.
   */

  @Override
  public void update(Observable observable, Object data) {
    // Only HttpStreamRequest events change state: an error aborts the cache editor so the
    // incomplete entry is discarded, and a finish commits it asynchronously. Because the lock is
    // shared and not reference-counted, the first HTTP stream to end releases it for any others
    // still running.
    if (data instanceof StreamDownloadEvent) {
      StreamDownloadEvent event = (StreamDownloadEvent)data;

      if (event instanceof StreamDownloadStartedEvent && event.getRequest() instanceof HttpStreamRequest) {
        acquireWakeLock();
      }

      if (event instanceof StreamDownloadErrorEvent) {
        log.warn(((StreamDownloadErrorEvent)event).getException(),
              "error streaming for key:", event.getRequest().getKey(),
              "at", event.getDownloadedBytes(), "of", event.getTotalBytes(), "bytes downloaded");

        if (event.getRequest() instanceof HttpStreamRequest) {
          HttpStreamRequest stream = (HttpStreamRequest)event.getRequest();
          if (stream.getCacheEditor() != null) {
            stream.getCacheEditor().abort();
          }
          releaseWakeLock();
        }
      }

      if (event instanceof StreamDownloadFinishedEvent) {
        log.info("download/stream for key:", event.getRequest().getKey(), "complete");

        if (event.getRequest() instanceof HttpStreamRequest) {
          HttpStreamRequest stream = (HttpStreamRequest)event.getRequest();
          if (stream.getCacheEditor() != null) {
            stream.getCacheEditor().commitAsync();
          }
          releaseWakeLock();
        }
      }

      if (event instanceof StreamDownloadProgressEvent) {
      }
    }
  }

  /* Wake Lock */

  private synchronized void acquireWakeLock() {
    // acquire wake lock
    if (wakeLock == null) {
      // getSystemService can return null, and in that case no lock is created and streaming goes
      // on without one.
      PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioCacheWakeLock");
        wakeLock.setReferenceCounted(false);
      }
    }

    // acquire() without a timeout keeps the CPU awake until releaseWakeLock runs, and the isHeld
    // check makes repeated start events harmless.
    if (wakeLock != null && !wakeLock.isHeld()) {
      log.debug("Acquiring Wake Lock");
      wakeLock.acquire();
    }
  }

  /**
   * The lock is created here only so that isHeld can be checked, which means a release with no
   * earlier acquire does nothing.
   */
  private synchronized void releaseWakeLock() {
    // release wake lock
    if (wakeLock == null) {
      PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioCacheWakeLock");
        wakeLock.setReferenceCounted(false);
      }
    }

    if (wakeLock != null && wakeLock.isHeld()) {
      log.debug("Releasing Wake Lock");
      wakeLock.release();
    }
  }

  /*
   * ByteRange object for partial response requests
   */

  protected static class ByteRange {
    /**
     * Matches only a single range: "bytes=200000-" gives start 200000 and end -1. A suffix range
     * such as "bytes=-500" matches but has no start, so parse returns null. A list such as
     * "bytes=0-1,5-9" does not match at all.
     */
    public static final Pattern rangePattern =
          Pattern.compile("bytes=([0-9]*)-([0-9]*)");

    public final int start;
    /**
     * -1 means the range is open-ended.
     */
    public final int end;

    public ByteRange(int start, int end) {
      this.start = start;
      this.end = end;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
      if (end > -1) {
        return String.format("range %d-%d", start, end);
      } else {
        return String.format("range %d-", start);
      }
    }

    /**
     * The header is looked up as lowercase "range", the form NanoHTTPD stores it in. Digits beyond
     * int range make parseInt throw NumberFormatException, and a null result means the request is
     * served as a full, non-range request.
     */
    public static ByteRange parse(Map<String, String> headers) {
      String range = headers.get("range");
      if (range != null) {
        Matcher matcher = rangePattern.matcher(range);
        if (matcher.matches()) {
          String startStr = matcher.group(1);
          String endStr = matcher.group(2);
          int start = !startStr.equals("") ? Integer.parseInt(startStr, 10) : -1;
          int end = !endStr.equals("") ? Integer.parseInt(endStr, 10) : -1;

          // can have no end value, but not no start value
          if (start > -1) {
            return new ByteRange(start, end);
          }
        }
      }

      return null;
    }
  }
}
