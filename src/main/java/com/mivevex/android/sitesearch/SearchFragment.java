/*
 * Abstract base for search screens with a stats panel and a result list. Each query text change
 * cancels the previous search, runs the subclass's doSearch and, on success or failure, switches
 * from the stats panel to the result list. Subclasses supply the adapter, stats text, search
 * routine, scope string, genre hint handling and click listener. A host attaches the SearchView
 * through getSearchViewQueryTextListener and follows progress through a SearchProgressListener.
 * Fragment state is mMasterSearchPromise, mIsFirstSearch and mLastQuery; the shared done and error
 * listeners hold the fragment only weakly.
 */
package com.mivevex.android.sitesearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.sitesearch.model.AbstractSiteSearchResult;
import com.mivevex.android.sitesearch.model.CollectionSearchResult;
import com.mivevex.android.sitesearch.model.SiteSearchResult;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCFragment;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class SearchFragment extends BCFragment {
	/**
	 * True until the first non-empty query; reset when the view is created and when the text is
	 * cleared.
	 */
	protected boolean mIsFirstSearch;
	protected ListAdapter mAdapter;
	private SearchProgressListener mSearchProgressListener;
	private View mSiteStats;
	private ListView mSearchResultsList;
	private Toast mErrorToast;
	/**
	 * The search currently in flight; cancelAll is called on it when new text arrives.
	 */
	private Promise<SearchController.SearchResultsResponse> mMasterSearchPromise;
	/**
	 * The query of the last delivered results; saved under "query" and replayed after recreation.
	 */
	private String mLastQuery;
	private PlayerApplication mApp;

	private static final BCLog log = BCLog.uiLog;

	private TextView mSiteStatsText;

	/**
	 * On the first keystroke neither panel shows until a result or error arrives.
	 */
	private void hideEverything() {
		mSiteStats.setVisibility(View.GONE);
		mSearchResultsList.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		// Assumes the application object is a PlayerApplication; any other type throws
		// ClassCastException.
		mApp = (PlayerApplication) context.getApplicationContext();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("query", mLastQuery);
	}

	public String getLastQuery() {
		return mLastQuery;
	}

	public void setLastQuery(String lastQuery) {
		mLastQuery = lastQuery;
	}

	public PlayerApplication getApp() {
		return mApp;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.site_search_fragment, container, false);
		// Order matters: the adapter must exist before setAdapter, and initSiteStats assigns the
		// views that showSiteStats uses.
		mIsFirstSearch = true;
		mAdapter = buildAdapter();
		initSiteStats(rootView);
		initSearchResults(rootView);
		initGenre(rootView, inflater);
		mSearchResultsList.setAdapter(mAdapter);
		/*
		  site stats/collection stats are visible by default
		 */
		showSiteStats();

		if (savedInstanceState != null) {
			if (savedInstanceState.getString("query") != null) {
				// The saved query is searched again rather than its results being restored.
				mSearchViewOnQueryTextListener.onQueryTextChange(savedInstanceState.getString("query"));
			}
		}
		return rootView;
	}

	public ListAdapter buildAdapter() {
		return new SiteSearchAdapter(getActivity());
	}

	private void initSearchResults(View rootView) {
		mSearchResultsList = (ListView) rootView.findViewById(R.id.search_results);
		mSearchResultsList.setOnTouchListener(mListTouchListener);
		// The listener comes from an overridable method, so subclasses can swap in their own.
		mSearchResultsList.setOnItemClickListener(getOnItemClickListener());
	}

	AdapterView.OnItemClickListener getOnItemClickListener() {
		return mSearchResultClickListener;
	}

	protected abstract void initGenre(View rootView, LayoutInflater inflater);

	protected abstract void showGenre(Genre genre, String query);

	protected abstract void hideGenre();

	protected ListView getSearchResultsListView() {
		return mSearchResultsList;
	}

	@Override
	protected boolean passLifecycleEventsToRoot() {
		return false;
	}

	private void initSiteStats(View rootView) {
		mSiteStats = rootView.findViewById(R.id.server_stats_container);
		mSiteStatsText = (TextView) rootView.findViewById(R.id.server_stats);
		mSiteStatsText.setText(getStatsText());
	}

	protected abstract CharSequence getStatsText();

	protected void showSiteStats() {
		mSiteStats.setVisibility(View.VISIBLE);
		mSearchResultsList.setVisibility(View.GONE);
	}

	protected void showSearchResults() {
		mSiteStats.setVisibility(View.GONE);
		mSearchResultsList.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs a search whenever the query text changes.
	 */
	protected SearchView.OnQueryTextListener mSearchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;  // do nothing if they hit the button; we already searched on every key change.
		}

		@Override
		public boolean onQueryTextChange(final String newText) {
			log.i("Search text:", newText);

			/*
			  cancel the ongoing search if it is in-progress and not already cancelled.
			 */
			if (mMasterSearchPromise != null) {
				mMasterSearchPromise.cancelAll();
			}

			if (newText != null && !newText.isEmpty()) {
				if (mIsFirstSearch) {
					hideEverything();
				}
				Genre genre = Genre.getGenre(newText);
				// Only the "site" scope shows genre hints; every other scope hides them.
				if (genre != null && getWhereSearching().equals("site")) {
					log.i("SiteSearchFragment showing genre hint", genre.searchText, "for:", newText);
					showGenre(genre, newText);
				} else {
					hideGenre();
				}
				mIsFirstSearch = false;

				// triggerSearchStarted fires right after doSearch returns, and the done and error
				// listeners are attached afterwards.
				mMasterSearchPromise = doSearch(newText);
				// indicate to the ui that a new search is in progress
				triggerSearchStarted();
				mMasterSearchPromise.done(mSearchDone).error(mSearchError);
			} else {
				// Clearing the text resets state, empties whichever adapter type is in use,
				// restores the stats panel and reports the search finished.
				mIsFirstSearch = true;
				mLastQuery = null;
				if (mAdapter instanceof SiteSearchAdapter) {
					((SiteSearchAdapter) mAdapter).setSearchResults(getWhereSearching(), "", new SiteSearchResult[0]);
				} else if (mAdapter instanceof CollectionSearchAdapter) {
					((CollectionSearchAdapter) mAdapter).setSearchResults(getWhereSearching(), "", new ArrayList<CollectionSearchResult>(0));
				}
				hideGenre();
				showSiteStats();
				triggerSearchFinished();
			}
			return false;   // the query text change is not consumed here
		}

	};

	protected abstract Promise<SearchController.SearchResultsResponse> doSearch(String newText);

	protected void triggerSearchFinished() {
		if (mSearchProgressListener != null) {

			mSearchProgressListener.onSearchFinished();
		}
	}
	protected void triggerSearchStarted() {
		if (mSearchProgressListener != null) {
			mSearchProgressListener.onSearchStarted();
		}
	}

	public void setSearchProgressListener(SearchProgressListener listener) {
		mSearchProgressListener = listener;
	}

	public SearchView.OnQueryTextListener getSearchViewQueryTextListener() {
		return mSearchViewOnQueryTextListener;
	}

	public abstract void onSearchViewClosed();

	protected abstract String getWhereSearching();

	private AdapterView.OnItemClickListener mSearchResultClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object tag = view.getTag();
			if ((tag != null) && (tag instanceof SiteSearchAdapter.SiteSearchResultHolder)) {
				AbstractSiteSearchResult resultData = ((SiteSearchAdapter.SiteSearchResultHolder) tag).getSearchResult();
				// Collection results (SearchController.SearchResult) open offline; every other
				// result type needs a connection, else a toast is shown.
				if (!(resultData instanceof SearchController.SearchResult) &&
						!Controllers.network().isConnected()) {
					Toast.makeText(getActivity(), R.string.item_toast_nonetwork, Toast.LENGTH_LONG).show();
				} else {
					Intent i = resultData.getIntent(getApp(), view.getContext());
					String name = resultData.getTapEventName();
					if (name != null) {
						Controllers.stats().recordEvent(name);
					}
					// When the result gives no intent, a toast is shown, but the tap event has
					// already been recorded.
					if (i != null) {
						view.getContext().startActivity(i);
					} else {
						Toast.makeText(getActivity(), "Not implemented yet, sorry for being lazy.", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	private View.OnTouchListener mListTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			/*
			  If they touch anywhere around the view, kill the keyboard.
			 */
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any touch on the list hides the soft keyboard and moves focus to the list.
			imm.hideSoftInputFromWindow(view.getWindowToken(), /*flags=*/0);
			mSearchResultsList.requestFocus();
			// ensure click event fires
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.performClick();
			}
			// Returning false leaves the touch to the ListView for scrolling and item clicks.
			return false;
		}
	};

	/**
	 * One listener pair is shared by every search this fragment starts.
	 */
	private Promise.DoneListener<SearchController.SearchResultsResponse> mSearchDone = new SearchDoneListener(this);
	private Promise.ErrorListener mSearchError = new SearchErrorListener(this);

	/**
	 * The WeakReference keeps a pending search from holding the fragment; if it has been
	 * collected, the callback does nothing.
	 */
	private static class SearchErrorListener extends Promise.MainThreadErrorListener {


		private final WeakReference<SearchFragment> mFragment;

		SearchErrorListener(SearchFragment fragment) {
			mFragment = new WeakReference<SearchFragment>(fragment);
		}

		@Override
		public void onPromiseErrorMain(String key, Throwable t) {
			SearchFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.showSearchResults();
				fragment.triggerSearchFinished();
				if (fragment.getBCActivity() != null) {
					// send out an error toast.
					if (fragment.mErrorToast == null) {
						fragment.mErrorToast = Toast.makeText(fragment.getBCActivity(), R.string.search_error_message, Toast.LENGTH_LONG);
					} else {
						fragment.mErrorToast.cancel();
						fragment.mErrorToast.setText(R.string.search_error_message);
					}
					// Placed at the top, offset 50 dp converted to pixels.
					fragment.mErrorToast.setGravity(Gravity.TOP, 0, (int) Controllers.views().dipToPixels(50));
					fragment.mErrorToast.show();
				}
			}
		}
	}
	private static class SearchDoneListener extends Promise.MainThreadDoneListener<SearchController.SearchResultsResponse> {

		private final WeakReference<SearchFragment> mFragment;

		SearchDoneListener(SearchFragment fragment) {
			mFragment = new WeakReference<SearchFragment>(fragment);
		}

		@Override
		public void onPromiseDoneMain(SearchController.SearchResultsResponse data) {
			SearchFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.showSearchResults();
				fragment.triggerSearchFinished();
				fragment.mLastQuery = data.getQuery();
				// Only a SiteSearchAdapter is filled here; CollectionSearchFragment fills its
				// adapter inside its own doSearch.
				if (fragment.mAdapter instanceof SiteSearchAdapter) {
					((SiteSearchAdapter) fragment.mAdapter).setSearchResults(fragment.getWhereSearching(), data.getQuery(), data.getResults());
				}
				// Non-empty results scroll the list back to its first row.
				if (data.getNumResults() > 0) {
					fragment.mSearchResultsList.setSelection(0);
				}
			}
		}
	}
}
