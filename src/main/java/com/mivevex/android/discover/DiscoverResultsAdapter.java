/*
 * Feeds a RecyclerView grid with discover results: one card per result, a single tumbleweed
 * placeholder when a loaded result set is empty, and a follow footer after the last card once the
 * results are marked complete. setSpec starts a load for a changed spec and swaps in the data on
 * the main thread only if that spec is still current. loadMoreResults pages further, using
 * mLoadResultsPromise as an in-progress guard, then re-reads the controller's cached results.
 * getItemViewType decides binding and, through SizeLookup, span width, so both always follow the
 * current mResults.
 */
package com.mivevex.android.discover;

import android.content.Context;
import android.support.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverResults;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.discover.view.DiscoverResultItemHolder;
import com.mivevex.android.discover.view.FollowButtonHolder;
import com.mivevex.android.discover.view.TumbleweedHolder;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

public class DiscoverResultsAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Stays null until the first load succeeds; while null, getItemCount returns 0 and
	 * getItemViewType falls back to the superclass type.
	 */
	private DiscoverResults mResults;
	private DiscoverSpec mSpec;
	private Promise<Boolean> mLoadResultsPromise;
	/**
	 * Set once a load-more reports no further data and reset on each spec change, so a new spec
	 * can page again.
	 */
	private boolean mNoMoreResults;
	/**
	 * Armed on each spec change so the footer's presented event is recorded once per spec rather
	 * than on every rebind.
	 */
	private boolean mShouldTriggerFollowPresentedEvent;

	public DiscoverResultsAdapter(Context c) {
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder holder = null;

		LayoutInflater inf = LayoutInflater.from(parent.getContext());
		int resID = 0;
		switch (viewType) {
		// Result cards use the default branch, so any type not matched below also gets the item
		// layout.
		default:
			resID = R.layout.discover_item_view;
			holder = new DiscoverResultItemHolder(inf.inflate(resID, parent,
					false));
			break;
		case R.id.discover_tumbleweed:
			resID = R.layout.discover_no_results;
			holder = new TumbleweedHolder(inf.inflate(resID, parent, false));
			break;
		case R.id.discover_follow_button:
			resID = R.layout.discover_follow_footer;
			holder = new FollowButtonHolder(inf.inflate(resID, parent, false));
			break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The type is recomputed from the position, which keeps binding consistent with the same
		// rules that chose the holder.
		int viewType = getItemViewType(position);
		switch (viewType) {
		case R.id.discover_item_holder:
			DiscoverResultItemHolder itemHolder = (DiscoverResultItemHolder) holder;
			itemHolder.setResultItem(mSpec, mResults.getItem(position));
			break;
		case R.id.discover_tumbleweed:
			TumbleweedHolder noResultsHolder = (TumbleweedHolder) holder;
			noResultsHolder.start();
			break;
		case R.id.discover_follow_button:
			FollowButtonHolder followButtonHolder = (FollowButtonHolder) holder;
			followButtonHolder.setSpec(mSpec);

			maybeTriggerFollowPresented();
			break;
		}
	}

	private void maybeTriggerFollowPresented() {
		if (mShouldTriggerFollowPresentedEvent) {
			Controllers.stats().recordEvent("discover_follow_presented");
		}
		// Cleared even when already false, so scrolling the footer off and back on never records
		// the event twice.
		mShouldTriggerFollowPresentedEvent = false;
	}

	@Override
	public int getItemViewType(int position) {
		int result = super.getItemViewType(position);
		if (mResults != null) {
			// With 0 results, getItemCount is 1 and position 0 is the tumbleweed; with 5 complete
			// results, positions 0 to 4 are cards and position 5 is the footer.
			if (mResults.getCount() == 0 && (position == 0)) {
				result = R.id.discover_tumbleweed;
			} else if (position == mResults.getCount()) {
				result = R.id.discover_follow_button;
			} else {
				result = R.id.discover_item_holder;
			}
		}
		return result;
	}

	@Override
	public int getItemCount() {
		int result = 0;
		if (mResults != null) {
			result = mResults.getCount();
			if (result == 0) {
				// Show 1 tumbleweed item for zero results
				result = 1;
			} else if (mResults.mComplete) {
				// Add a fake item for the "follow" controls
				result++;
			}
		}
		return result;
	}

	public void setSpec(@NonNull DiscoverSpec spec) {
		// An equal spec keeps the current results and flags and starts no reload.
		if (!spec.equals(mSpec)) {
			mSpec = spec;
			mNoMoreResults = false;
			mShouldTriggerFollowPresentedEvent = true;
			if (mLoadResultsPromise != null) {
				mLoadResultsPromise.clear();
				mLoadResultsPromise = null;
			}
			Controllers.discover().loadResults(spec)
					.addSuccessListener(new Promise.MainThreadSuccessListener<DiscoverResults>() {
						@Override
						public void onSuccessOnMainThread(DiscoverResults data) {
							// The loaded results replace the current ones if their spec is still current.
							if (!spec.equals(mSpec)) {
								return;
							}
							mResults = data;
							notifyDataSetChanged();
						}
					})
					.addFailureListener(new Promise.MainThreadFailureListener() {
						@Override public void onFailureOnMainThread(String message, Throwable err) {
							BCLog.UI_LOG.errorException(err, message);
						}
					});
		}
	}

	public DiscoverSpec getSpec() {
		return mSpec;
	}

	public String getSpecKey() {
		// Returns null until a spec has been set.
		return (mSpec != null ? mSpec.toKey() : null);
	}

	public void onResume() {
		// refresh the current views
		notifyDataSetChanged();
	}

	public void onPause() {
		if (mLoadResultsPromise != null) {
			mLoadResultsPromise.clear();
			mLoadResultsPromise = null;
		}
	}

	public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
		return new DiscoverResultsAdapter.SizeLookup(this);
	}

	public void loadMoreResults() {
		// don't start another load while in progress
		// don't start if there are no results
		if ((mLoadResultsPromise == null) && (mSpec != null)
				&& (mResults != null) && (mResults.getCount() != 0)
				&& !mNoMoreResults) {
			mLoadResultsPromise = Controllers.discover().loadMoreResults(
					mResults);
			mLoadResultsPromise
					.addSuccessListener(new Promise.MainThreadSuccessListener<Boolean>() {
						@Override
						public void onSuccessOnMainThread(Boolean data) {
							// A false answer means the controller found nothing further for this
							// result set.
							if (!data) {
								// no more data to get
								mNoMoreResults = true;
							}
							// in either case update our local copy
							mResults = Controllers.discover().getCachedResults(
									mResults.id);
							notifyDataSetChanged();
							// Clearing the promise allows the next load-more.
							mLoadResultsPromise = null;
						}
					})
					.addFailureListener(new Promise.MainThreadFailureListener() {
						@Override
						public void onFailureOnMainThread(String message, Throwable err) {
							BCLog.UI_LOG.errorException(err, message);
							// Clearing the guard on failure as well lets a later scroll retry the
							// load.
							mLoadResultsPromise = null;
						}

					});
		}
	}

	// Tumbleweed and follow footer span both grid columns
	private static class SizeLookup extends GridLayoutManager.SpanSizeLookup {
		/**
		 * Held weakly, so a lookup kept by the layout manager does not on its own keep the adapter
		 * reachable.
		 */
		private final WeakReference<DiscoverResultsAdapter> mAdapter;

		public SizeLookup(DiscoverResultsAdapter adapter) {
			super();
			mAdapter = new WeakReference<>(adapter);
		}

		@Override
		public int getSpanSize(int position) {
			// Cards take one column, and every position gets 1 once the adapter has been
			// collected.
			int result = 1;
			DiscoverResultsAdapter adapter = mAdapter.get();
			if (adapter != null) {
				switch (adapter.getItemViewType(position)) {
				case R.id.discover_tumbleweed:
				case R.id.discover_follow_button:
					result = 2;
					break;
				}
			}
			return result;
		}
	}

}
