/*
 * Lists the fans and bands that a fan follows in a RecyclerView that is itself the fragment's root
 * view. loadFollows fetches the list from the fan follow repository and passes it to
 * updateFollows, and it shows a failure as a retry view with snackbar or as a toast. From onStart
 * to onStop the fragment observes follow, app, bootstrap, collection and network events; on the
 * user's own list a new follow reloads the list and an unfollow removes one row. The adapter's
 * mode is saved under the "mode" key and read back in onCreateView.
 */
package app.fan2;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.fan.collection.FanFollowAdapter;
import app.collection.CollectionContainerFragment;
import app.model.FlagHolder;
import com.mivevex.android.root.BootstrapCompleteEvent;
import app.ui.common.BaseFragment;
import app.wrapper.ValueWrapper;
import api.Controllers;
import platform.NetworkMonitor;
import ui.status.OfflineMessageAdapter;
import ui.status.ProgressAdapter;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.fan.data.FanFollows;
import com.mivevex.shared.platform.Platform;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class FanFollowingFragment extends BaseFragment implements Observer {
    /**
     * Last seen network connected state, passed to new adapters and to setCompact when it changes.
     */
    public boolean darkMode;
    public long fanId;
    public FanFollowAdapter followingAdapter;
    public boolean isForUser;
    /**
     * Mode for the first adapter: 0 on a fresh start or the saved value after recreation. Later
     * adapters take the mode of the one they replace.
     */
    public int mode;
    /**
     * Set when a follow event arrives while not resumed; onResume runs the reload and clears it.
     */
    public boolean pendingReload;
    public Parcelable savedRecyclerState;
    public Bundle savedState;
    public final View.OnClickListener retryClickListener = this::onRetryClick;

    /**
     * Shows progress rows and reloads when the view exists; the offline dialog is shown in either
     * case.
     */
    private void onRetryClick(View view) {
        View v = getView();
        if (v != null) {
            ((RecyclerView) v.findViewById(R.id.recycler_view)).setAdapter(new ProgressAdapter());
            loadFollows();
        }
        OfflineMessageView.showOfflineDialog();
    }

    /**
     * Replaces the list with the offline message, white-colored on the user's own list, and
     * restores the saved scroll state.
     */
    private void showEmptyRetry() {
        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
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

    /**
     * A new adapter is built when none is set, none is kept, or another adapter is showing.
     * Otherwise the loaded adapter is updated in place so the list is not rebuilt.
     */
    public final void updateFollows(final FanFollows follows, boolean findPosition) {
        View view = getView();
        if (view != null) {
            // onCreateView returns the RecyclerView itself as the root, so the view is cast
            // directly.
            RecyclerView rv = (RecyclerView) view;
            // Builds a new adapter unless a loaded one can be updated in place
            if (rv.getAdapter() == null || this.followingAdapter == null || (rv.getAdapter() instanceof ProgressAdapter) || rv.getAdapter() != this.followingAdapter) {
                int mode;
                // Keeps the mode of the adapter being replaced, so going from the retry or
                // progress view back to data preserves it.
                if (this.followingAdapter != null) {
                    mode = this.followingAdapter.getMode();
                } else {
                    mode = this.mode;
                }
                this.followingAdapter = new FanFollowAdapter(view.getContext(), follows, mode, findPosition, this.darkMode);
                rv.setAdapter(this.followingAdapter);
                // Both branches return; the in-place update below runs only while the loaded
                // adapter is still showing.
                if (this.savedRecyclerState != null && rv.getLayoutManager() != null) {
                    rv.getLayoutManager().onRestoreInstanceState(this.savedRecyclerState);
                    return;
                }
                return;
            }
            // Stops any scrolling, then posts setFollows to the view's queue instead of changing
            // the data during this call; findPosition is not used on this path.
            rv.stopScroll();
            rv.post(new Runnable() {
                @Override
                public void run() {
                    FanFollowingFragment.this.followingAdapter.setFollows(follows);
                }
            });
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The mode is set here only when an adapter exists. After recreation it does not, and the
        // mode is read in onCreateView instead.
        if (savedInstanceState != null) {
            this.savedRecyclerState = savedInstanceState.getParcelable("main_recycler_view");
            if (this.followingAdapter != null) {
                this.followingAdapter.setMode(savedInstanceState.getInt("mode"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            this.fanId = args.getLong("fan_id");
            this.isForUser = args.getBoolean("is_for_user", false);
        }
        // The root must be a RecyclerView with the recycler_view ID, since other methods both cast
        // it and look it up by ID.
        RecyclerView rv = (RecyclerView) inflater.inflate(this.isForUser ? R.layout.collection_following_fragment : R.layout.tiled_bg_recyclerview, container, false);
        rv.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), 1, false));
        rv.setAdapter(new ProgressAdapter());
        if (savedInstanceState != null) {
            // Reads 0 when the bundle has no mode, as when onSaveInstanceState ran before any
            // adapter existed.
            this.mode = savedInstanceState.getInt("mode");
        } else {
            this.mode = 0;
        }
        return rv;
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
        // Runs the one reload deferred by update, then clears the flag.
        if (this.pendingReload) {
            loadFollows();
            this.pendingReload = false;
        }
        if (this.savedState != null) {
            // Makes the position at pause the one restored by the next new adapter.
            this.savedRecyclerState = this.savedState.getParcelable("main_recycler_view");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View v = getView();
        // Mode and scroll state are saved only once an adapter exists.
        if (v != null && this.followingAdapter != null) {
            RecyclerView rv = (RecyclerView) v;
            RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
            outState.putInt("mode", this.followingAdapter.getMode());
            if (layoutManager != null) {
                outState.putParcelable("main_recycler_view", layoutManager.onSaveInstanceState());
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
        // Each observer added here is removed in onStop, so events are handled only while started.
        FollowController.FOLLOW_EVENTS.addObserver(this);
        TellaTo.appEvents.addObserver(this);
        Controllers.getBootstrapController().observable.addObserver(this);
        Controllers.getCollectionController().observable.addObserver(this);
        Platform.getNetwork().addObserver(this);
        // Read before loadFollows, which runs on every start, so the adapter it builds uses the
        // current connectivity.
        this.darkMode = Platform.getNetwork().isConnected();
        loadFollows();
    }

    @Override
    public void onStop() {
        super.onStop();
        FollowController.FOLLOW_EVENTS.deleteObserver(this);
        TellaTo.appEvents.deleteObserver(this);
        Controllers.getBootstrapController().observable.deleteObserver(this);
        Controllers.getCollectionController().observable.deleteObserver(this);
        Platform.getNetwork().removeObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        View v;
        // Only the user's own list reacts to follow changes. isFollowing() targets reload the list,
        // and others remove that one row.
        if ((data instanceof FollowController.FollowTarget) && this.isForUser) {
            FollowController.FollowTarget target = (FollowController.FollowTarget) data;
            if ("fans".equals(target.getName())) {
                if (target.isFollowing()) {
                    // Reload now when resumed, otherwise once the fragment resumes
                    if (isResumed()) {
                        loadFollows();
                    } else {
                        this.pendingReload = true;
                    }
                } else if (this.followingAdapter != null) {
                    // Unfollowing removes just that fan's row with no request.
                    this.followingAdapter.removeFan(target.getId());
                }
            } else if ("bands".equals(target.getName())) {
                if (target.isFollowing()) {
                    if (isResumed()) {
                        loadFollows();
                    } else {
                        this.pendingReload = true;
                    }
                } else if (this.followingAdapter != null) {
                    // The same holds for bands: the row for that ID is removed.
                    this.followingAdapter.removeBand(target.getId());
                }
            }
        } else if ((data instanceof BootstrapCompleteEvent) || (data instanceof FlagHolder)) {
            // Bootstrap completion or a FlagHolder app event reloads in a posted task, skipped if
            // the view is gone by then.
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    if (FanFollowingFragment.this.getView() != null) {
                        FanFollowingFragment.this.loadFollows();
                    }
                }
            });
        } else if (data instanceof ValueWrapper) {
            ValueWrapper uiRefresh = (ValueWrapper) data;
            v = getView();
            if (v != null) {
                RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
                // Only a ValueWrapper aimed at this class acts, and it smooth-scrolls to the top
                // without reloading.
                if (uiRefresh.getInner().fragmentClass == FanFollowingFragment.class && rv.canScrollVertically(-1)) {
                    rv.smoothScrollToPosition(0);
                }
            }
        } else if (data instanceof CollectionContainerFragment.Refresh) {
            v = getView();
            if (v != null) {
                RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
                // A collection refresh jumps to the top at once when the list is not already
                // there.
                if (rv.canScrollVertically(-1)) {
                    rv.scrollToPosition(0);
                }
            }
        } else if (data instanceof NetworkMonitor.PlatformEvent) {
            final boolean darkMode = Platform.getNetwork().isConnected();
            // Acts only on a change; for example, losing the connection sets darkMode false and
            // calls setCompact(false) in a posted task.
            if (this.darkMode != darkMode) {
                Platform.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        FanFollowingFragment.this.darkMode = darkMode;
                        if (FanFollowingFragment.this.followingAdapter != null) {
                            FanFollowingFragment.this.followingAdapter.setCompact(darkMode);
                        }
                    }
                });
            }
        }
    }

    public final void loadFollows() {
        // Success goes to updateFollows on the main thread with findPosition true. A failure is
        // ignored once the view is gone; otherwise an IO error shows the retry view and offline
        // snackbar, and any other error shows a toast and leaves the list as it is.
        Controllers.getFanFollowRepository().fetchFollows(this.fanId).addSuccessListener(new Promise.MainThreadSuccessListener<FanFollows>() {
            @Override
            public void onSuccessOnMainThread(FanFollows after) {
                FanFollowingFragment.this.updateFollows(after, true);
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable error) {
                View v = FanFollowingFragment.this.getView();
                if (v != null) {
                    if (error instanceof IOException) {
                        FanFollowingFragment.this.showEmptyRetry();
                        Controllers.getViewUtils().showOfflineSnackbar(FanFollowingFragment.this.getBaseActivityOrNull());
                        return;
                    }
                    Toast.makeText(v.getContext(), R.string.following_load_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
