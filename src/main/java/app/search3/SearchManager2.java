/*
 * Fuzzy-searches data held locally in ModelController rather than a server. Collection entries,
 * tracks, bands, playlists and wishlist entries are wrapped as SearchResults, and
 * FuzzyMatcher.topMatches scores each result's facets through SearchFacetScorer. dedupeAndSort
 * then merges duplicates, orders them and copies the match part and highlights onto each result.
 * Both search methods run this on the thread-pool executor and report through SearchCallback. Each
 * call first cancels the pending task; lock guards the task field during cancellation and
 * completion.
 */
package app.search3;

import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.PlaylistEntry;
import com.mivevex.tellato.search.data.SearchFacet;
import com.mivevex.tellato.search.data.SearchFilter;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.tellato.wishlist.data.WishlistEntry;
import com.mivevex.shared.util.AsyncTask;

import app.fuzzy.FuzzyMatchSource;
import app.fuzzy.FuzzyMatcher;
import app.fuzzy.ScoredItem;
import util.AsyncRequestTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Global singleton manager class for search features
 */
public class SearchManager2
{
    /**
     * Monitor for task; cancel and each task's onPostExecute hold it while they touch the field.
     */
    public final Object lock = new Object();
    public AsyncRequestTask<List<SearchResult>> task;

    public static SearchManager2 getInstance()
    {
        return SearchManagerHolder.instance;
    }

    /**
     * Cancels the pending search with interruption allowed and clears task, so a second cancel
     * does nothing until a new search starts.
     */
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

    /**
     * Gathers candidates for one filter value. When SearchFilter.fromValue gives null, every
     * source is used; otherwise only the branch matching the filter adds anything, so a filter
     * with no branch here yields an empty list. An item reached from two sources with the same
     * type and ID is merged later by dedupeAndSort.
     */
    public final List<SearchResult> localResults(String filter)
    {
        List<SearchResult> results = new ArrayList<SearchResult>();
        ModelController c = ModelController.getInstance();
        SearchFilter selectedFilter = SearchFilter.fromValue(filter);

        if(selectedFilter == null)
        {
            // get all local suggestions
            for(CollectionEntry entry : c.getCollectionEntries().values())
            {
                results.add(new SearchResult(entry));
            }
            for(CollectionEntry entry : c.getCollectionTracks(true).values())
            {
                results.add(new SearchResult(entry));
            }
        }
        else
        {
            if(selectedFilter == SearchFilter.DOWNLOAD)
            {
                for(CollectionEntry entry : c.getCachedCollectionEntries())
                {
                    results.add(new SearchResult(entry));
                }
            }
            if(selectedFilter == SearchFilter.ALBUM)
            {
                for(CollectionEntry entry : c.getCollectionEntries().values())
                {
                    // Only collection items whose talrevia type is "a" are kept.
                    if(entry.getTalreviaType().equals("a"))
                    {
                        results.add(new SearchResult(entry));
                    }
                }
            }
            if(selectedFilter == SearchFilter.TRACK)
            {
                for(CollectionEntry entry : c.getCollectionTracks(false).values())
                {
                    results.add(new SearchResult(entry));
                }
            }
        }

        if(selectedFilter == null || selectedFilter == SearchFilter.BAND)
        {
            for(ModelController.CollectionBand collectionBand : c.getCollectionBands().values())
            {
                results.add(new SearchResult(collectionBand));
            }
        }

        if(selectedFilter == null || selectedFilter == SearchFilter.PLAYLIST)
        {
            for(PlaylistEntry playlistEntry : c.getPlaylistEntries().values())
            {
                results.add(new SearchResult(playlistEntry));
            }
        }

        if(selectedFilter == null || selectedFilter == SearchFilter.WISHLIST)
        {
            for(WishlistEntry wishlistEntry : c.getWishlistEntries().values())
            {
                results.add(new SearchResult(wishlistEntry));
            }
        }

        return results;
    }

    /**
     * Builds the same collection entries and tracks as the unfiltered branch of localResults,
     * without bands, playlists or wishlist entries; within this class only searchAboveScore uses
     * it.
     */
    public final List<SearchResult> collectionResults()
    {
        List<SearchResult> collectionResults = new ArrayList<SearchResult>();
        ModelController c = ModelController.getInstance();
        for(CollectionEntry entry : c.getCollectionEntries().values())
        {
            collectionResults.add(new SearchResult(entry));
        }

        for(CollectionEntry entry : c.getCollectionTracks(true).values())
        {
            collectionResults.add(new SearchResult(entry));
        }

        return collectionResults;
    }


    /**
     * Lets FuzzyMatcher treat each SearchResult as a container whose SearchFacets are matched one
     * by one. Lower-casing uses the English locale, so matching does not follow the device
     * locale's case rules.
     */
    public static class SearchFacetScorer implements FuzzyMatchSource<SearchResult, SearchFacet>
    {
        @Override
        public String normalizeTarget(String target)
        {
            if(target == null) return null;
            return target.toLowerCase(Locale.ENGLISH);
        }

        @Override
        public String normalizeQuery(String query)
        {
            if(query == null) return null;
            return normalizeTarget(query)
                       .replaceAll("\\s", ""); // allow "blue poles" to match "bluepoles"
        }

        @Override
        public List<Integer> computeHighlights(String query, SearchResult container, SearchFacet target)
        {
            // Highlights put the query through normalizeTarget, not normalizeQuery, so its spaces
            // are kept when positions are computed against the facet text.
            return FuzzyMatcher
                       .highlightMatches(normalizeTarget(query),
                                normalizeTarget(target.getText()));
        }

