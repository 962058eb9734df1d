/*
 * Shows one playlist in a RecyclerView, loaded either by numeric id or by username and slug taken
 * from the arguments Bundle. onCreateView reads the arguments and makes the toolbar transparent,
 * then either shows a playlist already held by the fragment or starts a load through
 * PlaylistController. That controller calls back into onPlaylistLoaded, which posts to the main
 * thread and then shows the playlist adapter or an error. While resumed, the fragment observes
 * player, collection, wishlist and follow events and passes them to the adapter so rows refresh. A
 * scroll listener fades the toolbar in as the header item scrolls away.
 */
package app.wellelia;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;
import app.databinding.WelleLiaFragmentBinding;
import app.playlist.PlaylistController;
import app.stats.StatsController;
import app.ui.common.BaseFragment;
import app.viewholder.WelleLiaViewHolder;

import com.mivevex.android.R;
import com.mivevex.android.controller.FollowController;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.playlist.data.WelleLia;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import ui.status.OfflineMessageAdapter;
import ui.status.ProgressAdapter;

public class WelleLiaFragment extends BaseFragment implements PlaylistController.PlaylistLoadListener, Observer {
    /**
     * Argument keys; the id is read with invalidId (-1) as its default, so an absent id reads as
     * -1.
     */
    public static String playlistIdKey = "playlist_id";
    public static String usernameKey = "username";
    public static String slugKey = "slug";
    public static int invalidId = -1;

    /**
     * Set by loadPlaylist and cleared in showError; while true, loadPlaylist returns at once.
     */
    public boolean loading = false;
    public WelleLiaFragmentBinding binding;
    /**
     * Kept on the fragment, so a recreated view shows it directly instead of loading again.
     */
    public WelleLia playlist;
    public Long playlistId;
    public String playlistTag;
    public String username;
    public String slug;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = WelleLiaFragmentBinding.inflate(inflater, container, false);
        Bundle args = getArguments();

        // Without arguments no view is returned, even though the binding was already inflated.
        if (args == null) {
            return null;
        }

