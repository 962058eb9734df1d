/*
 * Lays out the search list as four fixed groups in this order: an optional genre hint, a header
 * shown only above recents, the recent searches and the live results. Recents and live results
 * never show together: as soon as results is non-empty, the header and recent groups report no
 * children. Each group maps to one view type, and every bound holder receives the shared listener
 * and the live result count.
 */
package app.search;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.shared.data.Genre;

import java.util.ArrayList;
import java.util.List;

import app.search.ui.GenreNudgeHolder;
import app.search.ui.PlaceholderHolder;
import app.search.ui.SearchResultHolder;

import app.search3.RecentSearches;

import app.search4.GroupedAdapter;

public class SearchResultsAdapter extends GroupedAdapter<RecyclerView.ViewHolder> {
    /**
     * Final list whose contents setResults replaces; its emptiness decides whether recents are
     * shown.
     */
    public final List<SearchResult> results;
    /**
     * The list returned by RecentSearches at construction, read afresh by each count and bind.
     */
    public final List<SearchResult> recentResults;
    public final SearchResultListener listener;
    /**
     * Null hides the genre hint group.
     */
    public Genre genre;

    /**
     * Group indexes handed to GroupedAdapter; getGroupCount reports GROUP_COUNT, so indexes 0 to 3
     * are queried.
     */
    private static final int GROUP_DISCOVER_HINT = 0;
    private static final int GROUP_RECYCLER_HEADER = 1;
    private static final int GROUP_RECENT_SEARCHES = 2;
    private static final int GROUP_SEARCH_RESULTS = 3;
    private static final int GROUP_COUNT = 4;

    /**
     * View types start at 100, apart from the group indexes; any other type falls to
     * SearchResultHolder in onCreateViewHolder.
     */
    private static final int CHILD_TYPE_GENRE_HINT = 100;
    private static final int CHILD_TYPE_PLACEHOLDER = 101;
    private static final int CHILD_TYPE_SEARCH_RESULT = 102;

    /**
     * Implemented by SearchFragment's resultListener and passed unchanged to every bound holder.
     */
    public interface SearchResultListener {
        void onQuerySubmitted(String query, int pos);
        void onResultTapped(SearchResult result);

        void onResultMenuRequested(SearchResult result, View anchor);

        void onResultClicked(SearchResult result, boolean recent, int pos, int resultPos);
        void onResultLongPress(SearchResult result, View anchor);
    }

    public SearchResultsAdapter(SearchResultListener listener) {
        this.results = new ArrayList<>();
        this.recentResults = RecentSearches.getInstance().getRecent();
        this.listener = listener;
        this.genre = null;
    }

    // Adapter
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case CHILD_TYPE_GENRE_HINT:
                return new GenreNudgeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_header_holder, parent, false));
            case CHILD_TYPE_PLACEHOLDER:
                return new PlaceholderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_results_header, parent, false));
            default:
                return new SearchResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result, parent, false));
        }
    }

    @Override
    public int getChildCount(int group) {
        // Example: no results, three recents and a genre give 1, 1, 3 and 0 children; five results
        // with no genre give 0, 0, 0 and 5.
        switch (group) {
            case GROUP_DISCOVER_HINT: return genre == null ? 0 : 1;
            case GROUP_RECYCLER_HEADER: return results.isEmpty() && !recentResults.isEmpty() ? 1 : 0;
            case GROUP_RECENT_SEARCHES: return results.isEmpty() ? recentResults.size() : 0;
            case GROUP_SEARCH_RESULTS: return results.size();
            default: return 0;
        }
    }

    @Override
    public int getChildViewType(int parentGroup, int childPosition) {
        switch (parentGroup) {
            case GROUP_DISCOVER_HINT:
                return CHILD_TYPE_GENRE_HINT;
            case GROUP_RECYCLER_HEADER: return CHILD_TYPE_PLACEHOLDER;
            case GROUP_RECENT_SEARCHES:
            case GROUP_SEARCH_RESULTS: return CHILD_TYPE_SEARCH_RESULT;
            default: {
                return 0;
            }
        }
    }

    @Override
    public int getGroupCount() {
        return GROUP_COUNT;
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int parentGroup, int childPosition) {
        // The holder type is checked before casting, so a holder of another type is left unbound.
        switch (getChildViewType(parentGroup, childPosition)) {
            case CHILD_TYPE_GENRE_HINT: {
                if (holder instanceof GenreNudgeHolder) {
                    ((GenreNudgeHolder)holder).bind(genre, listener, results.size());
                }
                break;
            }
            case CHILD_TYPE_PLACEHOLDER: {
                break;
            }
            default: {
                if (holder instanceof SearchResultHolder) {
                    boolean isRecentSearches = parentGroup == GROUP_RECENT_SEARCHES;
                    // childPosition indexes the list of its own group, recents or results, so the
                    // two positions never mix.
                    List<SearchResult> list = isRecentSearches ? recentResults : results;
                    ((SearchResultHolder) holder).bind(list.get(childPosition), isRecentSearches, listener, results.size());
                }
                break;
            }
        }
    }

    public boolean hasRecentResults() {
        return !recentResults.isEmpty();
    }

    public void clearGenre() {
        // Only the hint group is refreshed, since no other count depends on genre.
        this.genre = null;
        notifyGroupChanged(GROUP_DISCOVER_HINT);
    }

    public void refreshEmptyState() {
        // The recent group always refreshes; the header only when no recents remain, since that is
        // when its count drops to zero.
        notifyGroupChanged(GROUP_RECENT_SEARCHES);
        if (recentResults.isEmpty()) {
            notifyGroupChanged(GROUP_RECYCLER_HEADER);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setResults(List<SearchResult> results) {
        this.results.clear();
        this.results.addAll(results);
        notifyDataSetChanged();
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
        notifyGroupChanged(GROUP_DISCOVER_HINT);
    }
}
