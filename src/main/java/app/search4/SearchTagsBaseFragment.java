/*
 * Runs the search-and-pick list for tags (type 1) or locations (type 2), chosen from the hosting
 * activity's intent. onActivityCreated titles the search bar and wires debounced text changes to
 * onQueryChanged. handleIntent then reads the type and calls setupList, which builds the tap
 * listener and the adapter and runs the initial query. onQueryChanged sends queries of two or more
 * characters to the subclass's searchTags or searchLocations and shows results only for the query
 * that is still current. A tap returns the item's name, value and id through setResult and
 * finishes the activity.
 */
package app.search4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import activity.BaseFragment;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for SearchTags fragments
 * <p/>
 * Provides sufficient behavior for search listing and selection.  Subclasses
 * should provide the search method and implement the abstract methods.
 */
public abstract class SearchTagsBaseFragment extends BaseFragment {
  /**
   * The same list object is handed to ItemAdapter, so showItems changes it in place instead of
   * replacing it.
   */
  public List<SearchItem> items = new ArrayList<>(10);
  public RecyclerView.Adapter adapter;
  /**
   * Set only by handleIntent; onQueryChanged searches nothing while it is neither 1 nor 2.
   */
  public int dataType;
  /**
   * The latest query seen; search callbacks compare against it to drop stale results.
   */
  public String query;

  public RecyclerView recyclerView;
  public Activity activity;

  public SearchTagsBaseFragment() {
  }

  public abstract int getSearchViewId();

  public abstract int getItemLayoutId();

  public abstract int getRecyclerViewId();

  public abstract int getLayoutId();

  public abstract void searchTags(String query, ResultCallback callback);

  public abstract void searchLocations(String term, ResultCallback callback);

  public abstract int getSearchHintId();

  /**
   * Get list title for type provided from intent.
   *
   * @param dataType constant describing what we're searching for
   * @return title string ID
   */
  public abstract int getDataTypeTitleId(int dataType);

  /**
   * Callback interface for list item tap
   */
  public interface ItemClickListener {

    /**
     * Item in list was tapped
     *
     * @param item search item that was tapped
     */
    void onItemClick(SearchItem item);
  }

  public class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
    /**
     * The listener is held weakly; the fragment holds it (clickListener) for as long as its rows
     * show.
     */
    public WeakReference<ItemClickListener> listenerRef;
    public List<SearchItem> items;
    public int layoutId;

    public ItemAdapter(int layoutId, List<SearchItem> items,
                       ItemClickListener listener) {
      this.layoutId = layoutId;
      this.items = items;
      listenerRef = new WeakReference<>(listener);
    }

    @Override public void onBindViewHolder(ItemHolder holder, int position) {
      // The listener may be null, either when setupList chose none or once it has been collected;
      // the holder checks before use.
      holder.bind(items.get(position), listenerRef.get());
    }

