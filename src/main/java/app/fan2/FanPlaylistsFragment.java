/*
 * Lists one fan's playlists in a RecyclerView that shows a ProgressAdapter until
 * PlaylistController answers through this fragment's listener methods. Results and errors are
 * posted to the main looper before any view is touched. The first non-empty result creates a
 * FanPlaylistAdapter, and later results are appended to it. An IOException while nothing is shown
 * yet swaps in an offline adapter whose retry button restarts the fetch; other errors only show a
 * toast. The layout manager's scroll state is saved in the instance state and reapplied whenever a
 * real adapter is attached.
 */
package app.fan2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.tellato.playlist.data.FanPlaylistData;

import java.io.IOException;
import java.util.List;

import activity.BaseActivity;
import api.Controllers;
import app.fan.collection.FanPlaylistAdapter;
import app.playlist.PlaylistController;
import app.ui.common.BaseFragment;
import ui.status.OfflineMessageAdapter;
import ui.status.ProgressAdapter;

public class FanPlaylistsFragment extends BaseFragment implements PlaylistController.FanPlaylistsListener {
    /**
     * Read from the "fan_id" argument in onStart when no adapter exists yet; Bundle.getLong gives
     * 0 when the key is missing.
     */
    public long fanId;
    public FanPlaylistAdapter playlistAdapter;
    public boolean loaded = false;

    /**
     * Set in onViewStateRestored and reapplied in onStart, showPlaylists and showErrorState, each
     * time an adapter other than the progress one is attached.
     */
    public Parcelable savedRecyclerState;
    public RecyclerView recyclerView;

    /**
     * Passed to the FanPlaylistAdapter when showPlaylists first creates it.
     */
    public final FanPlaylistAdapter.PlaylistListener adapterListener = new FanDataHolder(this);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle instanceState) {
        // The inflated root is the RecyclerView itself, which is why onSaveInstanceState and
        // onStart can cast getView() to RecyclerView.
        recyclerView = (RecyclerView)inflater.inflate(R.layout.fan_profile_playlists_fragment, container, false);
        recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new ProgressAdapter());
        return recyclerView;
    }

    @Override
    public void onPause() {
        // onPause and onResume must pass the same scrollListener instance so both calls refer to one
        // listener.
        recyclerView.removeOnScrollListener(scrollListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final View view = getView();
        final RecyclerView listView = view != null ? (RecyclerView)view : null;
        if (listView != null && listView.getLayoutManager() != null) {
            // onViewStateRestored reads this same key back, so the two strings must stay identical.
            outState.putParcelable("main_recycler_view", listView.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(Bundle instanceState) {
        super.onViewStateRestored(instanceState);
        if (instanceState != null) {
            savedRecyclerState = instanceState.getParcelable("main_recycler_view");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // If an adapter was already built, it is reattached to the current view and the scroll
        // state is restored, so no new fetch is made.
        if (playlistAdapter != null) {
            final RecyclerView recyclerView = (RecyclerView)getView();
            if (recyclerView != null) {
                recyclerView.setAdapter(playlistAdapter);
                if (savedRecyclerState != null && recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
                }
            }
        } else {
            final Bundle args = getArguments();
            if (args != null) {
                this.fanId = args.getLong("fan_id");
                loadPlaylists();
            }
        }
    }

    @Override
    public boolean shouldRemoveOnDestroy() {
        return false;
    }

    public final void loadPlaylists() {
        PlaylistController.getInstance().fetchFanPlaylists(fanId, this);
    }

    private void showPlaylists(final List<FanPlaylistData> playlists) {
        // An empty list leaves the progress adapter in place and creates no adapter.
        if (playlists.isEmpty()) {
            loaded = false;
            return;
        }

        // The adapter is created only for the first non-empty result; every later result goes
        // straight to addPlaylists on the same adapter.
        if (playlistAdapter == null) {
            playlistAdapter = new FanPlaylistAdapter(adapterListener);
            recyclerView.setAdapter(playlistAdapter);

            if (savedRecyclerState != null && recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
            }
        }

        playlistAdapter.addPlaylists(playlists);
    }

    @Override
    public void onPlaylistsLoaded(final List<FanPlaylistData> playlists) {
        if (null == playlists) {
            return;
        }

        // Posting to the main looper keeps the adapter and view changes in showPlaylists on the UI
        // thread, whichever thread delivers the result.
        new Handler(Looper.getMainLooper()).post(() -> showPlaylists(playlists));
    }

    @Override
    public void onError(Throwable e) {
        // The context is captured before posting. A null context or a null throwable drops the
        // error without any message.
        final Context context = getContext();
        if (context != null && e != null) {
            new Handler(Looper.getMainLooper()).post(() -> showLoadError(context, e));
        }
    }

    /**
     * Puts the progress adapter back and fetches again. Nothing happens when the view has not been
     * created.
     */
    public final View.OnClickListener retryClickListener = v -> {
        if (recyclerView != null) {
            recyclerView.setAdapter(new ProgressAdapter());
            loadPlaylists();
        }
    };

    public final void showLoadError(final Context context, final Throwable throwable) {
        BaseActivity.LOG.errorException(throwable, "Error fetching playlists for fan " + fanId);

        // For an IOException, the offline state replaces the list only while no playlists have
        // been shown; a list already on screen stays and only the snackbar appears.
        if (throwable instanceof IOException) {
            if (playlistAdapter == null) {
                showErrorState();
            }
            Controllers.getViewUtils().showOfflineSnackbar(getBaseActivityOrNull());
        } else {
            Toast.makeText(context, R.string.fan_playlists_load_error, Toast.LENGTH_LONG).show();
        }
    }

    private void showErrorState() {
        if (recyclerView != null) {
            recyclerView.setAdapter(new OfflineMessageAdapter(recyclerView.getContext(), retryClickListener));

            if (savedRecyclerState != null && recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
            }
        }
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // canScrollVertically(-1) is false once the list cannot move further up. The broadcast
            // is therefore sent on every scroll callback that ends at the top, not just once.
            if (!recyclerView.canScrollVertically(-1)) {
                Intent intent = new Intent();
                intent.setAction("ACTION_AT_TOP");
                recyclerView.getContext().sendBroadcast(intent);
            }
        }
    };
}
