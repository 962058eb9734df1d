package com.mivevex.android.discover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivevex.android.Constants;
import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.discover.DiscoverItem;
import com.mivevex.android.model.discover.DiscoverResults;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.util.AnimationTickEvent;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.view.TalreviaActivity;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.FollowButton;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * List adapter for discover results. Position 0 is always the controls gap, and result rows start
 * at position 1. The loading, nothing-found and follow rows are placed by index fields, where -1
 * means the row is not shown.
 */
public class DiscoverAdapter extends BaseAdapter implements Observer {

	public static Boolean DEBUG_LOADING = true;
	private static boolean DEBUG_ANIMATION = false;
	
	// view type constants
	protected static final int HEADER_VIEW_TYPE = 0;
	protected static final int RESULTS_VIEW_TYPE = 1;
	protected static final int LOADINGMORE_VIEW_TYPE = 2; // row currently loading
	protected static final int NOTHINGFOUND_VIEW_TYPE = 3;
	protected static final int FOLLOW_VIEW_TYPE = 4;
	protected static final int NUM_VIEW_TYPES = 5;

	// item indexes
	protected static final int HEADER_INDEX = 0;
	protected static final int FIRST_RESULTS_INDEX = 1;

	// grid constants
	private static final int PADDING = 5; // dip

	private PlayerApplication app;
	private ViewUtils views;
	private Resources resources;
	
	AbsListView listView;
	private LayoutInflater layoutInflater;
	
	// grid columns
	int itemsPerRow = 2;
	int itemSize = 150; // pixels
	int thumbSize = itemSize;
	
	// results
	DiscoverSpec currentSpec; // valid when results are valid
	protected DiscoverSpec pendingSpec; // valid when results are invalid, used to display selected spec, before API call has returned
	DiscoverResults results;
	protected Handler loadingResultsHandler; // handler for loading results
	protected Handler loadingMoreHandler; // handler for loading more results.
	
	protected final Object loadingResultsLock = new Object(); // synchronizes access to loadingResultsHandler and pendingSpec
	// This could probably be solved with a single lock, but at least this keeps things simple and trivially deadlock-free.

	private WeakReference<ImageView> mTumbleweedView = new WeakReference<ImageView>(null);
	
	protected int mLoadingMoreIndex = FIRST_RESULTS_INDEX; //index of 'loading' row
	protected int mNothingFoundIndex = -1; //index of 'nothing was found' row
	protected int mFollowIndex = -1; //index of follow button footer

	protected boolean mLoadingError = false;     // indicates that an attempt to load/extend results failed

	// selector views and controller
	DiscoverSelectorGroup selectors;
	private DiscoverSelectorEditContainer mLocationEditContainer;
	private DiscoverSelectorEditContainer mGenreEditContainer;

	FollowButton followButton;
	FollowButton followButton2;
	
	private boolean mShouldTriggerFollowPresentedEvent; // indicates analytics event should be fired, if follow button is presented to user
	private boolean mPinFollow; // indicates the follow button should be pinned (regardless of content)

	protected boolean mResumed = false; // indicates whether the adapter has been 'resumed.'

	// this is used primarily by loadMore, to prevent multiple
	// 'load more' requests from happening concurrently
	protected final Object loadingMoreLock = new Object();
	
	// Copy of the player, -only- used so we update play states immediately
	Player player; 
	boolean mWasResumedBefore = false;

	// Header row that leaves room for the selector controls; its height follows the selectors' height
 	private View mControlsGap;

