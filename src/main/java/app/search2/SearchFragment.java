/*
 * Drives a search screen: text typed into the SearchView flows into onQueryChanged, which stores
 * the query, shows or clears a genre hint in the adapter, asks SearchManager2 for results and
 * schedules a delayed progress spinner. SearchManager2 reports back through onResults, which hides
 * the progress, hands results to SearchResultsAdapter and chooses between the result list, the
 * offline message and an error toast. Query and filter come from fragment arguments or saved state
 * and are written back in onSaveInstanceState. onResume replays an argument query once and, on the
 * next UI loop, pushes the view's text back through onQueryChanged. Taps on rows go through
 * resultActionListener, which records stats and opens the item according to its one-letter result
 * type.
 */
package app.search2;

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

import api.Controllers;

import app.collection.menu.TalreviaActions;
import app.input.DelayedTask;
import app.navigation.TextCallback;
import app.search.SearchResultsAdapter.SearchResultListener;
import app.search3.SearchCallback;
import app.search3.SearchManager2;
import app.search4.HomeMenuItem;
import app.stats.ReferrerSources;
import app.stats.StatsController;
import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;
import app.user.FanSession;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.search.data.SearchFilter;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import util.StringUtils;

public class SearchFragment extends BaseFragment implements TextCallback, SearchCallback {

    /**
     * Shared UI logger, used here for query tracing and for result types the click handler does
     * not recognise.
     */
    public static final BCLog LOG = BCLog.UI_LOG;
    // state
    public String query;
    /**
     * Active SearchFilter value, or null for the "all" tab; it is sent with every search request
     * and decides whether the filter row stays visible in the empty state.
     */
    public String filterValue;
    /**
     * Set only around the posted re-sync in onResume, so restoring the view's text does not restart
     * searchDelayer. The search itself is still requested.
     */
    public boolean suppressQueryChange = false;
    /**
     * True from showProgressDelayed until hideProgress; the delayed spinner runnable shows the bar
     * only if this is still true, so a search answered within 500 ms never flashes the spinner.
     */
    public boolean searchPending = false;
    /**
     * Latched to true by BandcampSearchTask and never reset here, so that task records its event
     * at most once per fragment instance.
     */
    public boolean bandcampSearchStarted = false;
    /**
     * Once true, the post in onResume clears focus instead of raising the keyboard; set when an
     * argument query is replayed, or right after the keyboard is first shown.
     */
    public boolean initialQueryHandled = false;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so an argument query is replayed by
     * onResume only once and not again after the fragment is recreated.
     */
    public boolean restoredQueryHandled = false;

    // View references
    public Toolbar toolbar;
    public SearchView searchView;
    public ProgressBar progressBar;
    public View offlineMessageView;
    public View emptyMessageView;
    public RecyclerView resultsRecyclerView;
    public LinearLayout filterContainer;
    public TabLayout tabLayout;

    /**
     * Kept between showToast calls so that a new message replaces the visible one instead of
     * queuing another toast behind it.
     */
    public Toast toast;

    // recycler view adapter
    public SearchResultsAdapter adapter;

    // current genre for genre hint
    public Genre genre;

