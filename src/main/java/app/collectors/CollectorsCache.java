/*
 * Loads data for a talrevia key (a type letter followed by a numeric id) through TalreviaApi, off
 * the calling thread. Each result goes, with any throwable, to a caller-supplied callback. Only
 * collector lists are kept, in a ten-entry LruCache keyed by the talrevia key, so a repeat request
 * is answered at once; details, lyrics and tags are fetched every time. Each loader builds its
 * request in doInBackground and runs it with call(), then reads mThrowable in onPostExecute to
 * decide what to report.
 */
package app.collectors;

import android.util.LruCache;

import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.talrevia.data.CollectedByResponse;
import com.mivevex.tellato.talrevia.data.LyricsResponse;
import com.mivevex.tellato.talrevia.data.TagsResponse;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;

import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

public class CollectorsCache {

  /**
   * Created when the class loads and returned by getInstance. The constructor stays public, so
   * other instances with their own caches can exist.
   */
  public static final CollectorsCache instance = new CollectorsCache();
  public final TalreviaApi api;
  public final LruCache<String, TalreviaCollectors> cache;

  public static CollectorsCache getInstance() {
    return instance;
  }

  public CollectorsCache() {
    api = TalreviaApi.getInstance();
    // Holds at most ten keys; adding an eleventh drops the least recently used entry.
    cache = new LruCache<String, TalreviaCollectors>(10);
  }

  /**
   * @param talreviaKey talrevia key, a type letter followed by the id
   */
  public void loadCollectors(final String talreviaKey, final CollectorsCallback callback) {
    // A cache hit calls back before loadCollectors returns, with a null throwable and no task
    // started.
    final TalreviaCollectors collectors = cache.get(talreviaKey);
    if (collectors != null) {
      callback.onResult(collectors, null);
    } else {
      AsyncRequestTask<CollectedByResponse> task = new AsyncRequestTask<CollectedByResponse>() {
        @Override
        public CollectedByResponse doInBackground() throws MalformedResponseException,
                NotLoggedInException, ResponseCodeException, InterruptedIOException,
                ProtocolException {
          GsonRequest<CollectedByResponse> request = api.getCollectedBy(talreviaKey);
          return request.call();
        }

        @Override
        public void onPostExecute(CollectedByResponse response) {
          // Stays the empty value only when there is an error, no response or no map. If the map
          // exists but lacks this key, get returns null and the callback receives null.
          TalreviaCollectors result = TalreviaCollectors.empty();
          if (mThrowable == null) {
            if (response != null) {
              Map<String, TalreviaCollectors> collectedByMap = response.getCollectedByMap();
              if (collectedByMap != null) {
                result = collectedByMap.get(talreviaKey);
                if (result != null) {
                  // Only a found result is cached, so failures and missing keys are requested
                  // again on the next call.
                  cache.put(talreviaKey, result);
                }
              }
            }
          }
          callback.onResult(result, mThrowable);
        }
      };
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * @param talreviaKey - The talrevia key that this talrevia details request is for
   * @param bandId - The band id
   */

  public void loadUnownedDetails(final String talreviaKey,
                                 final long bandId,
                                 final DetailsCallback callback) {

    AsyncRequestTask<UnownedTalreviaDetails> task = new AsyncRequestTask<UnownedTalreviaDetails>() {
      @Override
      public UnownedTalreviaDetails doInBackground() throws MalformedResponseException,
              NotLoggedInException, ResponseCodeException, InterruptedIOException,
              ProtocolException {
        // Splits the key into its first character and the rest, which must parse as a long: "a123"
        // gives type "a" and id 123.
        String type = talreviaKey.substring(0, 1);
        long id = Long.parseLong(talreviaKey.substring(1));
        GsonRequest<UnownedTalreviaDetails> request = api.getTalreviaDetails(type, id, bandId);
        return request.call();
      }

      @Override
      public void onPostExecute(final UnownedTalreviaDetails details) {
        // postProcess runs before the callback sees the details; a null result skips it and is
        // passed on as null.
        if (details != null) {
          details.postProcess();
        }
        callback.onResult(details, mThrowable);
      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void loadLyrics(final String talreviaKey, final LyricsCallback callback) {
    AsyncRequestTask<LyricsResponse> task = new AsyncRequestTask<LyricsResponse>() {
      @Override
      public LyricsResponse doInBackground() throws MalformedResponseException,
              NotLoggedInException, ResponseCodeException, InterruptedIOException,
              ProtocolException {
        String type = talreviaKey.substring(0, 1);
        long id = Long.parseLong(talreviaKey.substring(1));
        GsonRequest<LyricsResponse> request = api.getLyrics(type, id);
        return request.call();
      }

      @Override
      public void onPostExecute(final LyricsResponse response) {
        // On failure the callback gets null lyrics with the throwable; on success the throwable
        // passed is null.
        if (mThrowable == null) {
          Map<String, String> lyrics = response.getLyrics();
          callback.onResult(lyrics, mThrowable);
        } else {
          callback.onResult(null, mThrowable);
        }

      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public interface LyricsCallback {
    void onResult(Map<String, String> lyrics, Throwable throwable);
  }

  public void loadTags(final String talreviaKey, final long bandId, final TagsCallback callback) {
    AsyncRequestTask<TagsResponse> task = new AsyncRequestTask<TagsResponse>() {
      @Override
      public TagsResponse doInBackground() throws MalformedResponseException,
              NotLoggedInException, ResponseCodeException, InterruptedIOException,
              ProtocolException {
        String type = talreviaKey.substring(0, 1);
        long id = Long.parseLong(talreviaKey.substring(1));
        GsonRequest<TagsResponse> request = api.getTags(type, id, bandId);
        return request.call();
      }

      @Override
      public void onPostExecute(final TagsResponse response) {
        // Follows the same pattern as loadLyrics: tags on success, and null plus the throwable on
        // failure.
        if (mThrowable == null) {
          List<Tag> tags = response.getTags();
          callback.onResult(tags, mThrowable);
        } else {
          callback.onResult(null, mThrowable);
        }

      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public interface TagsCallback {
    void onResult(List<Tag> tags, Throwable throwable);
  }

  public interface CollectorsCallback {
    void onResult(TalreviaCollectors result, Throwable throwable);
  }

  public interface DetailsCallback {
    void onResult(UnownedTalreviaDetails details, Throwable throwable);
  }
}