	/**
	 * The selector group is given the list view before this adapter is set on it, and this adapter
	 * observes the selectors for height, animation and follow events.
	 */
	public DiscoverAdapter(PlayerApplication app, AbsListView listView, DiscoverSelectorGroup selectorGroup){
		this.app = app;
		this.resources = app.getResources();
		this.views = app.views();
		this.selectors = selectorGroup;
		this.selectors.setListView(listView, true);

		selectors.observable.addObserver(this);
		selectors.setHandler(new DiscoverSelectorGroup.SelectorChangeHandler() {
			@Override
			public void onSelectorChange(String key, String value, DiscoverSpec spec) {
				loadSpec(spec);
			}
		});

		// Calculate number of rows, and number and size of columns based
		// on width of parent and minimum column width
		final long TARGET_SIZE = 160;
		DisplayMetrics metrics = new DisplayMetrics();
		Context context = listView.getContext();
		if (context instanceof Activity) {
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int targetPx = (int) app.views().dipToPixels(TARGET_SIZE);
			Rect padding = new Rect();
			listView.getSelector().getPadding(padding); // calculating row padding from the selector drawable pad seems a little hacky
			int padTotal = padding.left + padding.right;
			// Columns are the usable width divided by the target cell width, rounded down. For
			// example, 1080 px wide, no padding and a 480 px target gives floor(2.25) = 2 columns
			// of 540 px each.
			itemsPerRow = (int) Math.floor((1.0f * metrics.widthPixels - padTotal) / targetPx);
			// Never fewer than two columns, even on narrow screens where the division gives 0 or
			// 1.
			if (itemsPerRow < 2) {
				itemsPerRow = 2;
			}
			itemSize = (int)((1.0f * metrics.widthPixels - padTotal) / itemsPerRow);
			// The thumbnail is the cell size less PADDING on both sides, converted to pixels.
			thumbSize = itemSize - ((int) app.views().dipToPixels(PADDING) * 2);
		}

		layoutInflater = LayoutInflater.from(listView.getContext());

		this.listView = listView;

		// The adapter is attached only after the column sizes are computed, so the first getView
		// sees the final itemsPerRow.
		listView.setAdapter(this);

		app.getPlayer(new PlayerApplication.OnPlayerReady() {
			@Override
			public void onReady(Player player) {
				// get a reference to the player, so we can access play state
				DiscoverAdapter.this.player = player;
				// Observe play state changes
				player.observable.addObserver(DiscoverAdapter.this);
			}
		});
	}

	private boolean on() {
		return BCLog.on();
	}

	/** Call this to indicate a spec should be loaded on next resume.
	 * @param spec The spec to show.
	 * @param pinFollow whether the 'follow' button should always be shown
	 */
	public void setSpec(DiscoverSpec spec, boolean pinFollow) {
		// Re-armed on every setSpec, so the follow-presented event fires at most once per spec.
		mShouldTriggerFollowPresentedEvent = true; // each time the spec is set, indicate the follow button should be tracked when shown
		mPinFollow = pinFollow;
		selectors.setPinnedFollowVisibility(mPinFollow);  // maybe cheating to do here.. doesn't really belong here
		if(mResumed){
			loadSpec(spec);
		}else{
			// Clearing currentSpec makes onResume load the pending spec rather than keep showing
			// old results.
			currentSpec = null;
		    setPendingSpec(spec);
		}
	}

	public DiscoverSpec getSpec() {
		// A spec that is still loading takes precedence over the one whose results are displayed.
		return pendingSpec != null ? pendingSpec :  currentSpec != null ? currentSpec :  null;
	}
	
	public String getSpecKey() {
		return pendingSpec != null ? pendingSpec.toKey() :  currentSpec != null ? currentSpec.toKey() :  null;
	}
	
	// selector management
	
	public boolean showingFormats() { return selectors == null ? false : selectors.showingFormats(); }
	
	public boolean toggleFormats() {
		return selectors == null ? false : selectors.toggleFormats();
	}

	public boolean showingLocations() { return selectors == null ? false : selectors.showingLocations(); }
	
	public boolean toggleLocations() {
		return selectors == null ? false : selectors.toggleLocations();
	}

	public void addGenre(Intent data) {
		if (selectors != null) {
			selectors.addGenre(data);
		}
	}

	public void editGenres(Intent data) {
		if (selectors != null) {
			selectors.editGenres(data);
		}
	}

	public void addLocation(Intent data) {
		if (selectors != null) {
			selectors.addLocation(data);
		}
	}

	public void editLocations(Intent data) {
		if (selectors != null) {
			selectors.editLocations(data);
		}
	}

	// clear all references to outstanding loadResults triggered by this adapter (i.e. loadMore or loadSpec)
	protected void clearPendingLoad() {
		loadingMoreHandler = null;
		loadingResultsHandler = null;
		pendingSpec = null;		
		mLoadingError = false;
	}

