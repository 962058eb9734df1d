/*
 * Feeds a two-column grid of discover results for the current DiscoverSpec, adding single
 * full-width rows for an empty result set, an offline message, or a follow footer once results are
 * complete. fetchResults starts a load through the discover controller and, on the main thread,
 * either stores the results or switches to the offline state on an IOException. loadNextPage asks
 * the controller for another page and then re-reads the cached results by id. The fields spec,
 * results, online, endOfResults and pendingLoad are shared by these callbacks and by the row
 * logic, so getItemViewType, getItemCount and DiscoverSpanSizeLookup all follow them. A spec must
 * be applied before loadNextPage does anything.
 */
package app.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverResults;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.shared.util.BCLog;

import api.Controllers;
import app.discover.holders.DiscoverFollowHolder;
import app.discover.holders.DiscoverItemHolder;
import app.discover.holders.OfflineMessageHolder;
import app.discover.holders.TumbleweedHolder;
import app.stats.StatsController;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The next-page load in flight. While it is non-null, loadNextPage returns early. It is
     * cleared on success, on failure, by cancelPendingLoad and when fetchResults switches spec.
     */
    public Promise<Boolean> pendingLoad;
    public DiscoverSpec spec;
    public DiscoverResults results;
    /**
     * Never reset, so the follow stats event is recorded at most once per adapter instance.
     */
    public boolean firstFollowPresentation = true;
    /**
     * Set to false only after a load fails with an IOException. While results is null, this turns
     * the empty list into the single offline row.
     */
    public boolean online = true;
    /**
     * Set once a page reports that nothing more follows. fetchResults clears it for each new or
     * forced spec.
     */
    public boolean endOfResults;

    /**
     * Passes forceReload so that the same spec, which equals itself and would otherwise be skipped
     * by fetchResults, is loaded again.
     */
    public View.OnClickListener offlineRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DiscoverAdapter.this.reloadSpec(getSpec(), true);
            OfflineMessageView.showOfflineDialog();
        }
    };

    public DiscoverAdapter(Context context) {
    }

    /**
     * Row types are layout ids. With n results (n > 0), positions 0..n-1 are items and position n
     * is the follow footer; that footer position only exists when getItemCount adds it. The zero
     * check must come first: with n = 0, position 0 also equals getCount(), and it has to give the
     * tumbleweed rather than the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (results != null) {
            if (results.getCount() == 0 && position == 0) {
                return R.id.discover_tumbleweed;
            } else if (position == results.getCount()) {
                return R.id.discover_follow_button;
            } else {
                return R.id.discover_item_holder;
            }
        } else if (!online) {
            return R.id.offline_message_holder;
        } else {
            // Reached only when there are no results and the adapter is online. getItemCount
            // returns 0 in that state.
            return super.getItemViewType(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        int layoutResId;

        // Any type not matched here, including the default type, gets an item holder.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == R.id.discover_follow_button) {
            layoutResId = R.layout.discover_follow_footer;
            view = inflater.inflate(layoutResId, parent, false);
            return new DiscoverFollowHolder(view);
        } else if (viewType == R.id.discover_tumbleweed) {
            layoutResId = R.layout.discover_no_results;
            view = inflater.inflate(layoutResId, parent, false);
            return new TumbleweedHolder(view);
        } else if (viewType == R.id.offline_message_holder) {
            layoutResId = R.layout.offline_message_holder;
            view = inflater.inflate(layoutResId, parent, false);
            return new OfflineMessageHolder(view);
        } else {
            layoutResId = R.layout.discover_item_view;
            view = inflater.inflate(layoutResId, parent, false);
            return new DiscoverItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // The casts depend on onCreateViewHolder having built the matching holder for the same
        // type. The default type binds nothing.
        switch (getItemViewType(position)) {
            case R.id.discover_item_holder:
                ((DiscoverItemHolder) vh).bind(spec, results.getItem(position));
                break;
            case R.id.discover_follow_button:
                ((DiscoverFollowHolder) vh).bind(spec);
                // Binding the footer counts as showing it. markFollowPresented keeps later rebinds
                // from recording the event again.
                markFollowPresented();
                break;
            case R.id.discover_tumbleweed:
                ((TumbleweedHolder) vh).playAnimation();
                break;
            case R.id.offline_message_holder:
                ((OfflineMessageHolder) vh).bind(offlineRetryListener);
                break;
        }
    }

    public DiscoverSpec getSpec() {
        return spec;
    }

    public final void markFollowPresented() {
        if (firstFollowPresentation) {
            StatsController.getInstance().recordEvent("discover_follow_presented");
        }
        firstFollowPresentation = false;
    }

    /**
     * Dropping the reference lets the next loadNextPage call start a new request.
     */
    public void cancelPendingLoad() {
        if (pendingLoad != null) {
            pendingLoad.clear();
            pendingLoad = null;
        }
    }

    public void refreshViews() {
        notifyDataSetChanged();
    }

    /**
     * Not forced, so a spec equal to the current one leaves the loaded results in place.
     */
    public void applySpec(DiscoverSpec spec) {
        fetchResults(spec, false);
    }

    /**
     * Examples: results null and online gives 0; results null and offline gives 1 (offline row); 0
     * results gives 1 (tumbleweed); 20 complete results give 21 (footer); 20 incomplete results
     * give 20.
     */
    @Override
    public int getItemCount() {
        if (results == null) {
            return online ? 0 : 1;
        }
        int itemCount = results.getCount();
        if (itemCount == 0) {
            return 1;
        }
        if (results.mComplete) {
            return itemCount + 1; // + 1 for the follow footer
        } else {
            return itemCount;
        }
    }

    /**
     * The lookup holds this adapter only through a WeakReference.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup() {
        return new DiscoverSpanSizeLookup(this);
    }

    /**
     * Each guard returns silently: a page is already loading, no spec or results are loaded yet,
     * the result set is empty, or the last page has been reached.
     */
    public void loadNextPage() {
        if(pendingLoad != null) {
            return;
        }
        if(spec == null) {
            return;
        }
        if(results == null) {
            return;
        }
        if(results.getCount() == 0) {
            // Discover appears empty.
            return;
        }
        if(endOfResults) {
            return;
        }
        pendingLoad = Controllers.getDiscoverController().loadMoreResults(results);
        pendingLoad.addSuccessListener(new Promise.MainThreadSuccessListener<Boolean>() {
            @Override
            public void onSuccessOnMainThread(Boolean hasMore) {
                if (!hasMore) {
                    endOfResults = true;
                }

                // Takes the controller's cached copy for this id, which now holds the extra page,
                // instead of keeping the old object.
                results = Controllers.getDiscoverController().getCachedResults(results.id);

                notifyDataSetChanged();
                // Cleared only after the refresh, which re-enables paging for the next scroll.
                pendingLoad = null;
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable throwable) {
                BCLog.UI_LOG.errorException(throwable, message);
                // endOfResults stays as it was, so a later scroll retries the page.
                pendingLoad = null;
            }
        });
    }

    private void reloadSpec(DiscoverSpec spec, boolean forceReload) {
        fetchResults(spec, forceReload);
    }

    /**
     * spec must be non-null because equals is called on it; this.spec may still be null on the
     * first call. The field is set before the load starts so that callbacks from loads of earlier
     * specs fail the check below. Until the new load succeeds, the previous results stay on
     * screen.
     */
    private void fetchResults(final DiscoverSpec spec, boolean forceReload) {
        if (!spec.equals(this.spec) || forceReload) {
            this.spec = spec;
            endOfResults = false;

            if(pendingLoad != null) {
                pendingLoad.clear();
                pendingLoad = null;
            }

            Promise<DiscoverResults> resultsPromise = Controllers.getDiscoverController().loadResults(spec);
            resultsPromise.addSuccessListener(new Promise.MainThreadSuccessListener<DiscoverResults>() {
                @Override
                public void onSuccessOnMainThread(DiscoverResults discoverResults) {
                    // Results of a spec that has since been replaced are dropped.
                    if (!spec.equals(DiscoverAdapter.this.spec)) {
                        return;
                    }
                    // A successful load also leaves the offline state.
                    results = discoverResults;
                    online = true;
                    notifyDataSetChanged();
                }
            }).addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable cause) {
                    BCLog.UI_LOG.errorException(cause, message);
                    // Other failures are only logged, and the current results stay shown.
                    if (cause instanceof IOException) {
                        online = false;
                        results = null;
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Gives footer, tumbleweed and offline rows both columns of the two-span grid, and each item
     * one column. If the adapter has been collected, every position gets 1.
     */
    public static class DiscoverSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        public final WeakReference<DiscoverAdapter> adapter;

        public DiscoverSpanSizeLookup(DiscoverAdapter discoverAdapter) {
            adapter = new WeakReference<>(discoverAdapter);
        }

        @Override
        public int getSpanSize(int position) {
            DiscoverAdapter discoverAdapter = adapter.get();
            if (discoverAdapter == null) return 1;

            switch (discoverAdapter.getItemViewType(position)) {
                case R.id.discover_follow_button:
                case R.id.discover_tumbleweed:
                case R.id.offline_message_holder:
                    return 2;
                default:
                    return 1;
            }
        }
    }
}
