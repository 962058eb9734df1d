/*
 * Shows the followers of a fan in a list with pull-to-refresh, acting as the callback for
 * FanController.loadFollowers. onStart starts a load and subscribes to collection and network
 * events, and onStop unsubscribes; onFollowers then either builds a FollowersAdapter or handles
 * the error. Scroll state captured in onPause and onSaveInstanceState goes into savedRecyclerState
 * and is applied whenever a new adapter replaces the progress or retry view. Collection events
 * scroll the list to the top or reload it, and a connectivity change is passed to the adapter's
 * setCanFollow.
 */
package app.fan2;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.fan.collection.FollowersAdapter;
import app.collection.CollectionContainerFragment;
import app.ui.common.BaseFragment;
import app.wrapper.ValueWrapper;
import api.Controllers;
import platform.NetworkMonitor;
import ui.status.OfflineMessageAdapter;
import ui.status.ProgressAdapter;

import com.mivevex.android.R;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.tellato.fan.data.FanFollowers;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class FanFollowersFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Observer, FanController.FanFollowersCallback {
    /**
     * Last seen network connected state, passed to each new adapter and to setCanFollow when it
     * changes.
     */
    public boolean darkMode;
    public long fanId;
    public FollowersAdapter followersAdapter;
    public boolean isForUser;
    /**
     * Null when no newness date was given; otherwise handed to the adapter.
     */
    public Long newnessDate;
    /**
     * Layout manager state applied whenever showFollowers or showRetryView sets a new adapter.
     */
    public Parcelable savedRecyclerState;
    /**
     * Scroll state captured on pause; onResume copies it into savedRecyclerState.
     */
    public Bundle savedState;
    public final View.OnClickListener retryClickListener = this::onRetryClick;

    /**
     * Swaps in the progress list and reloads when the view exists; the offline dialog is shown in
     * either case.
     */
    private void onRetryClick(View view) {
        View v = getView();
        if (v != null) {
            ((RecyclerView) v.findViewById(R.id.recycler_view)).setAdapter(new ProgressAdapter());
            onRefresh();
        }
        OfflineMessageView.showOfflineDialog();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the key written by onSaveInstanceState, so a recreated fragment returns to its
            // scroll position once data arrives.
            this.savedRecyclerState = savedInstanceState.getParcelable("main_recycler_view");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            this.fanId = args.getLong("fan_id");
            this.isForUser = args.getBoolean("is_for_user", false);
            this.newnessDate = Long.valueOf(args.getLong("newness_date"));
            // A newness date of 0 means none was passed
            if (this.newnessDate.longValue() == 0) {
                this.newnessDate = null;
            }
        }
        // The user's own list has its own layout; both layouts must contain recycler_view and
        // swipe_to_refresh, which the other methods look up by ID.
        boolean forUser = this.isForUser;
        int layoutId = R.layout.refreshable_tiled_bg_recyclerview;
        if (forUser) {
            layoutId = R.layout.collection_followers_fragment;
        }
        View view = inflater.inflate(layoutId, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), 1, false));
        // Progress rows stay until onFollowers delivers data or an error.
        recyclerView.setAdapter(new ProgressAdapter());
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.shared_bc_aqua));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A fresh bundle each pause holds only the latest scroll state.
        this.savedState = new Bundle();
        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
            if (rv.getLayoutManager() != null) {
                this.savedState.putParcelable("main_recycler_view", rv.getLayoutManager().onSaveInstanceState());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.savedState != null) {
            // Makes the position at pause the one restored by the next adapter.
            this.savedRecyclerState = this.savedState.getParcelable("main_recycler_view");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
            if (rv.getLayoutManager() != null) {
                outState.putParcelable("main_recycler_view", rv.getLayoutManager().onSaveInstanceState());
            }
        }
    }

    @Override
    public boolean shouldRemoveOnDestroy() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        View v = getView();
        if (v != null) {
            // Connectivity is read again on each start, since network events are not observed
            // while stopped.
            this.darkMode = Platform.getNetwork().isConnected();
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
            refreshLayout.setOnRefreshListener(this);
            // Swipe refresh works only for a logged-in user's own list; onRefresh and onFollowers
            // show or hide the spinner only while it is enabled.
            refreshLayout.setEnabled(Login.getInstance().isLoggedIn() && this.isForUser);
            // Loads on each start that has a view; the two observers added here are removed in
            // onStop.
            FanController.getInstance().loadFollowers(this.fanId, this);
            Controllers.getCollectionController().observable.addObserver(this);
            Platform.getNetwork().addObserver(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        View v = getView();
        if (v != null) {
            ((SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh)).setOnRefreshListener(null);
            Controllers.getCollectionController().observable.deleteObserver(this);
            Platform.getNetwork().removeObserver(this);
        }
    }

    @Override
    public void onRefresh() {
        View v = getView();
        if (v != null) {
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
            // The load runs even when swipe is disabled, as when called from the retry button.
            if (refreshLayout.isEnabled()) {
                refreshLayout.setRefreshing(true);
            }
            FanController.getInstance().loadFollowers(this.fanId, this);
        }
    }

    private void showRetryView() {
        View v = getView();
        if (v != null) {
            ((SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh)).setEnabled(false);
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
            // The user's own list gets the white-colored message.
            if (this.isForUser) {
                rv.setAdapter(new OfflineMessageAdapter(v.getContext(), R.color.shared_white, this.retryClickListener));
            } else {
                rv.setAdapter(new OfflineMessageAdapter(v.getContext(), this.retryClickListener));
            }
            if (this.savedRecyclerState != null && rv.getLayoutManager() != null) {
                rv.getLayoutManager().onRestoreInstanceState(this.savedRecyclerState);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
            // A ValueWrapper aimed at this class scrolls to the top and reloads, while other
            // ValueWrappers are ignored. Refresh only scrolls to the top, and a network event may
            // update darkMode.
            if (!(data instanceof ValueWrapper)) {
                if (data instanceof CollectionContainerFragment.Refresh) {
                    // canScrollVertically(-1) is true only when the list is not already at the
                    // top.
                    if (rv.canScrollVertically(-1)) {
                        rv.scrollToPosition(0);
                    }
                } else if (data instanceof NetworkMonitor.PlatformEvent) {
                    final boolean darkMode = Platform.getNetwork().isConnected();
                    // Acts only on a change, updating the field and adapter in a posted task; for
                    // example, a lost connection sets darkMode false and calls
                    // setCanFollow(false).
                    if (this.darkMode != darkMode) {
                        Platform.getDispatcher().post(new Runnable() {
                            @Override
                            public void run() {
                                FanFollowersFragment.this.darkMode = darkMode;
                                if (FanFollowersFragment.this.followersAdapter != null) {
                                    FanFollowersFragment.this.followersAdapter.setCanFollow(darkMode);
                                }
                            }
                        });
                    }
                }
            } else if (((ValueWrapper) data).getInner().fragmentClass == FanFollowersFragment.class) {
                if (rv.canScrollVertically(-1)) {
                    rv.scrollToPosition(0);
                }
                onRefresh();
            }
        }
    }

    @Override
    public void onFollowers(FanFollowers followers, Throwable error) {
        View v = getView();
        if (v != null) {
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
            if (refreshLayout.isEnabled()) {
                refreshLayout.setRefreshing(false);
            }
            if (error != null) {
                // A non-IO error only shows a toast and leaves whatever the list shows. An IO
                // error shows the retry view when nothing has loaded yet, and otherwise keeps the
                // loaded list and shows the offline snackbar.
                if (!(error instanceof IOException)) {
                    Toast.makeText(v.getContext(), R.string.followers_load_error, Toast.LENGTH_LONG).show();
                } else if (this.followersAdapter == null) {
                    showRetryView();
                } else {
                    Controllers.getViewUtils().showOfflineSnackbar(getBaseActivityOrNull());
                }
            } else {
                showFollowers(followers);
            }
        }
    }

    public final void showFollowers(FanFollowers followers) {
        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
            // Every successful load builds a new adapter, replacing the previous one, with the
            // current isForUser, newnessDate and darkMode.
            this.followersAdapter = new FollowersAdapter(v.getContext(), followers, this.isForUser, this.newnessDate, this.darkMode);
            rv.setAdapter(this.followersAdapter);
            // Restores the saved scroll position onto the new rows.
            if (this.savedRecyclerState != null && rv.getLayoutManager() != null) {
                rv.getLayoutManager().onRestoreInstanceState(this.savedRecyclerState);
            }
        }
    }
}