	// Asynchronously fetch the discover results
	protected void loadSpec(final DiscoverSpec spec) {
		if (DEBUG_LOADING) {
			BCLog2.d("discover loading spec ", spec, " with selectors: ", selectors != null);
		}
		if (selectors != null) {
			// The pinned follow button is torn down only when an existing spec is swapped for a
			// different one. A first load or a reload of the same spec keeps it.
			if (currentSpec != null && ! currentSpec.equals(spec)){
				// in this case, the user is swapping out their spec for another spec, tear down
				// the pinned follow button
				selectors.setPinnedFollowVisibility(false);
			}
			selectors.setSpec(spec);
		}
		// Create the results handler
		synchronized (loadingResultsLock) {
			if (loadingResultsHandler != null) {
				// handle a caller making multiple calls to loadSpec while a load is still pending
				if (DEBUG_LOADING && BCLog.on()) BCLog.d("discover: loadingResultsHandler exists, overriding");
				// Dropping the old handler makes any reply still in flight for it fail the
				// identity check in handleMessage, so its results are ignored.
				loadingResultsHandler = null;
			}
			// This Handler processes the results of loadResults
			loadingResultsHandler = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					// Only the newest handler may apply results. A reply to a replaced or cleared
					// handler is dropped without touching the list.
					if(this != loadingResultsHandler) {
						if (DEBUG_LOADING && BCLog.on()) {
							BCLog.d("discover: loadingResultsHandler changed or cancelled, ignoring update");
						}
					} else {
						if(msg.obj instanceof DiscoverResults) {
							if (DEBUG_LOADING && BCLog.on()) {
								BCLog.d("discover: loadingResultsHandler came back for: " + spec);
							}
							mLoadingError = false;
							replaceResults((DiscoverResults)msg.obj);
						} else {
							mLoadingError = true;
							Toast.makeText(listView.getContext(), R.string.util_error_connection, Toast.LENGTH_SHORT).show();
							notifyDataSetChanged();
						}
						if (DEBUG_LOADING && BCLog.on() ) BCLog.d("discover: loadingResultsHandler cleared");
						// Clearing the handler here also reopens the load-more trigger in
						// renderResultRow, which waits until both handlers are null.
						loadingResultsHandler = null;
					}
				}
			};
			// Instead of clearing the entire results, just set pending spec (analagous to currentSpec)
			setPendingSpec(spec);
			// Dispatch the actual load request
			if (DEBUG_LOADING && on()) { BCLog.d("DiscoverAdapter loadSpec: " + spec); }
			// The request is sent while the lock is held and after the handler field is assigned,
			// so the reply can never miss the identity check.
			app.discover().loadResults(spec, loadingResultsHandler);
			notifyDataSetChanged(); // signal a pending loadSpec
			}  // synchronized(loadingResultsLock)
	}

    // This is the callback for (successful) results.
	protected void replaceResults(DiscoverResults results) {
		// Must only be called with successful results. It takes currentSpec from the results and
		// clears pendingSpec, ending the loading state.
		mLoadingError = false;
		this.results = results;
		// map implicit state of the results to displayed items in the view
		currentSpec = results.mSpec;
		pendingSpec = null;
		// Every special-row index below is derived from this row count. All indices are first
		// reset to -1 so that no stale position keeps matching.
		int result_rows = itemsToRows(results.mItems.size());
		// Clear any existing loading more / nothing-found items before adding results
		mLoadingMoreIndex = -1;
		mNothingFoundIndex = -1;
		mFollowIndex = -1;
		
		if(results.mComplete) {
			// no more results to load
			if (result_rows == 0) {
				mNothingFoundIndex = FIRST_RESULTS_INDEX;
			} else if (result_rows < 3 && selectors != null && !selectors.isFollowPinned()) {
				// The follow footer is added only for complete results of fewer than 3 rows, and
				// only when the follow button is not already pinned in the selectors. For example,
				// 5 items over 2 columns is 3 rows, so no footer.
				mFollowIndex = result_rows  + FIRST_RESULTS_INDEX;
				mTumbleweedDrawable = null; // just release drawable
				if(mTumbleweedView.get() != null){
					mTumbleweedView.get().setImageDrawable(null);
				}
			} else {
				mTumbleweedDrawable = null; // just release drawable
				if(mTumbleweedView.get() != null){
					mTumbleweedView.get().setImageDrawable(null);
				}
			}
		} else {
			// The header is at 0 and rows sit at 1..result_rows, so the loading row follows the
			// last one. For example, 7 items over 2 columns is 4 rows, putting the loading row at
			// position 5.
			mLoadingMoreIndex = result_rows + HEADER_INDEX + 1;
		}
		BCLog2.d("loading more row index,", mLoadingMoreIndex, ", nothing-found index", mNothingFoundIndex,
				 ", follow index", mFollowIndex,
				 ", for item count", results.mItems.size());

		// Update selectors
		if (selectors != null) {
			// The selectors are told whether a follow footer row is present in the list.
			if (mFollowIndex < 0) {
				selectors.setListView(listView, true);
			} else {
				selectors.setListView(listView, false);
			}
			selectors.setSpec(currentSpec);
		}
		notifyDataSetChanged();
		// New results always scroll back to the top.
		listView.smoothScrollToPosition(0);
	}

	/**
	 * Load more results, like the name suggests. 
	 * @return true if a previous load is still running, otherwise whether a new load was started.
	 */
	protected boolean loadMore() {
		boolean result = false;
		synchronized(loadingMoreLock) {
			if (loadingMoreHandler != null){
				if(DEBUG_LOADING && BCLog.on()) BCLog.d("discover: loadingMoreHandler exists, bailing");
				result = true;
			} else {
				// Same identity rule as the results handler: a reply to a replaced handler does
				// nothing.
				loadingMoreHandler = new Handler() {
					@Override
					public void handleMessage(final Message msg) {
						if (this != loadingMoreHandler) {
							// this extender has been replaced by another extender
							// all calls will drop through here without actions.
							if (DEBUG_LOADING && BCLog.on()) BCLog.d("discover: loadingMoreHandler changed or cancelled, ignoring update");
						} else {
							if(msg.obj instanceof DiscoverResults) {
								if(DEBUG_LOADING && BCLog.on()) BCLog.d("discover: loadingMoreHandler got more items, results set match: " + (msg.obj.equals(results)));
								mLoadingError = false;
								extendResults();
							} else {
								mLoadingError = true;
								Toast.makeText(listView.getContext(), R.string.util_error_connection, Toast.LENGTH_SHORT).show();
								notifyDataSetChanged();
							}
							if (DEBUG_LOADING && BCLog.on()) {
								BCLog.d("discover: loadingMoreHandler cleared");
							}
							loadingMoreHandler = null;
						}
					}
				};
				
				// The previous results object is passed in. extendResults reads this.results
				// rather than msg.obj.
				result = app.discover().loadMoreResults(results, loadingMoreHandler);
			}
		}
		return result;
	}
	
	// Update results after load more in a way that allows newly added cell views to render
	protected void extendResults() {
		// Complete results drop the loading row. Otherwise it moves to just after the last row,
		// using the same numbering as replaceResults.
		if(results != null && results.mComplete) {
			// no more results to load
			mLoadingMoreIndex = -1;
		} else {
			if(results != null) {	
				mLoadingMoreIndex = itemsToRows(results.mItems.size()) + HEADER_INDEX + 1;
			} else {
				// extension failed :(
				mLoadingMoreIndex = -1;
				mLoadingError = true;
			}
		}
		mNothingFoundIndex = -1;
		mTumbleweedDrawable = null; // just release drawable
		if(mTumbleweedView.get() != null){
			mTumbleweedView.get().setImageDrawable(null);
		}
		notifyDataSetChanged();
	}
	
	// BaseAdapter functions
	@Override
	public int getViewTypeCount() {
		return NUM_VIEW_TYPES;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The header test comes first. Indices set to -1 never equal a real position, so absent
		// special rows fall through to RESULTS_VIEW_TYPE.
		int type = position == HEADER_INDEX ? HEADER_VIEW_TYPE : 
					position == mLoadingMoreIndex ? LOADINGMORE_VIEW_TYPE : 
					position == mNothingFoundIndex ? NOTHINGFOUND_VIEW_TYPE : 
					position == mFollowIndex ? FOLLOW_VIEW_TYPE : 
					RESULTS_VIEW_TYPE;
		return type;
	}

	@Override
	public int getCount() {
		// This count must agree with the special-row indices. With no results there are two rows
		// (header and loading), or only the header after a failed load.
		int count;
		if(results == null) {
			// No results, display spinner or error
			count = 2;
			if (mLoadingError) { count = 1; } // display the selectors only, as the API failed
		} else {
			if(pendingSpec != null) {
				// Load in progress
				count = 2;
			} else {
				// With more results to load, the count is the rows plus the header plus the
				// loading row, which matches mLoadingMoreIndex = result_rows + 1.
				int result_rows = itemsToRows(results.mItems.size());
				if (results.mComplete) {
					// Results are complete
					if (result_rows == 0) {
						// no results found
						count = 3;
					} else {
						// incorporate header
						count = (result_rows + HEADER_INDEX) + 1;
						if (result_rows < 3) {
							++count; // add 1 more for follow cell
						}
					}
				} else {
					// More results can be loaded
					count = (result_rows + HEADER_INDEX) + 2; // header plus the loading more cell
				}
			}
		}
		return count;
	}
	
	protected int itemsToRows(int items) {
		// Rounds up, so a partly filled last row still counts. For example, 5 items over 2 columns
		// gives (4 / 2) + 1 = 3, and 0 items give 0.
		int rows = items == 0 ? 0 : 
			(items - 1)/itemsPerRow + 1;
		return rows;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		Object item = position;
		if (position != HEADER_INDEX && 
			position != mLoadingMoreIndex &&
			position != mNothingFoundIndex) {
			if (results.mItems.size() == 0) {
				// empty results: return the position
			} else {
				// Row position offset by one to account for HEADER position
				int row = (position - FIRST_RESULTS_INDEX);
				int index = (row * itemsPerRow);
				item = results.mItems.get(index);
			}
		}
		return item;
	}

	@Override // warning! items w/ -content- have some awareness of their type, via getViewType, but headers and special cells must provide the correct type
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;

		if(position == HEADER_INDEX) {
			view = renderControlsGap(convertView);
		} else if(position == mLoadingMoreIndex) {
			view = renderLoadingMore(convertView);
		} else if(position == mNothingFoundIndex) {
			view = renderNothingFound(convertView);
		} else if (position == mFollowIndex) {
			view = renderFollow(convertView);
		} else {
			view = renderResultRow(position - FIRST_RESULTS_INDEX, convertView); // really row offset
		}
		return view;
	}
	
	@Override
    public boolean isEnabled(int position) {
    	// Whole rows never take clicks. Taps are handled by the per-column listeners attached in
    	// renderResultRow.
    	return false; // Make all rows inert.
    }
    	
	// Marks a spec as loading: clears current results and shows the loading row
	public void setPendingSpec(final DiscoverSpec spec) {
		pendingSpec = spec;
		mLoadingMoreIndex = FIRST_RESULTS_INDEX; // initial load shows the loading row right below the controls
		mNothingFoundIndex = -1;
		mTumbleweedDrawable = null; // just release drawable
		if(mTumbleweedView.get() != null){
			mTumbleweedView.get().setImageDrawable(null);
		}
		// Dropping the results makes getCount show only the header and loading rows until the new
		// spec returns.
		results = null;
	}

	
	// Individual row renderers
	
	public View renderControlsGap(View convertView) {
		// A single gap view is shared and always returned, whatever convertView holds.
		View view = convertView;
		if(view == null) {
			if (mControlsGap == null) {
				view = layoutInflater.inflate(R.layout.discover_controls_gap_view, null);
				mControlsGap = view;
			}
		}
		// update the gap height to match the selectors once laid out
		mControlsGap.post(new Runnable() {
			@Override
			public void run() {
				int h = selectors.getHeight();
				mControlsGap.setMinimumHeight(h);
			}
		});
		// The gap's height is kept in sync later by selector update and animation tick events.
		return mControlsGap;
	}
	
	// Render loading more cell
	public View renderLoadingMore(View convertView) {
		View view = convertView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.discover_loadingmore_view, null);
		}
		return view;
	}

	// animation shown in the nothing found cell
	private AnimationDrawable mTumbleweedDrawable;
	
	public View renderNothingFound(View convertView) {
		View view = convertView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.discover_no_results, null);
		}
		
		// If decoding the animation runs out of memory, the error is logged and the row is shown
		// without it.
		try {
			 if (mTumbleweedDrawable == null) {
				 mTumbleweedDrawable = (AnimationDrawable) app.getResources().getDrawable(R.drawable.tumbleweed);
				 // Held weakly, so the adapter does not keep a recycled row's ImageView alive.
				 // Release points check get() for null.
				 mTumbleweedView = new WeakReference<ImageView>((ImageView)view.findViewById(R.id.animation));
				 mTumbleweedView.get().setImageDrawable(mTumbleweedDrawable);
			 }
			 // restart the animation from its first frame

			 if (mTumbleweedDrawable != null) {
				 mTumbleweedDrawable.start();
				 mTumbleweedDrawable.stop();
				 mTumbleweedDrawable.start();
			 }
		 }catch(OutOfMemoryError oome){
			 BCLog2.e(oome, "Out of memory for tumbleweed.");
		 }
		return view;
	}

	// Render follow cell
	public View renderFollow(View convertView){

		View view = convertView;
		if(view == null){
			view = layoutInflater.inflate(R.layout.discover_follow_footer, null);
		}
		{
			View follow_region = view.findViewById(R.id.discover_follow_container);
			int color = GenreColors.lookup(currentSpec.mGenre, 'o');
			follow_region.setBackgroundColor(color);

			FollowButton fb = (FollowButton)view.findViewById(R.id.discover_follow_button);
			// set up for follow, may trigger tracking event
			fb.setFollowable(currentSpec);
			maybeTriggerFollowPresented();
		}
		return view;
	}

	// Render a row of result items
	public View renderResultRow(int cellIndex, View convertView) {
		// Rows are recycled by the list. Every column must be fully reset here, because a recycled
		// view still shows the previous row's items.
		View view = convertView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.discover_results_view, null);
		}

		if (view instanceof ViewGroup) {
			ViewGroup rowView = (ViewGroup)view;

			// Init number of columns
			if (convertView == null) {
				// Columns are only created for a freshly inflated row. A recycled row already
				// holds itemsPerRow children.
				int columnCount = itemsPerRow;
				for (int idx = 0; idx < columnCount; ++idx) {
					View columnView = layoutInflater.inflate(R.layout.discover_item_view, null);
					rowView.addView(columnView);
					columnView.setVisibility(View.GONE);
					columnView.setOnClickListener(clickListener);
					columnView.setOnLongClickListener(longClickListener);
				}
			}
			// Cell index is the row index, so translate appropriately to item index
			int itemCount = results.mItems.size();

			if(itemCount == 0 && DEBUG_LOADING && BCLog.on()) {
				BCLog.i("discover adapter: empty row: " + cellIndex);
			}

			// Row n covers items n*itemsPerRow to n*itemsPerRow + itemsPerRow - 1. With 2 columns,
			// row 3 shows items 6 and 7, and slots past the end are hidden.
			int itemIndex = cellIndex * itemsPerRow;
			int cellCount = itemsPerRow;
			for (int idx = 0; idx < cellCount; ++idx) {
				int columnIndex = (itemIndex + idx);
				View columnView = rowView.getChildAt(idx);
				if(columnView != null) {
					if(columnIndex >= itemCount) {
						columnView.setVisibility(View.GONE);
					} else {
						DiscoverItem item = results.mItems.get(columnIndex);
						if(item == null)
							columnView.setVisibility(View.GONE);
						else {
							columnView.setVisibility(View.VISIBLE);
							CachedImageView imageView = (CachedImageView)columnView.findViewById(R.id.item_image);
							imageView.setImageCache("ephemeral_art");
							imageView.setThumbSize(thumbSize);
							imageView.setImageId(item.artID);
							// Set fixed layout size.
							ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
							if (imageParams != null) {
								imageParams.width = thumbSize;
								imageParams.height = thumbSize;
								imageView.setLayoutParams(imageParams);
							}
							views.setText(columnView, R.id.item_title, item.title);
							views.setText(columnView, R.id.item_artist, item.artist);
							if (results.mSpec == null) {
								BCLog.w("NULL SPEC!! for results: " + results);
							}
							// show genre only when browsing all genres
							String genreSlug = results.mSpec == null ? null : results.mSpec.mGenre;
							if(genreSlug == null || !genreSlug.equals("all")) {
								views.setVisibility(columnView, R.id.item_genre, View.GONE);
							} else {
								views.setVisibility(columnView, R.id.item_genre, View.VISIBLE);
								views.setText(columnView, R.id.item_genre, item.genreText);
							}
							// The click listeners and the play-state highlighter both read the
							// track id from this tag.
							columnView.setTag(R.id.item_tag_track_id, Long.valueOf(item.featuredTrackID));
							columnView.setTag(R.id.item_tag_talrevia_id, item.tag());
						}
					}
				}
			}
			
			// Load more results, if appropriate
			int lastVisibleItem = listView.getLastVisiblePosition();

			// Loading more starts only once more than 10 items are present, the last visible
			// position is within 4 of the loading row, and no load of either kind is running.
			if (results != null && !results.mComplete && results.mItems.size() > 10) {
				if (lastVisibleItem >= mLoadingMoreIndex - 4
					&& loadingMoreHandler == null  && loadingResultsHandler == null) {
					if (DEBUG_LOADING && on()) {
						BCLog.d("discover: loading more; last visible: " + lastVisibleItem);
					}
					loadMore();
				}
			}
			// Prefetch thumbnails for the next rows as this row is being displayed, but only if this
			// is the last visible row
			if (cellIndex >= lastVisibleItem) {

				// Prefetch begins at the next row and covers two rows. For example, with 2 columns
				// and a row starting at item 6, items 8 to 11 are fetched if they exist.
				itemIndex += itemsPerRow;
				cellCount = (itemsPerRow * 2); // 2 rows ahead, capped by itemCount
				for (int idx = 0; idx < cellCount; ++idx) {

					int columnIndex = (idx + itemIndex);
					if (columnIndex < itemCount) {
						final DiscoverItem item = results.mItems.get(columnIndex);
						if(item != null) {
							ImageCache.getImageCachePromise("ephemeral_art").done(new Promise.DoneListener<ImageCache>() {
								@Override
								public void onPromiseDone(ImageCache cache) {
									cache.getThumb(item.artID, thumbSize, false, false);
								}
							});
						}
						
					}
				}
			}
		}
		return view;
	}

	// Opens the tapped item: the full talrevia if it is in the collection, otherwise the limited view
	protected View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Object trackTag = view.getTag(R.id.item_tag_track_id);
			if(BCLog.on()) {
				BCLog.i("DiscoverAdapter: item click " + trackTag);
			}
			// Only columns tagged by renderResultRow carry a Long. Anything else, or missing
			// results, is ignored.
			if (trackTag instanceof Long && results != null) {
				long trackID = (Long)trackTag;
				DiscoverItem item = results.item(trackID);
				boolean inCollection = app.collection().isInCollection(item.itemType, item.itemID);
				if(inCollection) {
					listView.getContext().startActivity(app.views().buildTalreviaIntent(item.itemType, item.itemID, null, currentSpec, TalreviaActivity.class));
				} else {
					app.views().showLimitedTalrevia(listView.getContext(), item.bandID, item.itemType, item.itemID, currentSpec);
				}
			}
		}
	};

	// Plays a song as if it were tapped in a feed.
	protected View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {

			// Long-press playback is disabled in production builds, and the long-press is then
			// left unconsumed.
			if (Constants.PRODUCTION) {
				return false;
			}

			if (results == null) {
				return false;
			}

			Object trkTag = view.getTag(R.id.item_tag_track_id);
			if (!(trkTag instanceof Long)) {
				return false;
			}

			long trkID = (Long)trkTag;

			// A long-press pauses the playing track, resumes the paused one, or starts it when
			// online.
			if (player.isPlayingTrack('d', results.id, trkID)) {
				player.pause();
			} else if (player.isPausedOnTrack('d', results.id, trkID)) {
				player.resume();
			} else if(app.network().isConnected()) {
				results.item(trkID);
				player.playPause('d', results.id, trkID);
			} else {
				Toast.makeText(listView.getContext(), app.getString(R.string.talrevia_cant_stream_while_offline), Toast.LENGTH_SHORT).show();
			}

			return true;
		}

	};
	
	// Should be called when the hosting screen resumes
	public void onResume() {
		// onPause removes these observers, so they are added back on every resume.
		if(player != null) {
			// if the player is already available, then likely we're resuming after an earlier pause, so
			// make sure we are linked up with the player observable again, for play state updates
			player.observable.addObserver(this);
		}

		app.audio().observable.addObserver(this);
		
		mResumed  = true; // switch off the resumed gate
		mWasResumedBefore = true;

		// attempt to build out the view immediately
		if(currentSpec == null && pendingSpec != null){
			// A spec deferred by setSpec is loaded first. Without one, and with no current
			// results, the default spec is loaded.
			loadSpec(pendingSpec);
		} else if (currentSpec == null){
			loadSpec(new DiscoverSpec());
		} else if (mWasResumedBefore && mNothingFoundIndex != -1) {
			notifyDataSetChanged();
		}
		
	}

	/**
	 * Observers are removed while paused, so no player or audio events reach a hidden list.
	 */
	public void onPause() {
		mResumed = false;
		if(player != null) {
			// we unlink the player observer on pause, to avoid leaks
			player.observable.deleteObserver(this);
		}
		app.audio().observable.deleteObserver(this);
		// Clean up animation
		mTumbleweedDrawable = null; // just release drawable
		if(mTumbleweedView.get() != null){
			mTumbleweedView.get().setImageDrawable(null);
		}
	}

	/**
	 * Dispatches player state, animation and selector events.
	 */
	@Override
	public void update(final Observable observable, final Object data) {
		// Events are told apart by the type of the data object, since several observables report
		// to this one method.
		if (data instanceof Player.StateEvent) {
			playerStateEvent(player, (Player.StateEvent) data, listView);
		} else if (data instanceof AnimationTickEvent){
			animationTickEvent((AnimationTickEvent)data);
		} else if(data instanceof DiscoverSelectorGroup.UpdatedEvent) {
			if(mControlsGap != null){
				mControlsGap.setMinimumHeight(((DiscoverSelectorGroup.UpdatedEvent)data).getView().getHeight());
			}
		} else if (data instanceof DiscoverSelectorGroup.FollowButtonPresentedEvent) {
			maybeTriggerFollowPresented();
		}
	}

	/**
	 * Updates the height of the controls gap as animation occurs, until it reaches it's end position. Meant to give the appearance of the selectors
	 * sliding in from above.
	 */
	public void animationTickEvent(AnimationTickEvent evt) {
		if (mControlsGap != null) {
			mControlsGap.setMinimumHeight(evt.getChangedView().getHeight());
		}
	}

	/**
	 * Highlights the currently playing song's parent {@link View} in the displayed
	 * list.
	 * 
	 * @param player - the player whose current track is highlighted.
	 * @param event - A {@link Player.StateEvent}.
	 * @param container
	 *            - the container for the rendered songs - inputted so we don't
	 *            have to cast to AbsListView
	 */
	public void playerStateEvent(final Player player, Player.StateEvent event, final ViewGroup container) {
		if (player == null || results == null) {
			return;
		}

		// Posted so the highlight runs after any pending layout of the container's children.
		container.post(new Runnable() {
			@Override
			public void run() {
				long trackID;
				Player.Track trk = player.currentTrack();
				if (trk != null) {
					trackID = trk.id;
				} else {
					// no current track
					trackID = -1;
				}
				int count = container.getChildCount();
				for (int i = 0; i < count; i++) {
					View row = container.getChildAt(i);
					if (!(row instanceof ViewGroup)) {
						continue;
					}
					ViewGroup rowGroup = (ViewGroup) row;
					for (int j = 0; j < rowGroup.getChildCount(); j++) {
						View v = rowGroup.getChildAt(j);

						if (v == null) {
							continue;
						}

						Object viewTag = v.getTag(R.id.item_tag_track_id);

						if (viewTag == null) {
							continue;
						}

						Object playTag = v.getTag(R.id.item_tag_track_playing);
						// The playing tag records which views are already highlighted, so background
						// colours change only on a transition.
						boolean playing = playTag != null && playTag.equals(true);

						// The track id is boxed to a Long for the comparison. When there is no current
						// track, -1 is used, so every highlighted view is reset.
						if (viewTag.equals(trackID) && !playing) {
							v.setBackgroundColor(resources.getColor(R.color.bcwTrackSelectedBG));
							v.setTag(R.id.item_tag_track_playing, true);
						} else if (!viewTag.equals(trackID) && playing) {
							v.setBackgroundColor(resources.getColor(R.color.white));
							v.setTag(R.id.item_tag_track_playing, null);
						}
					}
				}
			}
		});
	}

	/**
	 * The event is recorded at most once until setSpec re-arms the flag, however many times the
	 * footer is rendered.
	 */
	public void maybeTriggerFollowPresented() {
		if (mShouldTriggerFollowPresentedEvent) {
			app.stats().recordEvent("discover_follow_presented");
		}
		mShouldTriggerFollowPresentedEvent = false;
	}

}
