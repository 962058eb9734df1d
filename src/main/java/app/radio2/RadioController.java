/*
 * Singleton that keeps the radio episode list in memory and in a JSON cache file, fetches episode
 * lists and details on background tasks, and polls hourly for a new show. Construction loads the
 * cached list from disk. Each poll runs on a single-thread scheduled executor, fetches the latest
 * episodes, then posts to the platform dispatcher. There, hasNewShowFor compares the first show id
 * with the cached one and, on a change, persists the list and marks playback as playing.
 * lastPollTime is set when a poll starts and cleared once it returns or throws, which lets
 * refreshPolling restart only between polls.
 */
package app.radio2;

import android.annotation.SuppressLint;

import com.mivevex.tellato.radio.data.RadioEpisode;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.tellato.radio.data.RadioEpisodeList;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import com.google.gson.Gson;

import util.AsyncRequestTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Controller singleton for fetching, caching and polling Radio episodes. 
 */
public class RadioController {

  public static final BCLog LOG = BCLog.DATA_LOG;

  public static class RadioPlayingEvent { }
  public static class RadioPausedEvent { }

  /**
   * Created eagerly when the class loads, so the constructor reads the cache file through
   * Platform's configuration at that moment.
   */
  public static final RadioController INSTANCE = new RadioController();

  public static RadioController getInstance() {
    return INSTANCE;
  }

  public final WeakObservable observable = new WeakObservable("RadioController.observable");

  /**
   * One thread runs both cache deletion and poll runs, one at a time in submission order.
   */
  public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  /**
   * Non-null exactly while a poll schedule is active, and changed only inside the synchronized
   * start, schedule and stop methods.
   */
  public ScheduledFuture pollFuture;
  /**
   * Volatile because the executor thread sets it and the dispatcher clears it; it is non-null
   * while a poll is in flight.
   */
  public volatile Date lastPollTime;
  /**
   * Replaced by loadCache and by persistCache when given a non-empty list; it is the baseline that
   * hasNewShowFor compares against.
   */
  public RadioEpisodeList cachedEpisodes = null;

  public boolean playing = true;

  public final RadioEpisodeApi api = RadioEpisodeApi.getDefault();

  public interface EpisodeDetailsCallback {
    void onEpisodeDetails(RadioEpisodeDetails details, Throwable e);
  }

  public interface EpisodeListCallback {
    void onEpisodeList(RadioEpisodeList episodes, Throwable e);
  }

  public RadioController() {
    loadCache();
  }

