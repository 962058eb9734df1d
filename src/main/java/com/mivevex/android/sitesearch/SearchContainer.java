/*
 * Hosts a search screen with a search field above a pager of two result tabs, one for the user's
 * collection and one for the site, and fans every query event out to each SearchResultsFragment in
 * the pager. onCreateView binds the views and wires the search field. Each onResume rebuilds the
 * tabs, picks the start tab, replays any voice query from the arguments and re-sends the current
 * text to the tabs. Result fragments report progress through a shared listener that shows a
 * spinner only for slow searches, and a delayed task logs one analytics event per settled query
 * for the selected tab.
 */
package com.mivevex.android.sitesearch;

import android.app.SearchManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TabHost;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.auth.AuthManager;
import com.mivevex.android.discover.DiscoverController;
import com.mivevex.android.nowplaying.NowPlayingListener;
import com.mivevex.android.root.RootListener;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.widget.HomeMenuItem;
import com.mivevex.android.view.BaseActivity;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.android.widget.TabPagerAdapter;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.StringUtil;
import analytics.Analytics;
import analytics.AnalyticsHelper;
import scheduling.DelayedAction;
import services.AppServices;

import java.lang.ref.WeakReference;

public class SearchContainer extends BaseFragment implements NowPlayingListener, RootListener {
  @BindView(R.id.site_search_search_view) SearchView          mSearchView;
  @BindView(R.id.site_search_progress) ProgressBar         mSearchProgress;
  @BindView(R.id.search_viewpager) ViewPager           mViewPager;
  @BindView(R.id.tab_container) View                mTabContainer;
  @BindView(R.id.search_viewpager_tabhost) TabHost             mTabHost;
  @BindView(R.id.toolbar) Toolbar             mToolbar;

  private Unbinder            unbinder;
  private TabPagerAdapter     tabAdapter;
  /**
   * Set once SearchLogTask logs an event, and reset only when the user switches pages with a query
   * already typed, so at most one event is logged per selected page.
   */
  private boolean             searchLogged = false;
  /**
   * Connectivity snapshot taken in onResume; it goes into each tab's arguments and is checked when
   * the site tab is chosen.
   */
  private boolean             connected = true;
  /**
   * True while onResume replays the current query, so that replay does not schedule the analytics
   * log.
   */
  private boolean             settingQuery;