        @Override
        public List<ScoredItem<SearchResult, SearchFacet>> getCandidates(String query, SearchResult container)
        {
            List<ScoredItem<SearchResult, SearchFacet>> matches = new ArrayList<ScoredItem<SearchResult, SearchFacet>>(2);
            for(SearchFacet facet : container.getSearchFacets())
            {
                // The facet text also goes through normalizeQuery, so its whitespace is stripped
                // too. A null score means this facet did not match: scores are costs, and the
                // cut-off of 100 drops a facet once two characters of the query are missing
                // before enough of it matched.
                Integer score = FuzzyMatcher.score(query, normalizeQuery(facet.getText()), 100);
                if(score != null)
                {
                    // Each matching facet overwrites the container's score, so the raw score of
                    // the last matching facet stays on the result. Facets scoring 10 then 40 leave
                    // 40, and that is the value searchAboveScore compares.
                    container.setScore(score);
                    // The ranking score is the raw cost scaled by the facet bonus and truncated,
                    // for example 40 with bonus 1.5 gives 60; dedupeAndSort compares this scaled
                    // value.
                    matches.add(new ScoredItem<SearchResult, SearchFacet>((int)(score * facet.getBonus()), container, facet));
                }
            }
            return matches;
        }
    }

    /**
     * Runs a filtered local search and hands the deduplicated, sorted top matches to callback.
     * Starting it cancels an earlier search or searchAboveScore task, since both share task.
     */
    public void search(final String query, final String filter, final SearchCallback callback)
    {
        cancel();

        this.task = new AsyncRequestTask<List<SearchResult>>()
        {
            @Override
            public List<SearchResult> doInBackground()
            {
                List<SearchResult> local_results = localResults(filter);
                List<ScoredItem<SearchResult, SearchFacet>> fuzzy_matches =
                    FuzzyMatcher.topMatches(query, local_results, 100, new SearchFacetScorer());
                return dedupeAndSort(fuzzy_matches);
            }

            @Override
            public void onPostExecute(List<SearchResult> results)
            {
                // A cancelled task delivers nothing, and a null callback is skipped. Task is
                // cleared either way, if it still holds this task.
                if(!isCancelled() && callback != null)
                {
                    callback.onResults(results, mThrowable);
                }
                synchronized(lock)
                {
                    // Comparing with this task object stops a task that finishes late from
                    // clearing a newer task that a later call has already stored.
                    if(task == this) task = null;
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Searches the collection only. Results pass when the raw score set in getCandidates (a cost,
     * lower is better) is strictly below minimumScore, not the bonus-weighted one.
     */
    public void searchAboveScore(final String query, final int minimumScore, final SearchCallback callback)
    {
        cancel();

        this.task = new AsyncRequestTask<List<SearchResult>>()
        {
            @Override
            public List<SearchResult> doInBackground()
            {
                List<SearchResult> local_results = collectionResults();
                List<ScoredItem<SearchResult, SearchFacet>> fuzzy_matches =
                    FuzzyMatcher.topMatches(query, local_results, 100, new SearchFacetScorer());
                return dedupeAndSort(fuzzy_matches);
            }

            @Override
            public void onPostExecute(List<SearchResult> results)
            {
                if(!isCancelled() && callback != null)
                {
                    List<SearchResult> matchedResults = new ArrayList<SearchResult>();
                    for(SearchResult result : results)
                    {
                        // Only a strictly lower score passes: with minimumScore 50, a result left
                        // at 40 is delivered and one at 50 is dropped.
                        if(result.getScore() < minimumScore)
                        {
                            matchedResults.add(result);
                        }
                    }
                    callback.onResults(matchedResults, mThrowable);
                }
                synchronized(lock)
                {
                    if(task == this) task = null;
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class SearchManagerHolder
    {
        public static final SearchManager2 instance = new SearchManager2();
    }

    /**
     * Keeps one match per type and ID, sorts the survivors by ScoredItem's own ordering and writes
     * the winning facet's match part and highlights onto each SearchResult in place. An empty
     * input returns an empty list without building the map.
     */
    public final List<SearchResult> dedupeAndSort(List<ScoredItem<SearchResult, SearchFacet>> matches)
    {
        List<SearchResult> results = new ArrayList<SearchResult>(matches.size());

        // de-dupe
        if(!matches.isEmpty())
        {
            Map<String, ScoredItem<SearchResult, SearchFacet>> map =
                new HashMap<String, ScoredItem<SearchResult, SearchFacet>>(matches.size());

            for(ScoredItem<SearchResult, SearchFacet> match : matches)
            {
                // The key joins type and ID, so results of different types that share ID 7 get
                // keys such as "a:7" and "b:7" and stay separate.
                String key = match.item.getType() + ":" + match.item.getID();
                ScoredItem<SearchResult, SearchFacet> existing = map.get(key);
                // A lower weighted score normally wins, so scores 30 then 20 keep 20. A type "b"
                // match always replaces the stored one, so for "b" the last match in input order
                // wins: 20 then 30 keeps 30.
                if(existing == null || match.score < existing.score || match.item.getType().equals("b"))
                {
                    map.put(key, match);
                }
            }

            List<ScoredItem<SearchResult, SearchFacet>> sorted =
                new ArrayList<ScoredItem<SearchResult, SearchFacet>>(map.values());
            Collections.sort(sorted);

            for(ScoredItem<SearchResult, SearchFacet> match : sorted)
            {
                SearchResult result = match.item;
                result.setMatchPart(match.extra.getMatchPart());
                result.setMatchDetails(match.highlights);
                results.add(result);
            }
        }

        return results;
    }
}
