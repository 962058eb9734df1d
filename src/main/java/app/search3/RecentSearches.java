package app.search3;

import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.tellato.search.data.SiteSearchResponse;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a persisted list of recent search results and runs site searches.
 */
public class RecentSearches
{
    /**
     * Guards task only.
     */
    public final Object lock = new Object();
    public final List<SearchResult> recent = new ArrayList<SearchResult>();
    public AsyncRequestTask<SiteSearchResponse> task;

    /**
     * Loading here means the singleton already holds the persisted list on its first getInstance
     * call.
     */
    public RecentSearches()
    {
        loadRecent();
    }

    public static RecentSearches getInstance()
    {
        return RecentSearchesHolder.instance;
    }

    // returns the new list of recent items
    public List<SearchResult> addRecent(SearchResult result)
    {
        // Removing by equals first moves an existing entry to the front instead of adding a
        // duplicate. The list is then trimmed to 30 and persisted.
        recent.remove(result);
        recent.add(0, result);

        trimRecent();
        saveRecent();
        // Returns the live list, not a copy.
        return recent;
    }

    /**
     * Sets the match details and extracts owned/wishlist data supplies in the results.
     * @param query      The query string, used to compute a match part
     * @param results    The results to compute match details for
     * @param loggedIn   Whether owned/wishlist data should be looked up
     */
    public final void computeMatches(String query, List<SearchResult> results, boolean loggedIn)
    {
        for(SearchResult result : results)
        {
            result.computeMatchDetails(query);

            // Owned and wishlisted are looked up only for talrevia-type results when logged in.
            // Other results keep whatever values they already had.
            if(result.isTalreviaType() && loggedIn)
            {
                ModelController c = ModelController.getInstance();

                // Type "a" checks only the talrevia key. Other types count as owned if either the
                // track ID or its talrevia key is owned.
                if(result.getType().equals("a"))
                {
                    result.setOwned(c.hasCollectionEntry(result.getTralbumkey()));
                }
                else
                {
                    result.setOwned(c.hasCollectionTrack(result.getID()) || c.hasCollectionEntry(result.getTralbumkey()));
                }

                result.setWishlisted(ModelController.getInstance().hasWishlistEntry(result.getTralbumkey()));
            }
        }
    }

    public void cancel()
    {
        synchronized(lock)
        {
            if(task != null)
            {
                task.cancel(true);
            }
            task = null;
        }
    }

    public List<SearchResult> getRecent()
    {
        return recent;
    }

    public final void loadRecent()
    {
        try
        {
            // The list is stored as JSON under this cookie-store key. If no value is stored, Gson
            // returns null and nothing is added. Any exception is logged and leaves the list as it
            // was.
            String results = Platform.getPreferences().getString("com.mivevex.Search.recent_results");
            Type listType = TypeToken.getParameterized(List.class, SearchResult.class).getType();

            List<SearchResult> cookieRecent = BCGson.getCustomGson().fromJson(results, listType);

            if(cookieRecent != null)
            {
                recent.addAll(cookieRecent);
                trimRecent();
            }
        }
        catch(Exception ex)
        {
            BCLog.DATA_LOG.errorException(ex, "Error loading recent search results.");
        }
    }

    // returns the new list of recent items
    public List<SearchResult> removeRecent(SearchResult result)
    {
        // Removing an entry that is not present still rewrites the stored list.
        recent.remove(result);
        saveRecent();
        return recent;
    }

    public final void saveRecent()
    {
        Gson gson = BCGson.getCustomGson();
        Platform.getPreferences().putString("com.mivevex.Search.recent_results",
            gson.toJson(recent));
    }

    public void search(
            final String query,
            final String filter,
            final SearchCallback callback)
    {
        cancel();

        this.task = new AsyncRequestTask<SiteSearchResponse>()
        {
            @Override
            public SiteSearchResponse doInBackground()
                throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException
            {
                return FuzzySearchApi.getInstance().buildRequest(query, filter).call();
            }

            @Override
            public void onPostExecute(SiteSearchResponse response)
            {
                if(!isCancelled() && callback != null)
                {
                    if(response == null)
                    {
                        callback.onResults(null, mThrowable);
                    }
                    else
                    {
                        // computeMatches changes the response results in place before delivery,
                        // using the login state at delivery time.
                        computeMatches(query, response.getResults(), Login.getInstance().isLoggedIn());
                        callback.onResults(response.getResults(), mThrowable);
                    }
                }
                synchronized(lock)
                {
                    task = null;
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class RecentSearchesHolder
    {
        public static final RecentSearches instance = new RecentSearches();
    }

    public final void trimRecent()
    {
        // Keeps the first 30 entries, the most recent ones; 33 entries lose the last 3. At exactly
        // 30 the cleared range is empty.
        if(recent.size() >= 30)
        {
            recent.subList(30, recent.size()).clear();
        }
    }
}