        playlistId = args.getLong(playlistIdKey, invalidId);
        username = args.getString(usernameKey);
        slug = args.getString(slugKey);
        // For example, an id of 42 gives "q42", and an absent id gives "q-1".
        playlistTag = "q" + playlistId;
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // Mutating the background drawable lets its alpha change without altering other views that
        // share the same drawable resource.
        binding.toolbar.getBackground().mutate();
        binding.toolbar.getBackground().setAlpha(0);
        binding.toolbarShare.setOnClickListener(v -> sharePlaylist());
        binding.toolbarBack.setOnClickListener(v -> requireActivity().onBackPressed());

        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            loadPlaylist();
        }

        return binding.getRoot();
    }

    /**
     * Shown by the offline message; it restores the spinner and starts another load.
     */
    public final View.OnClickListener retryClickListener = v -> {
        binding.recyclerView.setAdapter(new ProgressAdapter(true));
        loadPlaylist();
    };

    public final void loadPlaylist() {
        if (loading) {
            return;
        }

        loading = true;
        binding.recyclerView.setAdapter(new ProgressAdapter(true));

        // The int invalidId is cast to long because Long.equals returns false for an Integer
        // argument; an id of -1 therefore selects the username-and-slug lookup.
        if (playlistId != null && !playlistId.equals((long)invalidId)) {
            PlaylistController.getInstance().loadPlaylist(playlistId, this);
        } else {
            PlaylistController.getInstance().loadPlaylistBySlug(username, slug, this);
        }
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public void scrollToTop() {
        binding.recyclerView.scrollToPosition(0);
    }

    public final void setHeaderAlpha(float alpha) {
        binding.toolbarTitle.setAlpha(alpha);
        // Alpha 0 to 1 maps to a background alpha of 0 to 255, e.g. 0.5 gives 127.
        binding.toolbar.getBackground().setAlpha((int)(alpha * 255.0f));
    }

    public final void sharePlaylist() {
        if (playlist == null) {
            return;
        }

        Controllers.getViewUtils().startShare(getContext(), playlist.getURL(), playlist.getURL(), null);
        StatsController.getInstance().recordEvent("unowned_playlist_tap_share");
    }

    /**
     * Handle error results from loading a playlist.
     * @param throwable Error.
     */
    public final void showError(@NonNull Throwable throwable) {
        loading = false;

        // IOException is shown as the offline view with a retry button; any other error only shows
        // a toast and leaves the current adapter in place.
        if (throwable instanceof IOException) {
            binding.recyclerView.setAdapter(new OfflineMessageAdapter(getContext(), retryClickListener));
        } else {
            Toast.makeText(getContext(), R.string.fan_playlist_load_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPlaylistLoaded(@Nullable WelleLia playlist, @Nullable Throwable error) {
        // The callback can arrive after the view has gone; then nothing is posted.
        if (getContext() == null || binding == null) {
            return;
        }

        // Posting to the main looper keeps view changes on the UI thread, whichever thread
        // delivers the callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                showError(error);
            } else {
                showPlaylist(playlist);
            }
        });
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // The toolbar fades only while the playlist adapter is attached, not during the
            // progress or offline views.
            if (!(recyclerView.getAdapter() instanceof WelleLiaAdapter)) {
                super.onScrolled(recyclerView, dx, dy);
                return;
            }

            float barHeight = 0.0f;
            // If the header row is not bound, for instance after it has scrolled off, barHeight
            // stays 0 and any offset of 0 or more gives alpha 1.
            RecyclerView.ViewHolder headerViewHolder = binding.recyclerView.findViewHolderForAdapterPosition(0);

            if (headerViewHolder instanceof WelleLiaViewHolder) {
                WelleLiaViewHolder vh = (WelleLiaViewHolder)headerViewHolder;
                barHeight = vh.getItemHeight() / 2.0f;
            }

            float scroll = binding.recyclerView.computeVerticalScrollOffset();
            float alpha = 0.0f;

            // With a 400 px header, barHeight is 200: an offset of 100 gives 0, 300 gives
            // (300-200)/200 = 0.5, and 450 gives 1.
            if (scroll >= barHeight && scroll < barHeight * 2) {
                alpha = (scroll - barHeight) / barHeight;
            } else if (scroll >= barHeight * 2){
                alpha = 1.0f;
            }

            setHeaderAlpha(alpha);
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    /**
     * Get called when loading is complete.
     * @param playlist    The playlist metadata.
     */
    public final void showPlaylist(@Nullable WelleLia playlist) {
        // The field is assigned even when null, which clears any playlist held before.
        this.playlist = playlist;

        if (this.playlist == null) {
            return;
        }

        // Set view data.
        binding.toolbarTitle.setText(this.playlist.getTitle());
        binding.recyclerView.setAdapter(new WelleLiaAdapter(this.playlist));
        binding.recyclerView.addOnScrollListener(scrollListener);

        // Send stats.
        StatsController.getInstance().recordPlaylistEvent("unowned_playlist_view", this.playlist.getID());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are registered on resume and removed on pause, so updates arrive only while
        // the fragment is resumed.
        registerObservers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterObservers();
    }

    private void registerObservers() {
        PlayerStateNotifier.getInstance().getObservable().register(this);
        ModelController.getInstance().getCollectionUpdates().register(this);
        ModelController.getInstance().getWishlistUpdates().register(this);
        FollowController.FOLLOW_EVENTS.addObserver(this);
    }

    private void unregisterObservers() {
        // This must mirror registerObservers() so that no source keeps this fragment after onPause().
        PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
        ModelController.getInstance().getCollectionUpdates().deleteObserver(this);
        ModelController.getInstance().getWishlistUpdates().deleteObserver(this);
        FollowController.FOLLOW_EVENTS.deleteObserver(this);
    }

    @Override
    public void update(Observable obs, Object arg) {
        // Events that arrive before a playlist is shown are dropped.
        if (getContext() == null || playlist == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            // Checked again inside the post, because the binding or adapter can change before the
            // posted task runs.
            if (binding == null
                    || !(binding.recyclerView.getAdapter() instanceof WelleLiaAdapter)) {

                return;
            }

            WelleLiaAdapter adapter = (WelleLiaAdapter)binding.recyclerView.getAdapter();

            // Collection and wishlist events both refresh the track states of the visible rows.
            if (arg instanceof ModelController.CollectionUpdateEvent) {
                adapter.refreshTrackStates(binding.recyclerView);
            } else if (arg instanceof ModelController.WishlistUpdateEvent) {
                adapter.refreshTrackStates(binding.recyclerView);
            } else if (arg instanceof PlayerStateNotifier.NotificationType) {
                adapter.refreshPlayingStates(binding.recyclerView);
            } else if (arg instanceof PlayerStateNotifier.TrackIdEvent) {
                PlayerStateNotifier.TrackIdEvent event = (PlayerStateNotifier.TrackIdEvent) arg;
                // Only the track named by the event is updated, not every row.
                adapter.updateTrackCollection(binding.recyclerView, event.getTrackId());
            } else if (arg instanceof FollowController.FollowTarget) {
                FollowController.FollowTarget target = (FollowController.FollowTarget)arg;

                // Applied only when the target name is "fans" and its id matches the playlist's
                // account id.
                if (target.getName().equals("fans") && target.getId() == playlist.getAccountID()) {
                    adapter.setCuratorFollowing(target.isFollowing());
                }
            }
        });
    }
}