    @Override public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
      return new ItemHolder(view);
    }

    @Override public int getItemCount() {
      // A null list counts as empty.
      return items == null ? 0 : items.size();
    }
  } // class ItemAdapter

  public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public WeakReference<ItemClickListener> listenerRef;
    public SearchItem item;

    public ItemHolder(View view) {
      super(view);
      view.setOnClickListener(this);
    }

    public void bind(SearchItem value, ItemClickListener listener) {
      item = value;
      listenerRef = new WeakReference<>(listener);
      // The item layout's root view must be a TextView, because itemView is cast to one; the row
      // shows SearchItem.toString, which is the name.
      TextView textView = (TextView) itemView;
      textView.setText(value.toString());
    }

    @Override public void onClick(View view) {
      ItemClickListener listener = listenerRef.get();
      if (listener != null) {
        listener.onItemClick(item);
      }
    }
  } // class ItemHolder

  /** The rows' tap listener, which the adapter holds weakly. */
  public ItemClickListener clickListener;

  @Override public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    activity = getActivity();
    Intent intent = activity.getIntent();
    // defaults to type 1 (tags)
    int dataType = intent.getIntExtra("type", 1);
    setupSearchBar(activity.getString(getDataTypeTitleId(dataType)),
                   intent.getStringExtra("query"),
                   getSearchHintId(),
                   getSearchViewId(),
                   true,
                   new SearchDebouncer.QueryListener() {
                     @Override
                     public void onDebouncedQuery(final String query) {
                       SearchTagsBaseFragment.this.onQueryChanged(query);
                     }
                   });
    handleIntent(intent);
  }

  /**
   * Packs the tapped location as locationName, locationValue and locationID extras for setResult;
   * createTagResult does the same with the tag keys.
   */
  public Intent createLocationResult(final SearchItem item) {
    Intent response = new Intent();
    response.putExtra("locationName", item.getName());
    response.putExtra("locationValue", item.getValue());
    response.putExtra("locationID", item.getId());
    return response;
  }

  public Intent createTagResult(final SearchItem item) {
    Intent response = new Intent();
    response.putExtra("tagName", item.getName());
    response.putExtra("tagValue", item.getValue());
    response.putExtra("tagID", item.getId());
    return response;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                         final ViewGroup container,
                         final Bundle savedInstanceState) {
    return inflater.inflate(getLayoutId(), container, false);
  }

  /**
   * True for a null list as well as an empty one.
   */
  public boolean isItemsEmpty() {
    return items == null || items.isEmpty();
  }

  /**
   * Replaces the list contents with a new search item list
   */
  public void showItems(List<SearchItem> newItems) {
    if (newItems == null) {
      newItems = new ArrayList<>(10);
    }
    // Clearing and refilling keeps the list shared with the adapter, so a null input just empties
    // it.
    items.clear();
    items.addAll(newItems);
    // recyclerView and adapter come from setupList; before that only the items change.
    if (adapter != null) {
      // Setting the adapter again and then notifying redraws every row, and the scroll returns to
      // the first result.
      recyclerView.setAdapter(adapter);
      adapter.notifyDataSetChanged();
      recyclerView.smoothScrollToPosition(0);
    }
  }

  public void handleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    // An intent with any other action leaves the list unset.
    if (Intent.ACTION_PICK.equals(intent.getAction())) {
      // Unlike the title lookup in onActivityCreated, a missing type here reads as 0 and stops
      // setup, so no list, listener or initial search is made.
      dataType = intent.getIntExtra("type", 0);
      if (dataType == 0) {
        BCLog.UI_LOG.warn("SearchTags intent: missing 'type'");
        return;
      }
      BCLog.UI_LOG.debug("SearchTags intent: applying mDataType " + dataType);
      setupList(dataType, intent.getStringExtra("query"));
    }
  }

  /**
   * Called debounced on entry text change
   */
  public void onQueryChanged(final String newQuery) {
    BCLog.UI_LOG.debug("SearchTags: new query " + newQuery);
    this.query = newQuery;
    // For example, "r" or null clears the list, while "ro" is searched.
    if (newQuery != null && newQuery.length() >= 2) {
      switch (dataType) {
        case 1:
          searchTags(newQuery, new ResultCallback() {
            @Override
            public void onResults(List<SearchItem> results) {
              // If the user typed "ro" and then "roc", results for "ro" that arrive after the
              // change fail this check and are ignored. Errors reach onQueryError whether stale or
              // not.
              if (newQuery.equals(SearchTagsBaseFragment.this.query)) {
                showItems(results);
              }
            }

            @Override
            public void onError(String query, Throwable error) {
              SearchTagsBaseFragment.this.onQueryError(query, error);
            }
          });
          break;
        case 2:
          searchLocations(newQuery, new ResultCallback() {
            @Override
            public void onResults(List<SearchItem> results) {
              if (newQuery.equals(SearchTagsBaseFragment.this.query)) {
                showItems(results);
              }
            }

            @Override
            public void onError(String query, Throwable error) {
              SearchTagsBaseFragment.this.onQueryError(query, error);
            }
          });
          break;
        // Any other dataType, including 0 before handleIntent, starts no search and leaves the
        // list as it is.
        default:
          break;
      }
    } else {
      BCLog.UI_LOG.debug("SearchTags: query empty (or too short), clearing: " + newQuery);
      showItems(null);
    }
  }

  public String getQuery() {
    return query;
  }

  public void onQueryError(String query, Throwable error) {
    // hook for subclasses
  }

  /**
   * Set up list adapter for tapping behavior, via view
   *
   * @param listType 1 for tags, 2 for locations
   */
  public void setupList(final int listType, final String initialQuery) {
    BCLog.UI_LOG.debug("SearchTags: setup");
    View rootView = getView();
    if (rootView == null) {
      BCLog.UI_LOG.warn("SearchTags setup: missing view");
      return;
    }
    // Cleared first, so a listType other than 1 or 2 leaves no listener and taps on those rows do
    // nothing.
    clickListener = null;
    switch (listType) {
      case 2:
        clickListener = new ItemClickListener() {
          @Override public void onItemClick(SearchItem item) {
            Intent intent = createLocationResult(item);
            BCLog.UI_LOG.warn("SearchTagsFragment location tap");
            // Hides the soft keyboard before the activity finishes with the result.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                                                      .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
          }
        };
        break;
      case 1:
        clickListener = new ItemClickListener() {
          @Override public void onItemClick(SearchItem item) {
            Intent intent = createTagResult(item);
            BCLog.UI_LOG.warn("SearchTagsFragment tag tap");
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                                                      .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
          }
        };
        break;
    }
    // Built over the shared items list with the listener just chosen.
    this.adapter = new ItemAdapter(getItemLayoutId(), items, clickListener);
    recyclerView = rootView.findViewById(getRecyclerViewId());
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    recyclerView.setAdapter(adapter);
    // Uses the field dataType, not listType, so handleIntent must set dataType before calling
    // this; from there the two are the same.
    onQueryChanged(initialQuery);
  }

  public interface ResultCallback {
    public void onResults(List<SearchItem> results);

    public void onError(String query, Throwable error);
  }

  public class SearchItem {
    public String name;
    public String value;
    public Long id;

    public SearchItem(String name, String value, Long id) {
      this.name = name;
      this.value = value;
      // A null id is stored as 0, so getId never returns null.
      this.id = id != null ? id : 0;
    }

    public Long getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      // The name is what each row shows.
      return name;
    }
  }
}