  /**
   * Queued on the poll executor, so it runs after any task already submitted there; the in-memory
   * list is left untouched.
   */
  public void deleteCache() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        LOG.debug("RadioController - deleting episode list cache file", getCacheFile());
        if (!getCacheFile().delete()) {
          LOG.info("RadioController - failed to delete episode list cache file");
        }
      }
    });
  }

  /**
   * A null or empty list changes neither memory nor disk. A write failure is only logged, and the
   * in-memory copy has already been replaced by then.
   */
  public final void persistCache(RadioEpisodeList eList) {
    if (eList != null && eList.getEpisodes() != null && !eList.getEpisodes().isEmpty()) {
      // Update in memory list
      cachedEpisodes = eList;
      // Persist to disk
      File cacheFile = getCacheFile();
      LOG.debug("RadioController - persisting episode list cache to", cacheFile);
      // FileOutputStream truncates any previous cache, and try-with-resources flushes and closes
      // the writer even when serialization throws.
      try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cacheFile), StandardCharsets.UTF_8))) {
        Gson gson = BCGson.getCustomGson();
        gson.toJson(eList, writer);
      } catch (Throwable th) {
        LOG.errorException(th, "RadioController - failed to write episode list cache file");
      }
    }

  }

  public RadioEpisodeList getCachedEpisodes() {
    return cachedEpisodes;
  }

  /**
   * Runs the request on the shared AsyncTask pool and does not touch the cache. The callback
   * receives the details, which may be null, together with the task's mThrowable. postProcess runs
   * only on a non-null result.
   */
  @SuppressLint("StaticFieldLeak")
  public void fetchEpisodeDetails(long showId, final EpisodeDetailsCallback callback) {
    new AsyncRequestTask<RadioEpisodeDetails>() {
      @Override
      public RadioEpisodeDetails doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        return api.getEpisodeDetails(showId).call();
      }

      @Override
      public void onPostExecute(RadioEpisodeDetails episode) {
        if (episode != null) {
          episode.postProcess();
        }

        if (callback != null) {
          callback.onEpisodeDetails(episode, mThrowable);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Unlike a poll, the result is neither cached nor compared with the cached list; it goes
   * straight to the callback with mThrowable.
   */
  @SuppressLint("StaticFieldLeak")
  public void fetchEpisodeList(int limit, int offset, final EpisodeListCallback callback) {
    new AsyncRequestTask<RadioEpisodeList>() {
      @Override
      public RadioEpisodeList doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        return api.getEpisodeList(limit, offset).call();
      }

      @Override
      public void onPostExecute(RadioEpisodeList episodeList) {

        if (callback != null) {
          callback.onEpisodeList(episodeList, mThrowable);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Pages of 20; for example, offset 40 asks for limit 20 starting at offset 40.
   */
  public void fetchEpisodeListFrom(int offset, final EpisodeListCallback callback) {
    fetchEpisodeList(20, offset, callback);
  }

  /**
   * Same page size as fetchEpisodeListFrom, starting at offset 0.
   */
  public void fetchLatestEpisodeList(final EpisodeListCallback callback) {
    fetchEpisodeList(20, 0, callback);
  }

  public WeakObservable getObservable() {
    return observable;
  }

  public boolean isPlaying() {
    return playing;
  }

  /**
   * Builds a new File on every call from the current platform cache directory.
   */
  public final File getCacheFile() {
    File cacheDir = Platform.getConfiguration().getCacheDirectory();
    return new File(cacheDir, "BCWeeklyCache.json");
  }

  /**
   * The cached show id stays -1 when there is nothing cached. Example: cached first show 7 and
   * fetched first show 8 gives true, while 7 and 7 gives false. A null or empty fetched list
   * always gives false. Only index 0 of each list is compared.
   */
  public final boolean hasNewShowFor(RadioEpisodeList eList) {
    long showId = -1;
    if (cachedEpisodes != null && cachedEpisodes.getEpisodes() != null && !cachedEpisodes.getEpisodes().isEmpty()) {
      RadioEpisode latestEpisode = cachedEpisodes.getEpisodes().get(0);
      showId = latestEpisode.getShowId();
    }

    return eList != null && eList.getEpisodes() != null && !eList.getEpisodes().isEmpty() &&
        (eList.getEpisodes().get(0).getShowId() != showId);
  }

  /**
   * For example, showId 42 becomes the query "?show=42&play=1", which API resolves to a full URL.
   */
  public URL getStreamUrl(long showId) {
    return API.getInstance().getUrl("?show=" + showId + "&play=1");
  }

  /**
   * The flag is updated before observers are notified.
   */
  public void markPlaying() {
    playing = true;
    observable.notifyObservers(new RadioPlayingEvent());
  }

  public void markPaused() {
    playing = false;
    observable.notifyObservers(new RadioPausedEvent());
  }

  /**
   * Just stops the schedule; a later startPolling schedules again with no initial delay.
   */
  public void pausePolling() {
    stopPolling();
  }

  /**
   * Does nothing while a poll is in flight. Otherwise it cancels any schedule and starts a fresh
   * one that polls immediately.
   */
  public void refreshPolling() {
    if (lastPollTime == null) {
      stopPolling();
      startPolling();
    }
  }

  /**
   * A missing file leaves cachedEpisodes as it was. If parsing throws, the assignment never
   * happens and the old value stays. A file that parses to null does set cachedEpisodes to null.
   */
  public final void loadCache() {
    LOG.debug("RadioController - loading cache file");
    File cacheFile = getCacheFile();
    if (cacheFile.exists()) {
      try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), StandardCharsets.UTF_8))) {
        Gson gson = BCGson.getCustomGson();
        cachedEpisodes = gson.fromJson(reader, RadioEpisodeList.class);
        if (cachedEpisodes == null) {
          LOG.warn("RadioController - parsing episode list json resulted in null");
        } else {
          LOG.debug("RadioController - loaded episode list cache successfully");
        }
      } catch (Throwable th) {
        LOG.warnException(th, "RadioController - failed to load cache file");
      }
    } else {
      LOG.debug("RadioController - cache file doesn't exist");
    }
  }

  /**
   * A no-op while a schedule exists, so repeated calls never reach the AssertionError in
   * schedulePoll.
   */
  public synchronized void startPolling() {
    if (pollFuture == null) {
      schedulePoll(false);
    }
  }

  /**
   * Schedule a poll task with an optional one hour initial delay.
   * @param initialDelay true if initial 60 minute delay should be used, or false if it should start immediately.
   */
  public final synchronized void schedulePoll(boolean initialDelay) {
    LOG.debug("RadioController - starting polling " + (initialDelay ? "with" : "without") + " initial delay");
    // Callers must stop the current schedule before scheduling another.
    if (pollFuture != null) {
      throw new AssertionError("Scheduling radio poll when one is already scheduled");
    }
    // With a fixed delay, each poll starts 60 minutes after the previous one finishes. The first
    // run starts after 60 minutes or at once, depending on initialDelay.
    pollFuture = executor.scheduleWithFixedDelay(new PollTask(), initialDelay ? 60L : 0, 60L, TimeUnit.MINUTES);
  }

  public final synchronized void stopPolling() {
    if (pollFuture != null) {
      LOG.debug("RadioController - stopping polling");
      // Passing true interrupts a poll that is running on the executor thread. Clearing the field
      // lets startPolling schedule again.
      pollFuture.cancel(true);
      pollFuture = null;
    }
  }

  /**
   * Inner class so it can read and write the controller's poll state and call its cache methods.
   */
  public class PollTask implements Runnable {

    public PollTask() {}

    @Override
    public void run() {
      lastPollTime = new Date();
      Exception exception = null;
      try {
        LOG.debug("RadioController - doing scheduled poll");
        final RadioEpisodeList episodes = api.getEpisodeList(21, 0).call();
        // The comparison, cache update and observer notification all run on the dispatcher, not
        // the executor thread.
        Platform.getDispatcher().post(new Runnable() {
          @Override
          public void run() {
            lastPollTime = null;
            if (hasNewShowFor(episodes)) {
              LOG.debug("RadioController - new show is available");
              persistCache(episodes);
              markPlaying();
            }
          }
        });
      } catch (Exception ex) {
        // Catching here keeps scheduleWithFixedDelay running, since an exception escaping run
        // would suppress every later execution.
        exception = ex;
        LOG.errorException(exception, "RadioController - error during scheduled poll");
      }

      // The failure path also clears lastPollTime on the dispatcher, so refreshPolling can restart
      // after an error.
      if (exception != null) {
        Platform.getDispatcher().post(new Runnable() {
          @Override
          public void run() {
            lastPollTime = null;
          }
        });
      }
    }
  }
}
