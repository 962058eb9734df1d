/*
 * Runs searches against the user's own collection on top of SearchFragment. It supplies a
 * CollectionSearchAdapter, sends each query to the collection search controller and fills the
 * adapter itself when results arrive. The base class only gets a response sized to the result
 * count. Genre hints and search-view closing do nothing here. The stats line shows the formatted
 * collection size only for logged-in users whose collection reaches COLLECTION_SEARCH_THRESHOLD.
 * Taps read the row's CollectionSearchAdapter.ResultHolder tag, record the tap event and open the
 * result's intent.
 */
package com.mivevex.android.sitesearch;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.sitesearch.model.AbstractSiteSearchResult;
import com.mivevex.android.sitesearch.model.CollectionSearchResult;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.util.BCLog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class CollectionSearchFragment extends SearchFragment {
	private static final BCLog log = BCLog.uiLog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		log.i("SiteSearchFragment.onAttach(", context.getClass().getSimpleName(), ")");
	}

	@Override
	protected void showGenre(Genre genre, String query) {

	}

	@Override
	protected void hideGenre() {

	}

	@Override
	protected String getWhereSearching() {
		// SearchFragment compares this value with "site" before showing a genre hint, so this
		// fragment never shows one; the value is also handed to the adapter with each result set.
		return "collection";
	}

	@Override
	protected void initGenre(View inflate, LayoutInflater layoutInflater) {

	}

	@Override
	public ListAdapter buildAdapter() {
		return new CollectionSearchAdapter(getActivity());
	}

	@Override
	protected CharSequence getStatsText() {
		// The number format follows the default locale, so 1234 may show as "1,234" or "1.234".
		final NumberFormat formatter = DecimalFormat.getNumberInstance();
		String statsText = null;
		if (LoginController.loggedIn()) {
			int collectionSize = Controllers.collection().getCollectionSize();
			// With 9 items the text stays empty; with 10 or more the count replaces the
			// {{collection_count}} placeholder.
			if (collectionSize >= COLLECTION_SEARCH_THRESHOLD) {
				statsText = getResources().getString(R.string.search_collection_stats_template);
				statsText = statsText.replace("{{collection_count}}", formatter.format(collectionSize));
			}
		}
		// Logged-out users and small collections get an empty string instead of null.
		if (statsText == null) {
			statsText = "";
		}
		return statsText;
	}

	/**
	 * Smallest collection size that makes getStatsText show the count.
	 */
	public static final int COLLECTION_SEARCH_THRESHOLD = 10;

	@Override
	public void onSearchViewClosed() {

	}

	@Override
	protected Promise<SearchController.SearchResultsResponse> doSearch(final String newQuery) {
		// The adapter is filled in the done step because SearchDoneListener in the base class only
		// fills a SiteSearchAdapter.
		return Controllers.collectionSearch().searchCollection(newQuery)
				.done(new Promise.MainThreadDoneListener<List<CollectionSearchResult>>() {
					@Override
					public void onPromiseDoneMain(List<CollectionSearchResult> data) {
						((CollectionSearchAdapter) mAdapter).setSearchResults(getWhereSearching(), newQuery, data);
					}
				})
				.transform(new Promise.ResultTransformer<List<CollectionSearchResult>, SearchController.SearchResultsResponse>() {
					@Override
					public SearchController.SearchResultsResponse transform(List<CollectionSearchResult> data) {
						// The array holds only nulls, and only its length is read: 3 results give
						// getNumResults() == 3, so the base class selects row 0.
						return new SearchController.SearchResultsResponse(newQuery, new AbstractSiteSearchResult[data.size()]);
					}
				});
	}

	private AdapterView.OnItemClickListener mSearchResultClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object tag = view.getTag();
			// Rows without a ResultHolder tag are ignored.
			if ((tag != null) && (tag instanceof CollectionSearchAdapter.ResultHolder)) {
				CollectionSearchResult resultData = ((CollectionSearchAdapter.ResultHolder) tag).getSearchResult();
				// Unlike the base listener, no connectivity check is made. The tap event is
				// recorded even when no intent is returned.
				Intent i = resultData.getIntent(view.getContext());
				String name = resultData.getTapEventName();
				if (name != null) {
					Controllers.stats().recordEvent(name);
				}
				if (i != null) {
					view.getContext().startActivity(i);
				}
			}
		}
	};

	@Override
	AdapterView.OnItemClickListener getOnItemClickListener() {
		// initSearchResults calls this, so the collection listener replaces the base one. It is
		// already set because field initializers run at construction, before onCreateView.
		return mSearchResultClickListener;
	}
}
