/*
 * Runs the search screen: every change of the search text goes to onQueryChanged, which stores the
 * query, checks it against known genres and asks RecentSearches for results with this fragment as
 * the callback. onResults fills the SearchResultsAdapter and switches between the empty, offline
 * and results views, while the filter tabs re-run the current query through setFilter. The
 * progress bar only appears if a reply takes longer than half a second. Query, filter and the
 * voice flag are saved across recreation, and a query passed in the arguments is applied once from
 * onResume as if spoken.
 */
package app.search;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.DiscoverFragment;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.search.data.SearchFilter;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.tabs.TabLayout;

import api.Controllers;

import app.collection.menu.TalreviaActions;
import app.input.DelayedTask;
import app.navigation.TextCallback;
import app.search3.RecentSearches;
import app.search3.SearchCallback;
import app.search4.HomeMenuItem;
import app.stats.ReferrerSources;
import app.stats.StatsController;
import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;

import util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SearchFragment extends BaseFragment implements TextCallback, SearchCallback {
    /**
     * Shorthand for the shared UI logger used by the log calls below.
     */
    public static final BCLog LOG9 = BCLog.UI_LOG;

    // child views
    public LinearLayout filterContainer;
    public View emptyView;
    public RecyclerView resultsList;
    public View offlineView;
    public Toolbar toolbar;
    public ProgressBar progressBar;
    public SearchView searchView;
    public TabLayout tabLayout;

    // records the search stat once the user pauses typing for a second
    public final DelayedTask searchDebouncer = new DelayedTask(1000, new DelayedSearchRunnable(this));

    /**
     * Raised around the onQueryChanged call posted from onResume so that re-applying text already
     * in the field does not reschedule searchDebouncer; the search itself still runs.
     */
    public boolean suppressQueryEvents = false;
    /**
     * Set by showProgressDelayed and cleared by hideProgress; the delayed runnable only shows the
     * bar while it is still set, so a reply that arrives first keeps the bar hidden.
     */
    public boolean progressPending = false;
    /**
     * Set the first time DelayedSearchRunnable runs and never cleared in this class, so the search
     * event is recorded at most once per fragment instance.
     */
    public boolean delayedSearchPending = false;

    public boolean initialized = false; // flag for processing saved instance state or search text from voice
    /**
     * Makes the voice query from the arguments apply only once, however often onResume runs.
     */
    public boolean voiceQueryRestored = false;

    // state variables
    public String query;
    /**
     * Null means the All tab; otherwise the value of the selected SearchFilter, sent with each
     * search.
     */
    public String filter;
    /**
     * Recomputed from each non-empty query; its normalized name goes with the result-view stat, or
     * an empty string when no genre matched.
     */
    public Genre genre;
    /**
     * Kept so a new message cancels and replaces the one on screen instead of queueing another
     * toast.
     */
    public Toast toast;
    /**
     * Created only on the first onCreateView, so results and recents survive a recreated view.
     */
    public SearchResultsAdapter adapter;

    /**
     * Replies arrive later through onResults, since this fragment passes itself as the callback.
     */
    private void requestSearch(String query, String filter) {
        RecentSearches.getInstance().search(query, filter, this);
    }

    /**
     * Built from the query and filter current at call time, so the origin attached to launches
     * matches what the user was searching for.
     */
    private TrackMetadata.Search buildSearchMetadata() {
        return new TrackMetadata.Search(false, query, filter);
    }

    private void clearGenreResults() {
        this.adapter.clearGenre();
    }

    /**
     * Clearing progressPending also stops any bar still waiting in showProgressDelayed; the null
     * check covers a call made before onCreateView has set the bar.
     */
    private void hideProgress() {
        progressPending = false;
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Objects.equals treats two nulls as equal, so reselecting the current filter does nothing.
     * With a query, switching for example from All (null) to Artists re-runs that query with the
     * new filter; without one the filter is only stored for the next search.
     */
    private void setFilter(String filter) {
        if (!Objects.equals(this.filter, filter)) {
            this.filter = filter;
            if (!StringUtils.isEmpty(this.query)) {
                requestSearch(this.query, this.filter);
                showProgressDelayed();
            }
        }
    }

    /**
     * Clears live results so the adapter falls back to recents; the list stays visible when
     * recents exist and the empty message shows otherwise. The filter tabs are hidden because they
     * apply only to live searches.
     */
    private void resetResults() {
        this.adapter.setResults(new ArrayList<>());
        if (this.adapter.hasRecentResults()) {
            this.emptyView.setVisibility(View.GONE);
            this.resultsList.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
            this.resultsList.setVisibility(View.GONE);
        }
        this.offlineView.setVisibility(View.GONE);
        this.filterContainer.setVisibility(View.GONE);
    }

    private void showGenreHint(Genre genre) {
        this.adapter.setGenre(genre);
    }

    /**
     * Focus leaves the search field before the action sheet opens; the sheet gets the result key
     * and the search metadata as its origin.
     */
    private void openResultActions(SearchResult result, View anchor) {
        this.searchView.clearFocus();

        TalreviaActions.TalreviaRequest request = new TalreviaActions.TalreviaRequest(TalreviaActions.TalreviaKind.SEARCH, this.buildSearchMetadata());
        TalreviaActions.showItemActions(result.getTralbumkey(), request, getHostActivity().getSupportFragmentManager());
    }

    /**
     * Only reached when a network error leaves no rows to show.
     */
    private void showOfflineState() {
        this.emptyView.setVisibility(View.GONE);
        this.offlineView.setVisibility(View.VISIBLE);
        this.filterContainer.setVisibility(View.GONE);
        this.resultsList.setVisibility(View.GONE);
    }

    private void showResultsState() {
        // As in resetResults: with no row to show (no match and no recents) the empty message shows.
        this.emptyView.setVisibility(this.adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        this.offlineView.setVisibility(View.GONE);
        this.filterContainer.setVisibility(View.VISIBLE);
        this.resultsList.setVisibility(View.VISIBLE);
    }

    /**
     * Each call posts its own runnable, and every runnable reads the same flag. Example: a search
     * at 0 ms answered at 300 ms leaves the bar hidden, since hideProgress clears the flag before
     * the 500 ms check; a reply at 800 ms shows the bar from 500 to 800 ms.
     */
    private void showProgressDelayed() {

        progressPending = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (progressPending && progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

        }, 500);

    }

    private void showToast(int msgId) {
        // Nothing is shown while getHostActivity() returns null.
        if (this.getHostActivity() == null) {
            return;
        }

        // The first call creates the toast; later calls cancel the visible one and swap its text.
        if (this.toast == null) {
            this.toast = Toast.makeText(this.getHostActivity(), msgId, Toast.LENGTH_LONG);
        } else {
            this.toast.cancel();
            this.toast.setText(msgId);
        }
        // Places the toast 50 dp below the top edge, converted to pixels.
        toast.setGravity(Gravity.TOP, 0, (int)Controllers.getViewUtils().dpToPx(50f));
        this.toast.show();
    }

    @Override
    public void onResults(List<SearchResult> results, Throwable error) {
        this.hideProgress();
        if (StringUtils.isEmpty(this.query)) {
            return;
        }

        if (results != null) {
            String genreName = this.genre == null ? "" : this.genre.normalizedName;
            StatsController.getInstance().recordSearchResultView(results, this.query, genreName);

            this.adapter.setResults(results);
            this.showResultsState();
        }

        if (error != null) {
            // A canceled search leaves the current view untouched.
            if (error instanceof InterruptedException) {
                LOG9.debug("SearchFragment - search canceled");
                return;
            }

            if (error instanceof IOException) {
                // The full offline view only replaces an empty list; with rows already shown, a
                // toast is raised and the rows stay.
                if (this.adapter.getItemCount() == 0) {
                    this.showOfflineState();
                } else {
                    this.showToast(R.string.util_label_offline_alert);
                }
            } else {
                // Other failures keep the results layout and report a generic error.
                this.showResultsState();
                this.showToast(R.string.search_error_message);
            }
        }
    }
    // end SearchCallback

    // BaseFragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring this flag keeps onResume from replaying the argument query after recreation.
        if (savedInstanceState != null) {
            this.voiceQueryRestored = savedInstanceState.getBoolean("SearchFragment.voiceQueryRestored", false);
        }

        // A query or filter in the arguments wins over anything saved; onCreateView only reads the
        // saved query when this leaves query null.
        Bundle args = this.getArguments();
        if (args != null) {
            this.query = args.getString("SearchFragment.query");
            this.filter = args.getString("SearchFragment.filter");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_fragment, container, false);

        this.searchView = v.findViewById(R.id.site_search_search_view);
        this.progressBar = v.findViewById(R.id.site_search_progress);
        this.toolbar = v.findViewById(R.id.toolbar);
        this.emptyView = v.findViewById(R.id.search_empty_message);
        this.offlineView = v.findViewById(R.id.offline_message_holder);

        TextView reloadPrompt = this.offlineView.findViewById(R.id.offline_message_reload_prompt);
        reloadPrompt.setOnClickListener(this.offlineReloadListener);

        // Keeps the keyboard from opening a full-screen editor and gives its action key the search
        // action.
        this.searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        // Shows the field expanded rather than as a collapsed icon.
        this.searchView.setIconified(false);
        this.searchView.setOnCloseListener(this.closeListener);
        this.searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.searchView.setQueryHint(getString(R.string.search_field_placeholder));
        this.searchView.setOnQueryTextListener(this.queryListener);

        this.filterContainer = v.findViewById(R.id.filter_container);
        // Hidden until showResultsState runs.
        this.filterContainer.setVisibility(View.GONE);
        this.tabLayout = v.findViewById(R.id.tabs);
        // The saved filter is read before the tabs are built so that the matching tab starts
        // selected.
        if (this.query == null && savedInstanceState != null && savedInstanceState.getString("SearchFragment.query") != null) {
            this.filter = savedInstanceState.getString("SearchFragment.filter");
        }
        // The second argument marks the tab selected at creation. The All tab has no tag, which
        // tabListener reads as a null filter; tabListener is only attached in onResume, so these
        // initial selections start no search.
        this.tabLayout.addTab(this.tabLayout.newTab().setText(R.string.search_filter_all), this.filter == null);
        this.tabLayout.addTab(this.tabLayout.newTab().setTag(SearchFilter.BAND).setText(R.string.search_filter_artists),
                SearchFilter.BAND.getValue().equals(this.filter));
        this.tabLayout.addTab(this.tabLayout.newTab().setTag(SearchFilter.ALBUM).setText(R.string.search_filter_albums),
                SearchFilter.ALBUM.getValue().equals(this.filter));
        this.tabLayout.addTab(this.tabLayout.newTab().setTag(SearchFilter.TRACK).setText(R.string.search_filter_tracks),
                SearchFilter.TRACK.getValue().equals(this.filter));
        this.tabLayout.addTab(this.tabLayout.newTab().setTag(SearchFilter.FAN).setText(R.string.search_filter_fans),
                SearchFilter.FAN.getValue().equals(this.filter));

        this.resultsList = v.findViewById(R.id.search_recycler_view);
        this.resultsList.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.resultsList.setOnScrollChangeListener(this.scrollListener);

        // Reused across recreated views so the list keeps its contents.
        if (this.adapter == null) {
            this.adapter = new SearchResultsAdapter(this.resultListener);
        }
        this.resultsList.setAdapter(this.adapter);

        // restore the query from the saved state, if any
        if (this.query == null) {
            if (savedInstanceState != null && savedInstanceState.getString("SearchFragment.query") != null) {
                this.filter = savedInstanceState.getString("SearchFragment.filter");
                this.onQueryChanged(savedInstanceState.getString("SearchFragment.query"));
            } else {
                this.onQueryChanged(null);
            }
        } else {
            this.showResultsState();
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the add at the end of onResume so the listener is attached once while
        // resumed.
        this.tabLayout.removeOnTabSelectedListener(this.tabListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        DiscoverFragment.disableItemAnimations();

        // The host activity must be a TrackingActivity; any other host fails this cast.
        TrackingActivity activity = (TrackingActivity)getHostActivity();
        activity.startTrackingReferrer(ReferrerSources.getSearchSource());

        activity.setSupportActionBar(this.toolbar);
        // The up button hides the keyboard and then hands the activity a home menu item, as if
        // home had been chosen from the menu.
        this.toolbar.setNavigationOnClickListener(view -> {
            TrackingActivity parent = (TrackingActivity)getHostActivity();
            parent.hideKeyboard();
            parent.onOptionsItemSelected(new HomeMenuItem());
        });

        SearchManager searchManager = (SearchManager)activity.getSystemService(Context.SEARCH_SERVICE);
        // Links the field to the searchable configuration of the host activity's component.
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        Bundle args = this.getArguments();
        // An argument query, such as one from voice search, runs once: accept fills the field and
        // submits, initialized keeps the keyboard closed below, and voiceQueryRestored stops later
        // resumes from repeating it.
        if (args != null && args.containsKey("SearchFragment.query")) {
            // reset these when coming voice-search intent
            if (!this.voiceQueryRestored) {
                this.filter = args.getString("SearchFragment.filter");
                this.accept(args.getString("SearchFragment.query"));
                this.initialized = true;
                this.voiceQueryRestored = true;
            }
        }

        // Runs after the view's pending work, then re-applies whatever text the field holds so the
        // fragment state matches it without touching the debouncer. The first pass opens the
        // keyboard; later passes only drop focus.
        this.searchView.post(() -> {
            if (searchView == null) {
                return;
            }
            this.suppressQueryEvents = true;
            this.onQueryChanged(StringUtils.isEmpty(searchView.getQuery()) ? "" : this.searchView.getQuery().toString());
            this.suppressQueryEvents = false;
            if (!this.initialized) {
                this.showKeyboardFrom(this);
                this.initialized = true;
            } else {
                this.searchView.clearFocus();
            }
        });

        this.tabLayout.addOnTabSelectedListener(this.tabListener);
    }
    // end BaseFragment

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null, so a cleared field restores as cleared.
        outState.putString("SearchFragment.query", this.query);
        outState.putString("SearchFragment.filter", this.filter);
        outState.putBoolean("SearchFragment.voiceQueryRestored", this.voiceQueryRestored);
    }

    // TextCallback
    @Override
    public void accept(String text) {
        // Records the voice event, then sets the text with submit; a changed text reaches
        // onQueryChanged through queryListener.
        StatsController.getInstance().recordEvent("search_by_voice");
        this.searchView.setQuery(text, true);
    }
    // end TextCallback

    public final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            SearchFragment.this.onQueryChanged(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String text) {
            // Returning true consumes the submit, since the search already ran while typing.
            return true;
        }
    };

    /**
     * Called for typing, restores and reloads alike. Each non-empty call outside
     * suppressQueryEvents pushes the debounced stat one second further. An empty or null query
     * resets the screen to recents and calls cancel on RecentSearches; otherwise the search is
     * sent with the current filter and the delayed progress bar is armed.
     */
    public void onQueryChanged(String query) {
        if (!this.suppressQueryEvents) {
            if (!StringUtils.isEmpty(query)) {
                this.searchDebouncer.reschedule();
            }
        }

        LOG9.info("SearchFragment - query:", query);

        if (StringUtils.isEmpty(query)) {
            this.query = null;

            this.clearGenreResults();
            this.hideProgress();
            this.resetResults();

            RecentSearches.getInstance().cancel();

            return;
        }

        this.query = query;
        this.genre = Genre.getGenre(query);

        // A non-null Genre from getGenre puts the hint row above the results; null clears any
        // earlier hint.
        if (this.genre != null) {
            LOG9.info("SearchFragment - showing genre hint", this.genre.searchText, "for:", query);
            this.showGenreHint(this.genre);
        } else {
            this.clearGenreResults();
        }

        this.requestSearch(query, this.filter);
        this.showProgressDelayed();
    }

    public final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Only the All tab has no tag, so a null tag maps to a null filter.
            if (tab.getTag() == null) {
                // Switch to All tab
                SearchFragment.this.setFilter(null);
            } else {
                SearchFilter newFilter = (SearchFilter)tab.getTag();
                SearchFragment.this.setFilter(newFilter.getValue());
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };

    public final SearchResultsAdapter.SearchResultListener resultListener = new SearchResultsAdapter.SearchResultListener() {
        @Override
        public void onQuerySubmitted(String query, int pos) {
            SearchFragment.this.searchView.clearFocus();
            StatsController.getInstance().recordEvent("discover_search_tap");

            StatsController.getInstance().recordSearchResultClick(query, 0, pos, SearchFragment.this.query);
            Controllers.getDiscoverController().openGenre(getActivity(), query);
        }

        @Override
        public void onResultTapped(SearchResult result) {
            SearchFragment.this.searchView.clearFocus();
            RecentSearches.getInstance().removeRecent(result);
            SearchFragment.this.adapter.refreshEmptyState();
            SearchFragment.this.resetResults();
        }

        @Override
        public void onResultMenuRequested(SearchResult result, View anchor) {
            SearchFragment.this.openResultActions(result, anchor);
        }

        @Override
        public void onResultClicked(SearchResult result, boolean recent, int groupPos, int globalPos) {
            this.recordResultStats(result, groupPos, globalPos, SearchFragment.this.query);
            SearchFragment.this.searchView.clearFocus();
            if (!recent) {
                RecentSearches.getInstance().addRecent(result);
            }

            switch (result.getType()) {
                case "a":
                case "t": {
                    String talreviaType = result.getType();
                    // A track ("t") with an album id is opened as its album ("a"); without one it
                    // stays a track. Example: a track result with album id 42 opens album 42.
                    if (!talreviaType.equals("a")) {
                        if (result.getAlbumID() == null) {
                            talreviaType = "t";
                        } else {
                            talreviaType = "a";
                        }
                    }

                    // The album id wins whenever present, for both albums and tracks.
                    long talreviaId = result.getAlbumID() != null ? result.getAlbumID() : result.getID();
                    // Items already in the collection open in full; anything else opens a preview
                    // carrying the title, artist, band id and search referrer.
                    if (Controllers.getCollectionController().isInCollection(talreviaType, talreviaId)) {
                        TellaTo.getInstance().newTalreviaLauncher(talreviaType, talreviaId)
                                .setOrigin(buildSearchMetadata())
                                .launch();
                        break;
                    }

                    TellaTo.getInstance().newTalreviaPreview(talreviaType, talreviaId, result.getBandID())
                            .setTalreviaTitle(result.getName())
                            .setTalreviaArtist(result.getBandName())
                            .setOrigin(buildSearchMetadata())
                            .setReferrer(ReferrerSources.getSearchSource())
                            .launch();

                    break;
                }

                case "b": {
                    TellaTo.getInstance().openBandTab(result.getID(), null);
                    break;
                }

                case "f": {
                    TellaTo.getInstance().openFanProfileById(result.getID());
                    break;
                }

                // Unknown types are only logged; stats were already recorded above.
                default: {
                    LOG9.debug("Unknown search result type -" + result.getType());
                    break;
                }
            }
        }

        @Override
        public void onResultLongPress(SearchResult result, View anchor) {
            SearchFragment.this.openResultActions(result, anchor);
        }

        // Maps the result type to a per-type event, recording none for unknown types; the click
        // stat is sent separately whenever the result carries a stat value.
        private void recordResultStats(SearchResult result, Integer pos, Integer globalPos, String query) {
            String statEvent = null;

            switch (result.getType()) {
                case "a": {
                    statEvent = "search_result_tap_album";
                    break;
                }
                case "b": {
                    statEvent = "search_result_tap_artist";
                    break;
                }
                case "t": {
                    statEvent = "search_result_tap_track";
                    break;
                }
                case "f": {
                    statEvent = "search_result_tap_fan";
                    break;
                }
            }

            if (statEvent != null) {
                StatsController.getInstance().recordEvent(statEvent);
            }

            if (result.getStat() != null) {
                StatsController.getInstance().recordSearchResultClick(result.getStat().toString(), pos, globalPos, query);
            }
        }
    };

    public final SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
        // Hides the keyboard and drops the genre hint. Returning true overrides SearchView's
        // default close handling, which happens here only when the field is already empty.
        @Override
        public boolean onClose() {

            Controllers.getViewUtils().hideKeyboard(getActivity());
            clearGenreResults();

            return SearchFragment.this.searchView.getQuery().length() == 0;
        }
    };

    public final View.OnScrollChangeListener scrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // Any vertical scroll, however small, takes focus off the search field; horizontal
            // scrolling is ignored.
            int deltaY = scrollY - oldScrollY;
            if (Math.abs(deltaY) > 0) {
                SearchFragment.this.searchView.clearFocus();
            }
        }
    };

    public final View.OnClickListener offlineReloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retries the current query, if any, and shows the offline dialog as well.
            searchView.clearFocus();
            if (!StringUtils.isEmpty(query)) {
                onQueryChanged(query);
            }
            OfflineMessageView.showOfflineDialog();
        }
    };

    // delayed event helper
    public static class DelayedSearchRunnable implements Runnable {

        public final WeakReference<SearchFragment> fragmentRef;

        public DelayedSearchRunnable(SearchFragment fragment) {
            fragmentRef = new WeakReference<SearchFragment>(fragment);
        }

        @Override
        public void run() {
            SearchFragment frag = fragmentRef.get();
            if (frag != null && !frag.delayedSearchPending) {
                frag.delayedSearchPending = true;
                StatsController.getInstance().recordEvent("search_bandcamp");
            }
        }
    }
}
