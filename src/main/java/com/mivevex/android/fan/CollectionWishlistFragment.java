/*
 * Shows a fan's collection or wishlist, chosen by the is_wishlist argument, in a vertical
 * RecyclerView. The view starts with a loading adapter. onStart then either reattaches an adapter
 * that was already built, or fetches the fan's bio and the first page of the list together and
 * builds the adapter once both succeed. That adapter gets a callback that fetches later pages
 * after a given token. The layout manager state saved on save-instance and read back in
 * onViewStateRestored is reapplied whenever the real adapter is attached. A scroll request made
 * before the adapter exists is stored and replayed after loading.
 */
package com.mivevex.android.fan;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanListResponse;
import com.mivevex.android.fan.view.CollectionWishlistAdapter;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.widget.recyclerview.TopSmoothScroller;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCFragment;
import com.mivevex.android.view.recyclerview.LoadingAdapter;
import com.mivevex.android.widget.ScrollToTopFragment;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Token;

public class CollectionWishlistFragment extends BCFragment implements NowPlayingNavigationStrategy, ScrollToTopFragment {
    /**
     * Bundle key under which the layout manager's scroll state is saved.
     */
    private static final String RECYCLER_VIEW_INSTANCE_STATE_KEY = "main_recycler_view";
    private CollectionWishlistAdapter mAdapter;
    /**
     * Layout manager state read from the bundle; it stays null until onViewStateRestored finds
     * one.
     */
    private Parcelable mRecyclerViewState;
    /**
     * Item asked for by scrollToItem before the adapter or view existed; it is cleared when the
     * scroll is actually scheduled.
     */
    private FeedToken mAfterLoadScrollToItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is the RecyclerView itself, which is why every getView() result below
        // is cast to RecyclerView.
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.tiled_bg_recyclerview, container, false);
        rv.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        // Placeholder adapter shown until the fan data loads.
        rv.setAdapter(new LoadingAdapter());
        return rv;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On a restart the adapter already holds the loaded data, so it is put back on the view
        // without fetching again.
        if (mAdapter != null) {
            RecyclerView rv = (RecyclerView) getView();
            if (rv != null) {
                rv.setAdapter(mAdapter);
                if (mRecyclerViewState != null) {
                    rv.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
                }
            }
        } else {
            final Bundle args = getArguments();
            final long fanId = args.getLong("fan_id");
            final boolean isWishlist = args.getBoolean("is_wishlist");
            // Both requests start at once; a null token asks for the first page.
            final Promise<FanBio> bioPromise = Controllers.fans().getFan(fanId);
            final Promise<FanListResponse> promise = isWishlist ?
                    Controllers.fans().getWishlist(fanId, null) :
                    Controllers.fans().getCollection(fanId, null);

            // AllPromise waits for both requests. Its own result is ignored, and the two values
            // are read from the original promises.
            new Promise.AllPromise(bioPromise, promise).addSuccessListener(new Promise.MainThreadSuccessListener() {
                @Override
                public void onSuccessOnMainThread(Object data) {
                    View v = getView();
                    // If the view is gone by the time the requests finish, the results are dropped
                    // and mAdapter stays null, so the next onStart fetches again.
                    if (v != null) {
                        RecyclerView rv = (RecyclerView) v;
                        mAdapter = new CollectionWishlistAdapter(v.getContext(), bioPromise.getValue(),
                                promise.getValue(), new LoadMoreCallback(fanId, isWishlist));
                        rv.setAdapter(mAdapter);
                        // Restoring after setAdapter lets the layout manager apply the saved
                        // position to real items.
                        if (mRecyclerViewState != null) {
                            rv.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
                        }
                        // This is called here because onResume may already have run while mAdapter
                        // was still null.
                        mAdapter.onResume();
                        if (mAfterLoadScrollToItem != null) {
                            scrollToItem(mAfterLoadScrollToItem);
                        }
                        // Lets the now-playing controller re-check its strategy, now that
                        // getNowPlayingNavigationStrategy has an adapter to consult.
                        Controllers.nowPlaying().checkStrategy();
                    }
                }
            }).addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable err) {
                    View v = getView();
                    if (v != null) {
                        Toast.makeText(v.getContext(), isWishlist ? R.string.fan_wishlist_load_error : R.string.fan_collection_load_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdapter != null) {
            mAdapter.onResume();
        }
    }

    @Override
    protected boolean passLifecycleEventsToRoot() {
        return false;
    }

    @Override
    public void onPause() {
        if (mAdapter != null) {
            mAdapter.onPause();
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View v = getView();
        if (v != null) {
            // Only the layout manager's state is saved, not the loaded data, so a recreated
            // fragment fetches both lists again.
            outState.putParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY, ((RecyclerView) v).getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mRecyclerViewState = savedInstanceState.getParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY);
        }
    }

    @Override
    public int getNowPlayingNavigationStrategy(Track track) {
        // The default of 1 is used when the view is gone, the adapter is not built, or no item is
        // visible (findFirstVisibleItemPosition returns -1).
        int strategy = 1;

        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v;
            LinearLayoutManager mgr = (LinearLayoutManager) rv.getLayoutManager();
            if (mgr.findFirstVisibleItemPosition() >= 0 && mAdapter != null) {
                strategy = mAdapter.getNowPlayingNavigationStrategy(track);
            }
        }

        return strategy;
    }

    public void scrollToItem(final FeedToken itemToken) {
        final View v = getView();
        if (mAdapter != null && v != null) {
            // Cleared before posting so that a request stored before loading is not replayed a
            // second time.
            mAfterLoadScrollToItem = null;
            // The scroll runs 60 ms later, and the view is fetched again inside because it may
            // have been destroyed in the meantime.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RecyclerView rv = (RecyclerView) getView();
                    if (rv != null) {
                        LinearLayoutManager mgr = (LinearLayoutManager) rv.getLayoutManager();
                        TopSmoothScroller scroller = new TopSmoothScroller(getContext(), mAdapter.getItemPosition(itemToken));
                        mgr.startSmoothScroll(scroller);
                    }
                }
            }, 60);
        } else {
            // Without an adapter or view, the token is kept, and onStart's success handler scrolls
            // to it after loading.
            mAfterLoadScrollToItem = itemToken;
        }
    }

    @Override
    public void scrollToTop(boolean andRefresh) {
        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v;
            rv.smoothScrollToPosition(0);
        }
    }

    /**
     * Static, so it holds only the fan id and list type and not the fragment. The adapter calls it
     * with the last item's token to get the next page of the same list used for the first page.
     */
    private static class LoadMoreCallback implements CollectionWishlistAdapter.LoadMoreCallback {
        private final long mFanId;
        private final boolean mIsWishlist;

        LoadMoreCallback(long fanId, boolean isWishlist) {
            mFanId = fanId;
            mIsWishlist = isWishlist;
        }

        @Override
        public Promise<FanListResponse> loadMoreAfter(Token lastItemToken) {
            return mIsWishlist ?
                    Controllers.fans().getWishlist(mFanId, lastItemToken) :
                    Controllers.fans().getCollection(mFanId, lastItemToken);
        }
    }
}