    /**
     * Submit is consumed with no action because every text change already starts a search through
     * onQueryChanged; returning true tells the SearchView the submit was handled, so it does not
     * run its own default search action.
     */
    public final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            onQueryChanged(newText);
            return true;
        }
    };

    /**
     * Added in onResume and removed in onPause, so tab changes reach applyFilterValue only while
     * the fragment is resumed and the listener is never registered twice.
     */
    public final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // no-op
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // no-op
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // A tab with a null getTag() is the "all" tab and clears the filter. Any other value must
            // be a SearchFilter or the cast throws.
            if (tab.getTag() == null) {
                applyFilterValue(null);
            } else {
                applyFilterValue(((SearchFilter) tab.getTag()).getValue());
            }
        }
    };

    /**
     * Reload from the offline message: with a current query it is run again through
     * onQueryChanged, which also restarts searchDelayer; the offline dialog is shown in both
     * cases, with or without a query.
     */
    public final View.OnClickListener offlineReloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchView.clearFocus();

            if (!StringUtils.isEmpty(query)) {
                onQueryChanged(query);
            }
            OfflineMessageView.showOfflineDialog();
        }
    };

    // Listener for SearchView closing
    public final SearchView.OnCloseListener searchViewCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            // dismiss the keyboard
            Controllers.getViewUtils().hideKeyboard(getActivity());
            // clear the genre hint
            clearAdapterResults();
            // report the close as handled only when the query is empty
            return searchView.getQuery().length() == 0;
        }
    };

    // when we start scrolling in the list view, hide the keyboard
    public final View.OnScrollChangeListener scrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // Horizontal-only scrolling keeps focus; any nonzero vertical change, even a single
            // pixel, clears it.
            if (Math.abs(scrollY - oldScrollY) > 0) {
                searchView.clearFocus();
            }
        }
    };

    /**
     * Routes row actions from the adapter: menu and long-press both open the item actions sheet,
     * plain taps record stats and navigate by result type, and the genre hint row arrives through
     * onQuerySubmitted.
     */
    public final SearchResultListener resultActionListener = new SearchResultListener() {
        @Override
        public void onQuerySubmitted(String query, int queryPosition) {
            // The passed query is opened as a genre by the discover controller; the click stat
            // pairs it with page 0, the tapped position and the fragment's own typed query.
            searchView.clearFocus();
            StatsController.getInstance().recordEvent("discover_search_tap");
            StatsController.getInstance().recordSearchResultClick(query, 0, queryPosition, SearchFragment.this.query);
            Controllers.getDiscoverController().openGenre(getActivity(), query);
        }

        @Override
        public void onResultTapped(SearchResult result) {
            // no-op
        }

        @Override
        public void onResultMenuRequested(SearchResult result, View anchor) {
            SearchFragment.this.showResultActions(result, anchor);
        }

        @Override
        public void onResultClicked(SearchResult result, boolean isEvergreen, int resultPosition, int resultsPerPage) {
            // Stats are recorded before any navigation; the switch below dispatches on the
            // result's one-letter type string.
            recordResultStat(result, resultPosition, resultsPerPage, query);
            searchView.clearFocus();
            switch (result.getType()) {
                case "t":
                case "a":
                    // A track with an album ID opens as its album. Example: type "t" with
                    // getAlbumID 42 gives talreviaType "a" and talreviaID 42; type "t" with a null
                    // album ID keeps "t" and uses getID.
                    boolean openAsAlbum = "a".equals(result.getType()) || result.getAlbumID() != null;
                    String talreviaType = openAsAlbum ? "a" : "t";
                    long talreviaID = result.getAlbumID() != null ? result.getAlbumID() : result.getID();
                    // A known talrevia launches directly. Otherwise a preview opens with title and
                    // artist filled in and the search referrer set.
                    if (Controllers.getCollectionController().isInCollection(talreviaType, talreviaID)) {
                        TellaTo.getInstance().newTalreviaLauncher(talreviaType, talreviaID).setOrigin(buildSearchMetadata()).launch();
                    } else {
                        TellaTo.getInstance().newTalreviaPreview(talreviaType, talreviaID, result.getBandID())
                                .setTalreviaTitle(result.getName()).setTalreviaArtist(result.getBandName()).setOrigin(buildSearchMetadata()).setReferrer(ReferrerSources.getSearchSource()).launch();
                    }
                    break;

                case "b":
                    // Band results open the band tab by the result's ID, with null as the second
                    // argument.
                    TellaTo.getInstance().openBandTab(result.getID(), null);
                    break;

                case "q":
                    TellaTo.getInstance().openPlaylistByKey(result.getTralbumkey());
                    LOG.debug("Unknown search result type -" + result.getType());
                    break;

                case "f":
                    // Fan results open the fan profile by the result's ID.
                    TellaTo.getInstance().openFanProfileById(result.getID());
                    break;

                default:
                    LOG.debug("Unknown search result type -" + result.getType());
                    break;
            }
        }

        @Override
        public void onResultLongPress(SearchResult result, View anchor) {
            SearchFragment.this.showResultActions(result, anchor);
        }

        // Records up to two events: a per-type tap event for "t", "a", "b" and "f" (any other type
        // gets none), and a click event carrying the result's stat object as a string, sent only
        // when the result has one.
        public final void recordResultStat(SearchResult result, Integer position, Integer resultsPerPage, String query) {
            String searchStatType = null;
            switch (result.getType()) {
                case "t": {
                    searchStatType = "search_result_tap_track";
                } break;
                case "a": {
                    searchStatType = "search_result_tap_album";
                } break;
                case "b": {
                    searchStatType = "search_result_tap_artist";
                } break;
                case "f": {
                    searchStatType = "search_result_tap_fan";
                } break;
            }
            if (searchStatType != null) {
                StatsController.getInstance().recordEvent(searchStatType);
            }
            if (result.getStat() != null) {
                StatsController.getInstance().recordSearchResultClick(result.getStat().toString(), position, resultsPerPage, query);
            }
        }
    };

    /**
     * Rescheduled by onQueryChanged on each non-empty query change that is not suppressed;
     * constructed with a delay of 1000 and the task below.
     */
    public final DelayedTask searchDelayer = new DelayedTask(1000, new BandcampSearchTask(this));

    /** A task for triggering a stat for searching bandcamp. */
    public static class BandcampSearchTask implements Runnable {
        /**
         * Held weakly so a pending run does not keep a destroyed fragment reachable; run does
         * nothing once the fragment has been collected.
         */
        public final WeakReference<SearchFragment> fragmentRef;

        public BandcampSearchTask(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.bandcampSearchStarted) {
                fragment.bandcampSearchStarted = true;
                StatsController.getInstance().recordEvent("search_bandcamp");
            }
        }
    }

    /**
     * SearchManager2 callback. Progress is hidden first, so every path, including the early
     * returns, leaves the spinner hidden. Results arriving after the query was cleared are
     * dropped, since onQueryChanged has already reset the screen to its empty state.
     */
    @Override
    public void onResults(List<SearchResult> results, Throwable error) {
        hideProgress();

        // ignore results when there is no current query
        if (StringUtils.isEmpty(query)) {
            return;
        }

        // update UI if we have results
        if (results != null) {
            // With no genre hint the name is an empty string, so the view stat always receives a
            // non-null genre name.
            String genreName = genre == null ? "" : genre.normalizedName;
            StatsController.getInstance().recordSearchResultView(results, query, genreName);
            adapter.setResults(results);
            showResults();
        }

        // handle errors
        if (error != null) {
            // Results and error may both be set; results are applied first, then the error picks
            // the message. An InterruptedException is treated as a cancelled search and leaves the
            // screen as it is.
            if (error instanceof InterruptedException) {
                LOG.debug("SearchFragment - search canceled");
                return;
            } else if (error instanceof IOException) {
                // With nothing listed the full offline message replaces the list; with earlier
                // results still present only a toast appears, so those results stay visible.
                if (adapter.getItemCount() == 0) {
                    showOfflineMessage();
                } else {
                    showToast(R.string.util_label_offline_alert);
                }
            } else {
                // general error
                showResults();
                showToast(R.string.search_error_message);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Only the replay flag is restored from saved state here; query and filter come from the
        // arguments, and the saved query and filter are read in onCreateView only when there is no
        // argument query.
        super.onCreate(bundle);
        if (bundle != null) {
            restoredQueryHandled = bundle.getBoolean("CollectionSearchFragment.restoredQueryHandled", false);
        }
        final Bundle args = getArguments();
        if (args != null) {
            query = args.getString("CollectionSearchFragment.query");
            filterValue = args.getString("CollectionSearchFragment.filter");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedState) {
        // Builds the view tree and wires listeners, then adds six filter tabs, marking as selected
        // the one whose filter value equals filterValue (the untagged "all" tab when it is null).
        View view = inflater.inflate(R.layout.collection_search_fragment, root, false);

        searchView = (SearchView) view.findViewById(R.id.search_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Only a logged-in fan gets the name filled in, and the avatar loads only when that fan
        // has an image ID.
        final FanInfo activeFan = FanSession.getLoggedInFan();
        if (activeFan != null) {
            RoundedCornerImageView fanImageImage = toolbar.findViewById(R.id.fan_image);
            if (activeFan.getImageID() != null) {
                Image.loadFanImageInto(fanImageImage, activeFan.getImageID());
            }
            TextView nameText = toolbar.findViewById(R.id.fan_name);
            nameText.setText(activeFan.getDisplayName());
        }
        TextView cancelText = toolbar.findViewById(R.id.cancel);
        cancelText.setOnClickListener(cancelView -> getHostActivity().onBackPressed());

        emptyMessageView = view.findViewById(R.id.empty_message);
        offlineMessageView = view.findViewById(R.id.offline_message_holder);
        offlineMessageView.findViewById(R.id.offline_message_reload_prompt).setOnClickListener(offlineReloadListener);

        // Keyboard shows a search action with no full-screen extract editor; setIconified(false)
        // keeps the field expanded rather than collapsed to an icon.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        searchView.setIconified(false);
        searchView.setOnCloseListener(searchViewCloseListener);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setQueryHint(getString(R.string.collection_search_field_placeholder));
        searchView.setOnQueryTextListener(queryTextListener);

        filterContainer = (LinearLayout) view.findViewById(R.id.filter_container);
        // The filter row starts hidden unless a filter was passed in; showResults makes it visible
        // once results are displayed.
        filterContainer.setVisibility((filterValue == null) ? View.GONE : View.VISIBLE);
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.search_filter_all), filterValue == null);
        tabLayout.addTab(tabLayout.newTab().setTag(SearchFilter.ALBUM).setText(R.string.search_filter_albums), SearchFilter.ALBUM.getValue().equals(filterValue));
        tabLayout.addTab(tabLayout.newTab().setTag(SearchFilter.TRACK).setText(R.string.search_filter_tracks), SearchFilter.TRACK.getValue().equals(filterValue));
        tabLayout.addTab(tabLayout.newTab().setTag(SearchFilter.PLAYLIST).setText(R.string.search_filter_playlists), SearchFilter.PLAYLIST.getValue().equals(filterValue));
        tabLayout.addTab(tabLayout.newTab().setTag(SearchFilter.DOWNLOAD).setText(R.string.search_filter_downloads), SearchFilter.DOWNLOAD.getValue().equals(filterValue));
        tabLayout.addTab(tabLayout.newTab().setTag(SearchFilter.WISHLIST).setText(R.string.search_filter_wishlist), SearchFilter.WISHLIST.getValue().equals(filterValue));

        resultsRecyclerView = view.findViewById(R.id.recycler_view);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsRecyclerView.setOnScrollChangeListener(scrollListener);
        // The adapter is created once and kept across view recreation, so results already listed
        // survive a new view being built.
        if (adapter == null) {
            adapter = new SearchResultsAdapter(resultActionListener);
        }
        resultsRecyclerView.setAdapter(adapter);

        // With an argument query the result list is just shown here, and onResume later replays
        // that query through accept; otherwise the saved query, or null on first open, runs
        // through onQueryChanged, which either searches or shows the empty state.
        if (query == null) {
            if (savedState != null) {
                // restore our saved state.
                filterValue = savedState.getString("CollectionSearchFragment.filter");
                filterContainer.setVisibility((filterValue == null) ? View.GONE : View.VISIBLE);
                onQueryChanged(savedState.getString("CollectionSearchFragment.query"));
            } else {
                // first time opening search
                onQueryChanged(null);
            }
        } else {
            // already have some search
            showResults();
        }

        return view;
    }

    /**
     * SearchManager2 reports back through onResults on this fragment, which is passed as the
     * callback.
     */
    public final void requestSearch(String query, String filter) {
        SearchManager2.getInstance().search(query, filter, this);
    }

    /**
     * Snapshot of the current query and filter, attached as the origin when a result is opened or
     * its actions menu is shown.
     */
    public final TrackMetadata.Search buildSearchMetadata() {
        return new TrackMetadata.Search(true, query, filterValue);
    }

    /**
     * Clearing searchPending also neutralises any spinner runnable still queued by
     * showProgressDelayed, since it checks this flag before showing the bar.
     */
    public final void hideProgress() {
        searchPending = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a real change does anything; with an empty query the new filter is just stored for the
     * next search. Example: moving from the all tab (null) to albums while a query is set searches
     * again with the album value and schedules the spinner.
     */
    public final void applyFilterValue(String filterValue) {
        if (!Objects.equals(this.filterValue, filterValue)) {
            this.filterValue = filterValue;
            if (StringUtils.isEmpty(query)) {
                return;
            }
            requestSearch(query, this.filterValue);
            showProgressDelayed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addOnTabSelectedListener in onResume so each resume registers the listener
        // exactly once.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
    }

    // Make the initial request through the SearchView to fire the callback we've installed.
    @Override
    public void onResume() {
        super.onResume();

        // Assumes the host is a TrackingActivity; the cast throws for any other host.
        final TrackingActivity activity = (TrackingActivity)getHostActivity();

        activity.startTrackingReferrer(ReferrerSources.getSearchSource());

        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            TrackingActivity hostActivity = (TrackingActivity)getHostActivity();
            hostActivity.hideKeyboard();
            hostActivity.onOptionsItemSelected(new HomeMenuItem());
        });

        // wire up the search view
        final SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        // Gives the SearchView the host activity's searchable configuration, looked up through the
        // system SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        // if there are arguments, set up the state once
        final Bundle args = getArguments();
        // Replays the argument query once: accept sets it on the SearchView, whose text listener
        // then runs onQueryChanged. Both flags are set so the post below clears focus instead of
        // showing the keyboard, and the saved flag blocks a second replay after recreation.
        if (args != null && args.containsKey("CollectionSearchFragment.query") && !restoredQueryHandled) {
            filterValue = args.getString("CollectionSearchFragment.filter");
            accept(args.getString("CollectionSearchFragment.query"));
            initialQueryHandled = true;
            restoredQueryHandled = true;
        }

        // update initial state of the view controls on the next UI loop.
        searchView.post(() -> {
            // The post runs on a later loop, by which time the view may be gone; searchView is
            // checked before any use.
            if (searchView == null) {
                // view has been destroyed
                return;
            }

            suppressQueryChange = true;
            // Pushes the view's current text back through onQueryChanged so query, hint and
            // results match what is displayed; an empty view text becomes "", which resets to the
            // empty state.
            onQueryChanged(StringUtils.isEmpty(searchView.getQuery()) ? "" : searchView.getQuery().toString());
            suppressQueryChange = false;

            if (initialQueryHandled) {
                searchView.clearFocus();
            } else {
                // first time opening search
                showKeyboardFrom(this);
                initialQueryHandled = true;
            }
        });

        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // Re-selects the current tab on the next loop, after the listener is attached, so its
        // filter goes through applyFilterValue; a search only runs again if that filter differs
        // from filterValue.
        tabLayout.post(() -> {
            tabLayout.selectTab(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
        });
    }

    /**
     * Single handler for every query change: typing, accept, restore in onCreateView, the onResume
     * re-sync and the offline reload.
     */
    public void onQueryChanged(String newQuery) {
        if (!suppressQueryChange && !StringUtils.isEmpty(newQuery)) {
            searchDelayer.reschedule();
        }
        LOG.info("SearchFragment - query:", newQuery);

        // if query is empty, reset everything to the initial empty state
        if (StringUtils.isEmpty(newQuery)) {
            query = null;
            clearAdapterResults();
            hideProgress();
            showEmptyState();
            SearchManager2.getInstance().cancel();
            return;
        }

        query = newQuery;

        // check if we have a genre hint to show
        genre = Genre.getGenre(newQuery);
        if (genre != null) {
            LOG.info("SearchFragment - showing genre hint", genre.searchText, "for:", newQuery);
            showGenreHint(genre);
        } else {
            // no genre hint
            clearAdapterResults();
        }

        // request new search results
        requestSearch(newQuery, filterValue);
        // The spinner is only scheduled here; it appears if onResults has not arrived within 500
        // ms.
        showProgressDelayed();
    }

    /**
     * Clears only the genre hint; listed results stay until setResults replaces them.
     */
    private void clearAdapterResults() {
        adapter.clearGenre();
    }

    private void showGenreHint(Genre genre) {
        adapter.setGenre(genre);
    }

    /**
     * Empties the main results. If secondary results exist the list stays visible so the adapter
     * can show them under the placeholder row; otherwise the empty message replaces the list. The
     * filter row hides only when no filter is chosen.
     */
    public final void showEmptyState() {
        adapter.setResults(new ArrayList<>());
        if (adapter.hasSecondaryResults()) {
            emptyMessageView.setVisibility(View.GONE);
            resultsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyMessageView.setVisibility(View.VISIBLE);
            resultsRecyclerView.setVisibility(View.GONE);
        }
        offlineMessageView.setVisibility(View.GONE);
        if (filterValue == null) {
            filterContainer.setVisibility(View.GONE);
        }
    }

    public final void showResultActions(SearchResult result, View anchor) {
        searchView.clearFocus();

        // The actions sheet is keyed by the result's tralbum key and carries the current search
        // metadata as its origin.
        TalreviaActions.TalreviaRequest request = new TalreviaActions.TalreviaRequest(TalreviaActions.TalreviaKind.SEARCH, buildSearchMetadata());
        TalreviaActions.showItemActions(result.getTralbumkey(), request, getHostActivity().getSupportFragmentManager());
    }

    /**
     * Also forces the filter row visible, even when it started hidden because no filter was passed
     * in.
     */
    public final void showResults() {
        emptyMessageView.setVisibility(View.GONE);
        offlineMessageView.setVisibility(View.GONE);
        filterContainer.setVisibility(View.VISIBLE);
        resultsRecyclerView.setVisibility(View.VISIBLE);
    }

    public final void showOfflineMessage() {
        emptyMessageView.setVisibility(View.GONE);
        offlineMessageView.setVisibility(View.VISIBLE);
        // The filter row is hidden with the list, leaving only the offline message and its reload
        // prompt.
        filterContainer.setVisibility(View.GONE);
        resultsRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate and onCreateView; a null query is stored as null and
        // leads to onQueryChanged(null) when the view is restored.
        outState.putString("CollectionSearchFragment.query", query);
        outState.putString("CollectionSearchFragment.filter", filterValue);
        outState.putBoolean("CollectionSearchFragment.restoredQueryHandled", restoredQueryHandled);
    }

    public final void showProgressDelayed() {
        // Each call posts its own runnable on the main looper, but all of them check the same
        // flag, so hideProgress in between stops every one of them.
        searchPending = true;
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchPending && progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
    }

    @Override
    public void accept(String text) {
        // update our onQueryChanged listener
        StatsController.getInstance().recordEvent("search_by_voice");

        // Also used by onResume for argument queries, so both paths record the voice-search event.
        // Submitting true sets the text, which fires onQueryTextChange and so onQueryChanged, then
        // reaches the no-op onQueryTextSubmit.
        searchView.setQuery(text, true);
    }

    public final void showToast(int resourceId) {
        // Skips silently while no host activity is attached, since the toast needs it as its
        // context.
        if (getHostActivity() == null) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(getHostActivity(), resourceId, Toast.LENGTH_LONG);
        } else {
            // One Toast is reused: any visible message is cancelled before the new text is set,
            // and it is shown near the top with a 50 dp offset.
            toast.cancel();
            toast.setText(resourceId);
        }

        toast.setGravity(Gravity.TOP, 0, (int) Controllers.getViewUtils().dpToPx(50));
        toast.show();
    }
}