  /**
   * Shared by every result fragment; each forwarded query hands it to them again.
   */
  private SearchProgressListener progressListener = new SearchProgressListener() {
    private boolean progressPending = false; // the progress spinner will only show if this is still true when a short delay expires

    @Override
    public void onSearchStarted() {
      progressPending = true;
      // The delayed check reads the flag and nothing is cancelled: if onSearchFinished runs within
      // 500 ms the runnable still fires but shows nothing. The null check covers views unbound in
      // the meantime.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          if (progressPending && mSearchProgress != null) {
            mSearchProgress.setVisibility(View.VISIBLE);
          }
        }
      }, 500);
    }

    @Override
    public void onSearchFinished() {
      progressPending = false;
      if (mSearchProgress != null) {
        mSearchProgress.setVisibility(View.GONE);
      }
    }
  };

  /**
   * Fans each SearchView text event out to every SearchResultsFragment the adapter holds. Before
   * setupTabs has run there is no adapter, so both methods return false and leave the event to
   * SearchView's default handling.
   */
  private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(final String query) {
      if (tabAdapter == null) {
        return false;
      }
      tabAdapter.visitFragments(new TabPagerAdapter.FragmentVisitor() {
        @Override
        public void visit(Fragment fragment) {
          if (fragment instanceof SearchResultsFragment) {
            SearchResultsFragment searchFragment = (SearchResultsFragment) fragment;
            searchFragment.setProgressListener(progressListener);
            searchFragment.getQueryTextListener().onQueryTextSubmit(query);
          }
        }
      });
      return true;
    }

    @Override
    public boolean onQueryTextChange(final String query) {
      if (tabAdapter == null) {
        return false;
      }
      // Only real, non-empty user input schedules the log task; the replay in onResume and
      // clearing the field do not.
      if (!settingQuery  && !StringUtil.isEmpty(query)) {
        searchDebouncer.trigger();
      }
      tabAdapter.visitFragments(new TabPagerAdapter.FragmentVisitor() {
        @Override
        public void visit(Fragment fragment) {
          if (fragment instanceof SearchResultsFragment) {
            SearchResultsFragment searchFragment = (SearchResultsFragment) fragment;
            searchFragment.setProgressListener(progressListener);
            searchFragment.getQueryTextListener().onQueryTextChange(query);
          }
        }
      });
      return true;
    }
  };

  SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
    @Override
    public boolean onClose() {
      AppServices.getActivityHelper().onSearchClosed(getActivity());
      tabAdapter.visitFragments(new TabPagerAdapter.FragmentVisitor() {
        @Override
        public void visit(Fragment fragment) {
          if (fragment instanceof SearchResultsFragment) {
            ((SearchResultsFragment) fragment).onSearchClosed();
          }
        }
      });
      // With an empty field this returns true, which overrides SearchView's default close so the
      // view stays open. With text it returns false, so the default clearing runs.
      return mSearchView.getQuery().length() == 0;
    }
  };

  /**
   * Runs SearchLogTask through a DelayedAction built with 1000. The task holds this fragment
   * weakly, so a pending run does nothing once the fragment is collected.
   */
  private DelayedAction searchDebouncer = new DelayedAction(1000, new SearchLogTask(this));
  /**
   * Stays -1 until a page is selected. SearchLogTask logs nothing while it is -1, and setupTabs
   * restores a set value instead of picking a default.
   */
  private int selectedTab = -1;
  /**
   * Saved across recreation so the voice query in the arguments is replayed only once.
   */
  private boolean queryRestored;
  private boolean collectionContext;
  /**
   * Hints indexed by the tab index passed to setCurrentTab; they stay null until loadHints fills
   * them.
   */
  private CharSequence[] tabHints = { null, null };
  private int currentTabIndex = 0;
  private boolean hintsReady = false;

  /**
   * Logs one search analytics event for the selected tab once typing has settled.
   */
  private static class SearchLogTask implements Runnable {
    private final WeakReference<SearchContainer> viewRef;

    SearchLogTask(SearchContainer searchContainer) {
      viewRef = new WeakReference<SearchContainer>(searchContainer);
    }

    @Override
    public void run() {
      SearchContainer searchContainer = viewRef.get();
      if (searchContainer != null) {
        // Example: selectedTab 0 logs the collection event and any other index logs the other
        // event. searchLogged then blocks repeats until onPageSelected clears it.
        if (searchContainer.selectedTab != -1 && !searchContainer.searchLogged) {
          searchContainer.searchLogged = true;
          String event = (searchContainer.selectedTab == 0) ? "search_collection" : "search_bandcamp";
          Analytics.getInstance().logEvent(event);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    if (savedInstanceState != null) {
      // Restores the flag so a recreated fragment does not replay the argument's voice query
      // again.
      queryRestored = savedInstanceState.getBoolean("searchcontainer_query_restored", false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.site_search_container, container, false);
    unbinder = ButterKnife.bind(this, v);
    mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
    // Keeps the search field expanded instead of collapsed to an icon.
    mSearchView.setIconified(false);
    mSearchView.setOnCloseListener(closeListener);
    mSearchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    mSearchView.setOnQueryTextListener(queryListener);
    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Nulls the bound view fields, which is why the delayed and posted callbacks check their views
    // for null.
    unbinder.unbind();
  }

  @Override
  public void onResume() {
    super.onResume();
    DiscoverController.onSearchOpened();

    // Use the toolbar as the activity's action bar.
    ((BaseActivity) getActivity()).setSupportActionBar(mToolbar);

    // Route the up arrow through the activity's home menu handling.
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.prepareNavigateUp();
        baseActivity.onOptionsItemSelected(new HomeMenuItem());
      }
    });

    SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
    mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

    AppServices.getNowPlayingController().setListener(this);
    ((BaseActivity) getActivity()).setScreenName(AnalyticsHelper.getSearchScreenName());

    // get localized CharSequence Query hints used when switching tabs
    loadHints();
    // Both values must be set before setupTabs: collectionContext picks the start tab and
    // connected goes into each tab's arguments. loadHints runs first so the setCurrentTab call
    // inside setupTabs can apply a hint.
    readArguments();
    connected = Platform.getInstance().isConnected();
    // Runs on every resume, so the tabs are rebuilt each time. Passing null makes setupTabs build
    // the tab arguments from the current search text.
    setupTabs(getView(), null);
    Bundle args = getArguments();
    if (args != null) {
      // The flag limits this to the first resume, even across recreation. onVoiceQuery submits the
      // phrase to the tabs.
      if (args.containsKey("searchcontainer_query") && !queryRestored) {
        onVoiceQuery(args.getString("searchcontainer_query"));
        queryRestored = true;
      }
    }
    // Posted, so it runs after the view is laid out; it re-sends the current text to the freshly
    // built tabs. settingQuery keeps this replay from scheduling the log task.
    mSearchView.post(new Runnable() {
      @Override
      public void run() {
        if (mSearchView == null) {
          return;
        }
        settingQuery = true;
        String query = StringUtil.isEmpty(mSearchView.getQuery()) ? "" : mSearchView.getQuery().toString();
        queryListener.onQueryTextChange(query);
        settingQuery = false;
      }
    });
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Keeps the voice query from being replayed after recreation.
    savedInstanceState.putBoolean("searchcontainer_query_restored", queryRestored);
    if (mSearchView != null) {
      if (mSearchView.getQuery() != null) {
        savedInstanceState.putString("query", mSearchView.getQuery().toString());
      }
    }
  }

  public void readArguments() {
    Bundle args = getArguments();
    if (args == null) {
      return;
    }
    // With no arguments or no key, collectionContext stays false, so setupTabs starts on the site
    // tab.
    collectionContext = args.getBoolean("collection_context", false);
  }

  private void setupTabs(View v, Bundle savedInstanceState) {
    mTabHost.setup();
    Bundle args = savedInstanceState;
    if (args == null) {
      args = new Bundle();
      // Both tabs get the same arguments: the current search text and the connectivity snapshot.
      args.putString("query", getSearchEditText().getText().toString());
      args.putBoolean("isConnected", connected);
    }
    // setupTabs runs on every resume, so existing tabs are cleared before a new adapter is built.
    mTabHost.clearAllTabs();
    tabAdapter = new TabPagerAdapter(this, mTabHost, mViewPager);
    tabAdapter.addTab(mTabHost.newTabSpec("collection"), getString(R.string.search_in_collection),
        CollectionSearchFragment.class, args);
    tabAdapter.addTab(mTabHost.newTabSpec("site"), getString(R.string.search_on_site),
        SiteSearchFragment.class, args);

    tabAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        // Hides the tab strip once only one tab remains, as after the collection tab is removed
        // below.
        mTabContainer.setVisibility((tabAdapter.getCount() == 1) ? View.GONE : View.VISIBLE);
      }
    });
    tabAdapter.setTabListener(new TabPagerAdapter.TabPageListener() {
      @Override
      public void onPageSelected(int index) {
        // With a query already typed, resetting searchLogged lets the log task record one more
        // event for the newly selected tab.
        selectedTab = index;
        setCurrentTab(index);
        if (!StringUtil.isEmpty(mSearchView.getQuery())) {
          searchLogged = false;
          searchDebouncer.trigger();
        }
      }
      @Override
      public void onTabChanged(int index, String tag) {
        // Shows the offline message when the site tab is chosen while there was no connection at
        // the last resume.
        if (!connected) {
          if ("site".equals(tag)) {
            if (getActivity() != null) {
              AppServices.getActivityHelper().showOfflineMessage(getActivity());
            }
          }
        }
      }
    });

    int collectionCount = AppServices.getCollectionController().getItemCount();
    int siteSearchCount = AppServices.getSecondaryCollectionController().getCount();
    // Example: logged in with counts 0 and 0 gives a sum of 0, so the collection tab is removed
    // just as when logged out.
    if (!AuthManager.isLoggedIn() || (collectionCount + siteSearchCount) == 0) {
      // remove the collection tab when logged out or when there is nothing to search locally
      tabAdapter.removeTab("collection");
    }

    // A page chosen earlier wins. Otherwise the start tab is the collection tab (0) when opened
    // from a collection context, and the site tab (1) in all other cases.
    if (selectedTab != -1) {
      mViewPager.setCurrentItem(selectedTab);
      setCurrentTab(selectedTab);
    }
    else {
      if (collectionContext) {
        mViewPager.setCurrentItem(0);
        setCurrentTab(0);
      }
      else {
        mViewPager.setCurrentItem(1);
        setCurrentTab(1);
      }
    }
  }

  private EditText getSearchEditText() {
    // The SearchView's inner text field, which setupTabs reads for the current query.
    return (EditText) mSearchView.findViewById(R.id.search_src_text);
  }

  private void loadHints() {
    tabHints[0] = getString(R.string.site_search_hint0);
    tabHints[1] = getString(R.string.site_search_hint1);
    hintsReady = true; // Need a flag in case UI update fires before hints are ready.
    updateQueryHint();
  }

  /**
   * Records the selected tab and updates the query hint once hints are loaded.
   * 
   * @param index  index of the currently selected tab
   */
  public void setCurrentTab(int index) {
    // Before loadHints runs, only the index is stored, and loadHints then applies the hint for it.
    currentTabIndex = index;
    if (hintsReady) {
      updateQueryHint();
    }
  }

  /**
   * Sets the query hint for the currently selected tab
   */
  public void updateQueryHint() {
    // The current index selects the hint, so an index outside 0 and 1 would fall outside tabHints.
    mSearchView.setQueryHint(tabHints[currentTabIndex]);
  }

  /**
   * Runs a voice search query
   */
  @Override
  public void onVoiceQuery(String phrase) {
    Analytics.getInstance().logEvent("search_by_voice");
    // Passing true submits the phrase, so it reaches every result fragment through
    // onQueryTextSubmit and also through onQueryTextChange.
    mSearchView.setQuery(phrase, true);
  }

  /**
   * Fulfill the NowPlayingListener API contract
   */
  @Override
  public int getPlaybackSource(Track track) {
    return 1;
  }
}
