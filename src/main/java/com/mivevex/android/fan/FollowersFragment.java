/*
 * Shows the fans who follow a given fan, in one of three modes chosen in onStart from the fan_id
 * and is_for_user arguments. For another fan's followers, refresh is disabled. For the logged-in
 * user's own followers, the list can be refreshed and the adapter gets a new-followers count. When
 * is_for_user is set but nobody is logged in, an empty list is shown. Each load ends in
 * setFollowedBy, which swaps a fresh FollowersAdapter into the recycler view and re-applies any
 * saved scroll state. onStart registers the refresh listener and a collection observer, and onStop
 * removes them, so tab and header click events reach this fragment only while it is started.
 */
package com.mivevex.android.fan;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.collection.event.HeaderClickedEvent;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.network.CachedFanApi;
import com.mivevex.android.fan.view.FollowersAdapter;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCFragment;
import com.mivevex.android.view.recyclerview.LoadingAdapter;
import com.mivevex.android.widget.ScrollToTopFragment;
import com.mivevex.android.widget.event.TabClickedEvent;
import com.mivevex.tellato.fan.data.FollowedByResponse;
import com.mivevex.tellato.fan.data.FollowedFollowingFan;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FollowersFragment extends BCFragment
        implements SwipeRefreshLayout.OnRefreshListener, Observer, ScrollToTopFragment {

    /**
     * Bundle key under which the layout manager's scroll state is saved and read back.
     */
    private static final String RECYCLER_VIEW_INSTANCE_STATE_KEY = "main_recycler_view";

    /**
     * Scroll state from the saved bundle. onViewStateRestored sets it and setFollowedBy applies it
     * once data arrives, because the list is empty until then.
     */
    private Parcelable mRecyclerViewState;

    private FollowersAdapter mAdapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.refreshable_tiled_bg_recyclerview, container, false);
        RecyclerView rv = root.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        // Placeholder adapter shown until setFollowedBy installs the real one.
        rv.setAdapter(new LoadingAdapter());
        SwipeRefreshLayout swipeRefreshLayout = root.findViewById(R.id.swipe_to_refresh);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.shared_bc_aqua));

        return root;
    }

    @Override
    public void onStop() {
        super.onStop();

        View v = getView();
        if (v != null) {
            ((SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh)).setOnRefreshListener(null);
            Controllers.collection().observable.deleteObserver(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final Bundle args = getArguments();
        final long fanId = args.getLong("fan_id");
        final boolean isForUser = args.getBoolean("is_for_user", false);

        View v = getView();
        if (v != null) {

            SwipeRefreshLayout swiper = v.findViewById(R.id.swipe_to_refresh);

            if (!isForUser) {
                swiper.setEnabled(false);
                // Refresh is disabled for another fan's list. The bio is fetched alongside the
                // followers, and getFan also records whether the viewer follows this fan.
                final Promise<FanBio> bioPromise = Controllers.fans().getFan(fanId);
                final Promise<FollowedByResponse> followersPromise = Controllers.fans().getFollowers(fanId);
                // The list is shown from the success listener of the combined promise; its failure
                // listener shows a load-error toast.
                new Promise.AllPromise(bioPromise, followersPromise)
                        .addSuccessListener(new Promise.MainThreadSuccessListener() {
                            @Override
                            public void onSuccessOnMainThread(Object data) {
                                // The value is read from followersPromise itself, because the
                                // combined promise's data argument is not used.
                                setFollowedBy(followersPromise.getValue(), false, 0);
                            }
                        }).addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String message, Throwable err) {
                        View v = getView();
                        if (v != null) {
                            Toast.makeText(v.getContext(), R.string.fan_followers_load_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });

            } else if (LoginController.loggedIn()) {
                swiper.setEnabled(true);
                swiper.setOnRefreshListener(this);
                boolean hadNewFollowers = false;
                // With a nonzero new-followers count, the cached followers are dropped before
                // fetching, and hadNewFollowers remembers this for the success listener.
                if (Controllers.social().getNewFollowersCount() != 0) {
                    ((CachedFanApi) Apis.fan()).invalidateFollowers(fanId);
                    hadNewFollowers = true;
                }

                // Copied into a final local so the anonymous listener can capture it.
                final boolean hadNew = hadNewFollowers;
                Controllers.fans().getFollowers(fanId)
                        .addSuccessListener(new Promise.MainThreadSuccessListener<FollowedByResponse>() {
                            @Override
                            public void onSuccessOnMainThread(FollowedByResponse data) {
                                // The new-followers count must be read here, before
                                // clearNewFollowers runs below, so the adapter gets the number
                                // that caused the cache to be dropped.
                                setFollowedBy(data, true, hadNew ? Controllers.social().getNewFollowersCount() : 0);
                                if (hadNew) {
                                    Controllers.social().clearNewFollowers();
                                }
                            }
                        }).addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String message, Throwable err) {
                        View v = getView();
                        if (v != null) {
                            Toast.makeText(v.getContext(), R.string.followers_load_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // When nobody is logged in, an empty follower list is rendered locally, with no
                // fetch and no refresh listener.
                setFollowedBy(new FollowedByResponse(new ArrayList<FollowedFollowingFan>()), true, 0);
            }

            // The observer is added in every branch, to match its removal in onStop.
            Controllers.collection().observable.addObserver(this);
        }
    }

    @MainThread
    private void setFollowedBy(FollowedByResponse data, boolean isForLoggedInUser, int newFollowersCount) {
        // Called from asynchronous listeners, so the view may already be gone, in which case the
        // data is dropped. Each call builds a new adapter rather than updating the old one.
        View v = getView();
        if (v != null) {
            RecyclerView rv = v.findViewById(R.id.recycler_view);
            mAdapter = new FollowersAdapter(v.getContext(), data, isForLoggedInUser, newFollowersCount);
            rv.setAdapter(mAdapter);
            // Saved scroll state is re-applied after the adapter swap, since the swap alone would
            // not restore the earlier position. mRecyclerViewState is not reset here, so later
            // loads apply it again.
            if (mRecyclerViewState != null) {
                rv.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View v = getView();
        if (v != null) {
            // Saved only while the view exists; onViewStateRestored reads it back.
            outState.putParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY,
                    ((RecyclerView) v.findViewById(R.id.recycler_view)).getLayoutManager().onSaveInstanceState());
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
    public void onRefresh() {
        View v = getView();
        if (v != null) {

            Bundle args = getArguments();
            long fanId = args.getLong("fan_id");
            final boolean isForUser = args.getBoolean("is_for_user", false);

            SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipe_to_refresh);
            // The cache is dropped only when the API is the caching implementation, so the fetch
            // below is not served the old list.
            if (Apis.fan() instanceof CachedFanApi) {
                ((CachedFanApi) Apis.fan()).invalidateFollowers(fanId);
            }
            // The spinner is turned on explicitly, because onRefresh also runs from the tab-click
            // path in update, not only from a swipe.
            swipeRefreshLayout.setRefreshing(true);
            Controllers.fans().getFollowers(fanId)
                    .addSuccessListener(new Promise.MainThreadSuccessListener<FollowedByResponse>() {
                        @Override
                        public void onSuccessOnMainThread(FollowedByResponse data) {
                            // Always renders the list as the logged-in user's list and passes the
                            // current new-followers count, but clears that count only when
                            // isForUser is set.
                            setFollowedBy(data, true, Controllers.social().getNewFollowersCount());
                            if (isForUser) {
                                Controllers.social().clearNewFollowers();
                            }
                        }
                    }).addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable err) {
                    View v = getView();
                    if (v != null) {
                        Toast.makeText(v.getContext(), R.string.followers_load_error, Toast.LENGTH_LONG).show();
                    }
                }
            }).addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                    // The spinner is cleared from the completion listener, not from the success or
                    // failure branch, and the view is checked again first.
                    View v = getView();
                    if (v != null) {
                        ((SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh)).setRefreshing(false);
                    }
                }
            });
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Receives events from the collection controller's observable, which this fragment joins
        // in onStart.
        View v = getView();
        if (v != null) {
            RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
            if (arg instanceof TabClickedEvent) {
                TabClickedEvent event = (TabClickedEvent) arg;
                // Only a click on the followers tab scrolls and refreshes; a header click, below,
                // scrolls without refreshing.
                if (event.getTabInfo().getId() == R.id.collection_followers_tab) {
                    // canScrollVertically(-1) is true only when the list is not already at its
                    // top, so the jump is skipped when it is.
                    if (recyclerView.canScrollVertically(-1)) {
                        recyclerView.scrollToPosition(0);
                    }
                    onRefresh();
                }
            } else if (arg instanceof HeaderClickedEvent) {
                if (recyclerView.canScrollVertically(-1)) {
                    recyclerView.scrollToPosition(0);
                }
            }
        }
    }

    @Override
    public void scrollToTop(boolean andRefresh) {
        View v = getView();
        if (v != null) {
            RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
            // andRefresh is not read here; this only smooth-scrolls to the first row, unlike the
            // tab-click path in update, which also refreshes.
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    protected boolean passLifecycleEventsToRoot() {
        return false;
    }

}
