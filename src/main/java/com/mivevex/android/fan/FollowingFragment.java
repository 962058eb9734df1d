/*
 * Shows the list of fans and bands that one fan follows, in a single RecyclerView that first holds
 * a LoadingAdapter placeholder. onStart reads the fan id and the is_for_user flag from the
 * arguments, subscribes to several observables and calls updateFollowingData. That method either
 * fetches another fan's bio and follows together, or fetches the logged-in user's own follows, or
 * builds an empty response when nobody is logged in. Every path ends in setFollowingData on the
 * main thread, which swaps in a FollowingAdapter on the first load and updates it in place
 * afterwards. The adapter mode and the layout manager's scroll state go through the saved-instance
 * bundle so that a recreated view reopens in the same mode and position.
 */
package com.mivevex.android.fan;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.collection.event.HeaderClickedEvent;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.view.FollowingAdapter;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.root.BootstrapCompleteEvent;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCFragment;
import com.mivevex.android.view.recyclerview.LoadingAdapter;
import com.mivevex.android.widget.ScrollToTopFragment;
import com.mivevex.android.widget.event.TabClickedEvent;
import com.mivevex.tellato.fan.data.FollowsResponse;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.platform.Platform;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FollowingFragment extends BCFragment implements Observer, ScrollToTopFragment {

    /**
     * Bundle key for the layout manager's saved state; the adapter mode uses the literal key
     * "mode".
     */
    private static final String RECYCLER_VIEW_INSTANCE_STATE_KEY = "main_recycler_view";

    // data
    private FollowingAdapter mAdapter;
    /**
     * True when the list shows the logged-in user's own follows; then mFanId is not used for
     * loading, and follow events edit the list.
     */
    private boolean mIsForUser;
    private long mFanId;
    /**
     * Layout manager state from the last restore; it is applied only when a new FollowingAdapter
     * is attached, because the data arrives asynchronously after the view is restored.
     */
    private Parcelable mRecyclerViewState;
    /**
     * Adapter mode to use when no adapter exists yet; 0 on a fresh start or when the bundle has no
     * "mode" entry.
     */
    private int mSavedMode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // the only thing in here is a RecyclerView so no need for us to inflate, just cast it
        RecyclerView rv = (RecyclerView) inflater.inflate(
                R.layout.tiled_bg_recyclerview, container, false);
        rv.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(),
                LinearLayoutManager.VERTICAL, false));
        // The LoadingAdapter marks "no data yet": setFollowingData sees it and builds a real
        // adapter instead of updating one.
        rv.setAdapter(new LoadingAdapter());

        if (savedInstanceState != null) {
            // onSaveInstanceState writes "mode" only when a view and adapter exist, so this can
            // still read the default 0.
            mSavedMode = savedInstanceState.getInt("mode");
        } else {
            mSavedMode = 0;
        }

        return rv;
    }

    @Override
    public void onStart() {
        super.onStart();
        // java.util.Observable ignores an observer that is already registered, so repeated starts
        // don't double-register. Only the collection observer is removed in onStop. The others
        // keep delivering events while stopped, and the view-touching paths check getView() first.
        // They are removed in onDestroy.
        FollowController.observable.addObserver(this);
        PlayerApplication.observable.addObserver(this);
        Controllers.bootstrap().observable.addObserver(this);
        Controllers.collection().observable.addObserver(this);
        // Requires arguments to be set; a missing bundle makes args.getLong throw. Re-read on each
        // start, then the data is reloaded so the list refreshes every time the fragment comes
        // back.
        Bundle args = getArguments();
        mFanId = args.getLong("fan_id");
        mIsForUser = args.getBoolean("is_for_user", false);
        updateFollowingData();
    }

    @Override
    public void onStop() {
        super.onStop();
        Controllers.collection().observable.deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FollowController.observable.deleteObserver(this);
        PlayerApplication.observable.deleteObserver(this);
        Controllers.bootstrap().observable.deleteObserver(this);
    }

    private void updateFollowingData() {
        // display loading the first time around, then on subsequent calls we leave the old view there
        // until we get the new data and replace the stale content

        if (!mIsForUser) {
            // A fan's bio and follows are requested together, and AllPromise waits for both; only
            // the follows value is passed to setFollowingData, and a failure in either one shows
            // the toast.
            final Promise<FanBio> bioPromise = Controllers.fans().getFan(mFanId);
            final Promise<FollowsResponse> followsPromise = Controllers.fans().getFollowing(mFanId);

            new Promise.AllPromise(bioPromise, followsPromise)
                    .addSuccessListener(new Promise.MainThreadSuccessListener(){
                        @Override
                        public void onSuccessOnMainThread(Object data) {
                            setFollowingData(followsPromise.getValue(), /*isForLoggedInUser:*/ false);
                        }
                    })
                    .addFailureListener(new Promise.MainThreadFailureListener(){
                        @Override
                        public void onFailureOnMainThread(String message, Throwable err) {
                            View v = getView();

                            // The request can finish after the view is gone, so the toast is shown
                            // only while a view exists.
                            if (v != null) {
                                Toast.makeText(v.getContext(), R.string.fan_following_load_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else if (LoginController.loggedIn()) {
            // Uses the logged-in user's own id from the bio controller, not mFanId from the
            // arguments.
            Controllers.fans().getFollowing(Controllers.bio().getId())
                    .addSuccessListener(new Promise.MainThreadSuccessListener<FollowsResponse>() {
                        @Override
                        public void onSuccessOnMainThread(FollowsResponse data) {
                            setFollowingData(data, true);
                        }
                    })
                    .addFailureListener(new Promise.MainThreadFailureListener() {
                        @Override
                        public void onFailureOnMainThread(String message, Throwable err) {
                            View v = getView();

                            if (v != null) {
                                Toast.makeText(v.getContext(), R.string.following_load_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            // User not logged in, so following will always be empty
            setFollowingData(new FollowsResponse(
                    new ArrayList<>(), new ArrayList<>()), true);
        }
    }

    @MainThread
    private void setFollowingData(final FollowsResponse data, boolean isForLoggedInUser) {
        final View v = getView();

        if (v != null) {
            final RecyclerView rv = (RecyclerView) v;
            // A real adapter is already showing, so the data is swapped in place to keep the
            // scroll position. Scrolling stops first, and setData is posted so it runs after the
            // pending layout pass.
            if (rv.getAdapter() != null && mAdapter != null && !(rv.getAdapter() instanceof LoadingAdapter)) {
                rv.stopScroll();
                // once we stop scrolling we'll change on the next layout pass, so queue an update
                // when the system has caught up
                rv.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setData(data);
                    }
                });
            } else {
                // First real data for this view: the mode carries over from a previous adapter if
                // one exists, else from mSavedMode. For example, after rotation with mode 2 saved,
                // mAdapter is null on a new instance, so mSavedMode (2) is used.
                mAdapter = new FollowingAdapter(v.getContext(), data,
                        mAdapter != null ? mAdapter.getMode() : mSavedMode,
                        isForLoggedInUser);
                rv.setAdapter(mAdapter);
                // Restores the scroll position captured in onViewStateRestored once there are
                // items to scroll through.
                if (mRecyclerViewState != null) {
                    rv.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View v = getView();
        // Nothing is saved while only the loading placeholder is showing, so a restore then falls
        // back to mode 0 and the top of the list.
        if (v != null && mAdapter != null) {
            RecyclerView rv = (RecyclerView) v;
            outState.putInt("mode", mAdapter.getMode());
            outState.putParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY, rv.getLayoutManager()
                    .onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The mode is set here only when this instance kept its adapter across view recreation. A
        // brand-new instance relies on mSavedMode from onCreateView.
        if (savedInstanceState != null) {
            mRecyclerViewState = savedInstanceState.getParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY);
            // Only an instance that kept its adapter across view recreation reaches this; the next
            // setFollowingData then reuses that adapter's mode.
            if (mAdapter != null) {
                mAdapter.setMode(savedInstanceState.getInt("mode"));
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Follow changes only touch the user's own list. A new follow needs a full reload to get
        // the new entry's details, while an unfollow just removes that id locally; types other
        // than "fans" and "bands" are ignored.
        if (data instanceof FollowController.Event && mIsForUser) {
            FollowController.Event event = (FollowController.Event) data;
            if ("fans".equals(event.getType())) {
                if (event.isFollowed()) {
                    updateFollowingData();
                } else if (mAdapter != null) {
                    mAdapter.removeFan(event.getFollowableId());
                }
            } else if ("bands".equals(event.getType())) {
                if (event.isFollowed()) {
                    updateFollowingData();
                } else if (mAdapter != null) {
                    mAdapter.removeBand(event.getFollowableId());
                }
            }
        } else if (data instanceof BootstrapCompleteEvent || data instanceof  LoggedOutEvent) {
            // These events can arrive off the main thread, so the reload is posted there. After a
            // logout a user list reloads as the empty not-logged-in response.
            Platform.getConcurrency().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    View v = getView();
                    // if the view is not there we're not on screen; if it is there refresh our
                    // data. this allows the view to load in the background while hidden.
                    if (v != null) {
                        updateFollowingData();
                    }
                }
            });
        } else if (data instanceof TabClickedEvent) {
            TabClickedEvent event = (TabClickedEvent)data;
            View v = getView();
            if(v != null) {
                RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
                // Reacts only to the following tab, and only when the list is not already at the
                // top (canScrollVertically(-1) is false at the top).
                if (event.getTabInfo().getId() == R.id.collection_following_tab) {
                    if (recyclerView.canScrollVertically(-1)) {
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            }
        } else if (data instanceof HeaderClickedEvent) {
            View v = getView();
            if(v != null) {
                RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
                if(recyclerView.canScrollVertically(-1)) {
                    // A header click jumps to the top at once, while a tab click scrolls smoothly.
                    recyclerView.scrollToPosition(0);
                }
            }
        }
    }

    @Override
    protected boolean passLifecycleEventsToRoot() {
        return false;
    }

    @Override
    public void scrollToTop(boolean andRefresh) {
        // Only scrolls; andRefresh does not start a reload here.
        View v = getView();

        if (v != null) {
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
            rv.smoothScrollToPosition(0);
        }
    }
}
