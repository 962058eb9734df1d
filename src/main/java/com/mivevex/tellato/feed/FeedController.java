/*
 * Holds the app-wide feed state: the last FeedResponse, whether it came from the disk cache,
 * follow counts and per-tab newness tokens. Building the static instance reads saved tokens from
 * preferences, then any cached feed JSON from the cache directory. Network fetches run on the
 * shared AsyncTask pool. They only refresh follow counts before passing the result to a
 * FeedCallback. A caller passes a loaded response to onFeedLoaded, which post-processes it, stores
 * it through setResponse and queues a disk write. Disk writes and cache deletion share one
 * single-thread executor, so they run in the order they were queued.
 */
package com.mivevex.tellato.feed;

import feed.FeedApi;

import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import util.AsyncRequestTask;

public class FeedController {

    public static final BCLog log = BCLog.DATA_LOG;

    /**
     * Tab keys accepted for newness tokens; loadNewnessTokens keeps only these keys, which match
     * the FeedTab story groups.
     */
    public static final Set<String> tabNames;

    public final String tokensKey = "com.mivevex.Feed.feed_tokens";

    public final FeedApi feedApi;
    public final WeakObservable newnessObservable = new WeakObservable("Feed.newness");
    /**
     * One worker thread, so persistFeed and clearCache tasks never overlap and run in submit
     * order.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public FeedResponse feedResponse;

    /**
     * Tab name to token map read from preferences and used only when no tokenSource is set; values
     * may be null.
     */
    public Map<String, String> newnessTokens;

    public int followingFansCount = 0; // # of fans that I follow
    public int followingBandsCount = 0; // # of bands that I follow
    public int followingDiscoverCount = 0; // # of discover genres that I follow

    public ShowState showState = ShowState.NOT_SHOWING;

    public boolean loading = false;
    // True if feed comes from local cache
    public boolean fromCache = false;

    public TokenSource tokenSource;

    static {
        tabNames = new HashSet<>();
        tabNames.add("featured");
        tabNames.add("feed");
        tabNames.add("messages");
    }

    /**
     * Ties each tab to its numeric value and to the tab string also used in tabNames and
     * FeedNewCounts.
     */
    public enum FeedTab {
        FEATURED(0, "featured"), MUSIC_FEED(1, "feed"), MESSAGES(2, "messages");

        private final int value;
        private final String storyGroup;
        public static List<FeedTab> allValues;

        static {
            allValues = Arrays.asList(FeedTab.FEATURED, FeedTab.MUSIC_FEED, FeedTab.MESSAGES);
        }

        FeedTab(int value, String storyGroup) {
            this.value = value;
            this.storyGroup = storyGroup;
        }

        /**
         * Inverse of getValue; any number outside 0 to 2 throws rather than returning null.
         */
        public static FeedTab fromValue(int value) {
            switch (value) {
            case 0:
                return FEATURED;
            case 1:
                return MUSIC_FEED;
            case 2:
                return MESSAGES;
            default:
                throw new RuntimeException("Unknown feed tab value: " + value);
            }
        }

