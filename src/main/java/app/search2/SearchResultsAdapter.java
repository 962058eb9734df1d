/*
 * Lays out search rows for GroupedAdapter as four fixed groups in order: an optional genre hint
 * row, a placeholder row, secondary results and main results. Which groups have children depends
 * on the current genre and on whether the main results are empty, so secondary results and the
 * placeholder appear only when there are no main results. View types map each group to a holder,
 * and binding picks the matching list by group.
 */
package app.search2;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.search.SearchResultsAdapter.SearchResultListener;
import app.search.ui.GenreNudgeHolder;
import app.search.ui.PlaceholderHolder;
import app.search.ui.SearchResultHolder;
import app.search4.GroupedAdapter;

import com.mivevex.android.R;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.shared.data.Genre;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends GroupedAdapter<RecyclerView.ViewHolder> {
    // groups
    private static final int MATCH_HEADER = 0;
    private static final int EVERGREEN_HEADER = 1;
    private static final int DISCOVERY_HEADER = 2;
    private static final int RESULTS = 3;
    private static final int HEADER_COUNT = 4;

    // child view types
    private static final int CHILD_VIEW_TYPE_NONE = 0;
    /**
     * Returned by getChildViewType; onCreateViewHolder builds a result holder for any type other
     * than genre or placeholder.
     */
    private static final int CHILD_VIEW_TYPE_GENRE = 100;
    private static final int CHILD_VIEW_TYPE_PLACEHOLDER = 101;
    private static final int CHILD_VIEW_TYPE_RESULT = 102;

    public final SearchResultListener resultListener;
    public final List<SearchResult> results = new ArrayList<>();
    /**
     * Shown in the discovery group only while results is empty, with the placeholder row above
     * them.
     */
    public final List<SearchResult> secondaryResults = new ArrayList<>();

    public Genre genre;

    public SearchResultsAdapter(SearchResultListener resultListener) {
        super();
        genre = null;
        this.resultListener = resultListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case CHILD_VIEW_TYPE_PLACEHOLDER:
                return new PlaceholderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_results_header, parent, false));
            case CHILD_VIEW_TYPE_GENRE:
                return new GenreNudgeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_header_holder, parent, false));
            default:
                return new SearchResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result, parent, false));
        }
    }

    @Override
    public int getChildCount(int groupIndex) {
        // Example: with a genre, no results and 3 secondary results the groups hold 1, 1, 3 and 0
        // rows; once 5 results are set they hold 1, 0, 0 and 5.
        switch (groupIndex) {
            case MATCH_HEADER:
                return genre == null ? 0 : 1;
            case EVERGREEN_HEADER: {
                return results.isEmpty() && !secondaryResults.isEmpty() ? 1 : 0;
            }
            case DISCOVERY_HEADER:
                return results.isEmpty() ? secondaryResults.size() : 0;
            case RESULTS:
                return results.size();
        }
        return 0;
    }

    @Override
    public int getChildViewType(int groupIndex, int childIndex) {
        switch (groupIndex) {
            case MATCH_HEADER:
                return CHILD_VIEW_TYPE_GENRE;
            case EVERGREEN_HEADER:
                return CHILD_VIEW_TYPE_PLACEHOLDER;
            case DISCOVERY_HEADER:
            case RESULTS:
                return CHILD_VIEW_TYPE_RESULT;
        }
        return CHILD_VIEW_TYPE_NONE;
    }

    @Override
    public int getGroupCount() {
        return HEADER_COUNT;
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupIndex, int childIndex) {
        // childIndex counts within the group, so it indexes secondaryResults in the discovery
        // group and results in the results group; the instanceof checks skip binding when the
        // holder is of another class.
        int viewType = getChildViewType(groupIndex, childIndex);
        switch (viewType) {
            case CHILD_VIEW_TYPE_NONE:
                break;
            case CHILD_VIEW_TYPE_GENRE:
                if (holder instanceof GenreNudgeHolder) {
                    GenreNudgeHolder genreHolder = (GenreNudgeHolder) holder;
                    // Both holders also receive the total number of main results.
                    genreHolder.bind(genre, resultListener, results.size());
                }
                break;
            case CHILD_VIEW_TYPE_PLACEHOLDER:
                break;
            case CHILD_VIEW_TYPE_RESULT:
                if (holder instanceof SearchResultHolder) {
                    boolean isDiscover = groupIndex == DISCOVERY_HEADER;
                    List<SearchResult> searchResults = isDiscover ? secondaryResults : results;
                    ((SearchResultHolder) holder).bind(searchResults.get(childIndex), isDiscover, resultListener, results.size());
                }
                break;
        }
    }

    public boolean hasSecondaryResults() {
        return !secondaryResults.isEmpty();
    }

    public void clearGenre() {
        genre = null;
        notifyGroupChanged(MATCH_HEADER);
    }

    /**
     * Copies the list into the adapter's own list and refreshes everything, since a change can
     * move rows between the placeholder, discovery and results groups.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setResults(List<SearchResult> newResults) {
        results.clear();
        results.addAll(newResults);
        notifyDataSetChanged();
    }

    /**
     * Only the match group is refreshed; its size switches between 0 and 1 with genre.
     */
    public void setGenre(Genre forGenre) {
        genre = forGenre;
        notifyGroupChanged(MATCH_HEADER);
    }
}
