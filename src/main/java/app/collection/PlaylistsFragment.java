/*
 * Lists the owned playlists through PlaylistListAdapter, with play-all, search and sort controls
 * above the list and swipe-to-refresh that requests a playlist sync. refreshPlaylistsState reads
 * the sorted playlist keys from ModelController, turns the app bar and the refresh gesture on or
 * off depending on whether any playlists exist, and gives the keys to the adapter. It runs from
 * onCreateView and again on each playlist update or sort-change event. Observers are registered
 * only between onStart and onStop, and onResult ends the refresh indicator when a sync reports
 * back.
 */
package app.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.search.data.SearchFilter;
import com.google.android.material.appbar.AppBarLayout;

import api.Controllers;

import app.collection.menu.TalreviaActions;
import app.databinding.CollectionBinding;
import androidx.core.content.ContextCompat;
import com.mivevex.shared.platform.Platform;
import app.playlist.PlaylistSyncController;
import app.playlist2.PlaylistMoreDialog;
import app.talrevia.access.TalreviaAlerts;
import app.ui.common.BaseFragment;

import player.queue.SourceTrackQueue;

import com.mivevex.android.collection.view.CollectionSortSheet;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlaylistsFragment extends BaseFragment
	implements Observer, PlaylistSyncController.CompletionCallback {

	/**
	 * Set in onCreateView; every method that touches views relies on it.
	 */
	public CollectionBinding binding;
	public PlaylistListAdapter adapter = null;

	/**
	 * Needs both binding and adapter, so it must run only after onCreateView has created the
	 * adapter.
	 */
	private void refreshPlaylistsState() {
		// set the refresh component colors
		binding.swipeRefresh.setColorSchemeColors(
			ContextCompat.getColor(
				binding.recyclerView.getContext(),
				R.color.shared_bc_aqua
			)
		);

		// disable swipe to refresh when there are no playlists
		// and also remove the scrolling behavior
		final List<String> sortedPlaylistIDs = ModelController.getInstance()
			.getPlaylistKeys(ModelController.getInstance().getPlaylistSort());
		// With no playlists, the app bar is hidden, the scrolling behavior is removed and
		// swipe-to-refresh is disabled; the other branch restores all three.
		if (sortedPlaylistIDs.isEmpty()) {
			binding.appBar.setVisibility(View.GONE);
			final CoordinatorLayout.LayoutParams clp =
				(CoordinatorLayout.LayoutParams) binding.swipeRefresh.getLayoutParams();
			clp.setBehavior(null);
			binding.swipeRefresh.setEnabled(false);
			binding.swipeRefresh.setOnRefreshListener(null);
		} else {
			binding.appBar.setVisibility(View.VISIBLE);
			final CoordinatorLayout.LayoutParams clp =
				(CoordinatorLayout.LayoutParams) binding.swipeRefresh.getLayoutParams();
			clp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
			binding.swipeRefresh.setEnabled(true);
			binding.swipeRefresh.setOnRefreshListener(() -> {
				// When offline, only the snackbar appears and the indicator is stopped at once; no
				// sync is requested.
				if (!Platform.getNetwork().isConnected()) {
					Controllers.getViewUtils().showOfflineSnackbar(getBaseActivityOrNull());
					binding.swipeRefresh.setRefreshing(false);
				} else {
					if (binding.swipeRefresh.isEnabled()) {
						binding.swipeRefresh.setRefreshing(true);
					}
					// Passes this fragment as the completion callback, so onResult ends the
					// indicator.
					requestSync();
				}
			});
		}

		adapter.setPlaylists(sortedPlaylistIDs);
	}

	@Override
	public void onResult(Throwable e) {
		binding.swipeRefresh.setRefreshing(false);
	}

	@Override
	public void onCreate(@Nullable Bundle saved) {
		super.onCreate(saved);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		binding = CollectionBinding.inflate(inflater, container, false);

		// The tap handler uses the row's tag key without a null check. The long-press handler
		// looks the playlist up by tag id and returns false when there is none, which leaves the
		// long press unconsumed.
		adapter = new PlaylistListAdapter(getParentFragmentManager(), true,
			v -> {
				final ViewUtils.TalreviaTag tagData =
					Controllers.getViewUtils().getItemTags(v);
				TellaTo.getInstance().openOwnedPlaylistByKey(tagData.getTagKey());
			}, v -> {
			final ViewUtils.TalreviaTag tagData =
				Controllers.getViewUtils().getItemTags(v);
			final Playlist playlist = ModelController.getInstance().getPlaylist(
				tagData.id, true);
			if (playlist == null) {
				return false;
			} else {
				TalreviaActions.TalreviaRequest request =
					new TalreviaActions.TalreviaRequest(
						TalreviaActions.TalreviaKind.PLAYLISTS, null);
				new PlaylistMoreDialog(playlist, request)
					.show(getBaseActivityOrNull().getSupportFragmentManager(), null);
				return true;
			}
		}, v -> TellaTo.getInstance().showRootDialog());
		// The layout manager and adapter must be set before refreshPlaylistsState, which passes
		// the keys to the adapter.
		binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		binding.recyclerView.setAdapter(adapter);

		refreshPlaylistsState();

		binding.playAllSortControls.populate(getContext(), CollectionSortSheet.CollectionTab.PLAYLISTS);
		binding.playAllSortControls.setClickListeners(
			view -> {
				// Shuffle All
				TalreviaAlerts.showClearQueueCollectionDialog(
					PlaylistsFragment.this.getContext(),
					(confirmed) -> {
						// The collection is shuffled and the snackbar shown only after the user
						// confirms the clear-queue dialog.
						if (confirmed) {
							PlayerController.getInstance()
								.shuffleCollection(SourceTrackQueue.Source.PLAYLISTS);

							Controllers.getViewUtils().showCollectionQueuedSnackbar(
								PlaylistsFragment.this.getContext(),
								SourceTrackQueue.Source.PLAYLISTS
							);
						}
					}
				);
			}, view -> {
				// Search
				TellaTo.getInstance().openCollectionSearchResults(
					SearchFilter.PLAYLIST, null
				);
			}, view -> {
				// Filter and sort
				final CollectionSortSheet collectionSortSheet =
					new CollectionSortSheet(
						CollectionSortSheet.CollectionTab.PLAYLISTS);
				collectionSortSheet.show(getChildFragmentManager(), "sort");
			});

		return binding.getRoot();
	}

	public void registerObservers() {
		// observe playlist changes
		ModelController.getInstance().getPlaylistUpdates().addObserver(this);
		ModelController.getInstance().getPlaylistsSortChanged().addObserver(this);
	}

	public boolean isSyncInProgress() {
		return PlaylistSyncController.getInstance().isUpdateInProgress();
	}

	public void requestSync() {
		PlaylistSyncController.getInstance().requestSync(this);
	}

	public void unregisterObservers() {
		ModelController.getInstance().getPlaylistUpdates().deleteObserver(this);
		ModelController.getInstance().getPlaylistsSortChanged().deleteObserver(this);
	}

	@Override
	public void update(final Observable observable, Object o) {
		// Other event types are ignored; both handled types rebuild the whole list state.
		if (o instanceof ModelController.PlaylistUpdateEvent ||
			o instanceof ModelController.PlaylistsSortChangedEvent) {
			refreshPlaylistsState();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Observers stay registered only between onStart and onStop. If no sync is running while
		// swipeRefresh.isRefreshing() holds, the indicator is stopped, since nothing else would end it.
		registerObservers();
		if (!isSyncInProgress() && binding.swipeRefresh.isRefreshing()) {
			binding.swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterObservers();
	}
}