        public String getStoryGroup() {
            return storyGroup;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ShowState {
        NOT_SHOWING, SHOWING_WITHOUT_FOLLOWS, SHOWING_WITH_FOLLOWS
    }

    public interface TokenSource {
        Map<String, String> getTokens();
    }

    /**
     * Created eagerly at class load, so the constructor's preference and disk reads run on
     * whichever thread first touches this class.
     */
    public static FeedController instance = new FeedController();

    public static FeedController getInstance() {
        return instance;
    }

    /**
     * Clears the loading flag first, even if processing then fails. postProcess can throw, for
     * example IllegalStateException when the same response is passed twice. Such an error is
     * logged, the stored response stays as it was and nothing is written to disk. The Throwable
     * argument is not read.
     */
    public void onFeedLoaded(final FeedResponse response, Throwable e) {
        loading = false;
        Exception ex = null;
        try {
            response.postProcess();
            updateFollowCounts(response);
            setResponse(response, false);
        } catch (Exception err) {
            ex = err;
            log.errorException(err, "Failed to process loaded feed response");
        }

        // Only a successfully stored response is written, and the write is queued so file I/O
        // stays off the caller's thread.
        if (ex == null) {
            // cache this out for next time
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    persistFeed(response);
                }
            });
        }
    }

    /**
     * Clears the in-memory feed data and deletes the disk cache json file.
     */
    public void clearCache() {
        // Runs on the executor so the delete comes after any persistFeed write queued earlier; the
        // in-memory response is also cleared on that thread, not immediately.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setResponse(null, false);
                File cacheFile = getCacheFile();
                log.debug("Deleting feed cache file", cacheFile);
                if (!cacheFile.delete()) {
                    log.info("Failed to delete feed cache file");
                }
            }
        });
    }

    public final File getCacheFile() {
        File dir = Platform.getConfiguration().getCacheDirectory();
        return new File(dir, "FeedCache.json");
    }

    /**
     * A tokenSource, when set, takes priority over the tokens loaded from preferences.
     */
    public Map<String, String> getNewnessTokens() {
        if (tokenSource != null) {
            return tokenSource.getTokens();
        } else {
            return newnessTokens;
        }
    }

    /**
     * Joins tab:token pairs with commas and skips tabs whose token is null. For example, featured
     * to a1, feed to null and messages to m9 gives featured:a1,messages:m9, with pair order
     * following the map's iteration. Returns null rather than an empty string when no tab has a
     * token.
     */
    public String buildNewnessParam() {
        Map<String, String> tokenMap = getNewnessTokens();
        String param = "";
        for (String feedTab : tokenMap.keySet()) {
            String token = tokenMap.get(feedTab);
            if (token != null) {
                if (!param.isEmpty()) {
                    param += ",";
                }
                param += feedTab + ":" + token;
            }
        }
        return param.isEmpty() ? null : param;
    }

    /**
     * Fills feedResponse from the cache JSON only while no response is stored yet, so a result
     * already set from the network is not replaced by older disk data. A missing file, a null
     * parse or any read or processing error leaves state unchanged.
     */
    public void loadCache() {
        final File cacheJsonFile = getCacheFile();
        if (!cacheJsonFile.exists()) {
            log.debug("Feed cache json file doesn't exist");
            return;
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(cacheJsonFile), "UTF-8"))) {
            FeedResponse response = BCGson.getCustomGson().fromJson(reader, FeedResponse.class);
            if (response == null) {
                log.error("Parsing feed cache file as json resulted in null");
                return;
            } else if (feedResponse != null) {
                // Data already loaded from the network is newer than the local cache.
                log.debug("Ignoring cached feed data because app has already bootstrapped");
                return;
            }
            log.info("Loading cached feed at", cacheJsonFile);
            // Needed because the postProcessed flag is transient and never saved, so cached JSON
            // always parses as unprocessed.
            response.postProcess();
            setResponse(response, true);
        } catch (Throwable e) {
            log.errorException(e, "Failed to load feed cache json file");

        }

    }

    public interface FeedCallback {
        default void onPageLoaded(FeedResponse response, Throwable t) {
        }

        default void onFeedLoaded(FeedResponse response, Throwable t) {
        }
    }

    /**
     * Fetches the newest feed for the given direction on the AsyncTask pool. The result is not
     * stored here. Follow counts are updated only for a non-null result, then the callback's
     * onFeedLoaded gets the result and any request error.
     */
    public void fetchFeed(final String direction, final FeedCallback callback) {
        new AsyncRequestTask<FeedResponse>() {
            @Override
            public FeedResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return feedApi.fetchFeedHead(direction).call();
            }
            @Override
            public void onPostExecute(FeedResponse result) {
                updateFollowCounts(result);
                if (callback != null) {
                    callback.onFeedLoaded(result, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as fetchFeed, but requests stories older than olderToken for key and reports
     * through onPageLoaded.
     */
    public void fetchFeedPage(final String key, final String olderToken, final FeedCallback callback) {
        new AsyncRequestTask<FeedResponse>() {
            @Override
            public FeedResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return feedApi.fetchFeedOlder(key, olderToken).call();
            }
            @Override
            public void onPostExecute(FeedResponse result) {
                updateFollowCounts(result);
                if (callback != null) {
                    callback.onPageLoaded(result, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When parsing yields a map, the result holds one entry per name in tabNames, null for tabs
     * the saved map lacks, and drops other keys. A missing value, a null parse or any error leaves
     * an empty map instead.
     */
    public final void loadNewnessTokens() {
        try {
            String tokensJson = Platform.getPreferences().getString(tokensKey);

            Type type = TypeToken.getParameterized(Map.class, String.class, String.class).getType();
            Map<String, String> tokenMap = (Map<String, String>) BCGson.getCustomGson().fromJson(tokensJson, type);

            if (tokenMap == null) {
                newnessTokens = new HashMap<>();
            } else {
                Map<String, String> retMap = new HashMap<String, String>();
                for (String feedType : tabNames) {
                    retMap.put(feedType, tokenMap.get(feedType));
                }

                newnessTokens = retMap;
            }
        } catch (Exception e) {
            log.errorException(e, "Error loading feed newness tokens.");
            newnessTokens = new HashMap<>();
        }
    }

    /**
     * Loads tokens and then the disk cache synchronously, so creating the instance pays for both
     * reads.
     */
    public FeedController() {
        feedApi = FeedApi.getInstance();
        loadNewnessTokens();
        loadCache();

    }

    /**
     * Synchronized so the response and its fromCache flag change together; callers' threads and
     * the executor thread in clearCache both call it.
     */
    public final synchronized void setResponse(FeedResponse response, boolean fromCache) {
        feedResponse = response;
        this.fromCache = fromCache;
    }

    public void setTokenSource(TokenSource tokenSource) {
        this.tokenSource = tokenSource;
    }

    /**
     * A null response, as after a failed fetch, leaves the previous counts in place.
     */
    public final void updateFollowCounts(FeedResponse response) {
        if (response != null) {
            followingFansCount = response.getFollowingFansCount();
            followingBandsCount = response.getFollowingBandsCount();
            followingDiscoverCount = response.getFollowingDiscoverCount();
        }
    }

    /**
     * Overwrites the cache file with the response as UTF-8 JSON; any failure is only logged.
     */
    public final void persistFeed(FeedResponse response) {
        log.debug("Persisting feed data to", getCacheFile());
        try (BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(getCacheFile()), "UTF-8"))) {
            BCGson.getCustomGson().toJson(response, out);
        } catch (Throwable e) {
            log.errorException(e, "Failed to write feed data to json file");
            return;
        }

    }

}
