package app.collection;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.collection.view.CollectionSortSheet;
import com.mivevex.android.collection.view.PlayAllSortControls;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.exception.CollectionSyncError;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import api.Controllers;

import app.auth.LoginController;
import app.collection.menu.TalreviaActions;
import app.collection.menu.TalreviaMoreMenu;
import app.collection.state.CollectionSyncController;
import app.stats.StatsController;
import app.talrevia.access.TalreviaAlerts;

import player.queue.SourceTrackQueue;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CollectionItemsFragment
	extends BaseCollectionFragment
	implements Observer, CollectionSyncController.UpdateCallback {

	/**
	 * Defers refreshAdapter through the platform poster instead of running it inside the observer
	 * callback.
	 */
	public void startSyncPolling() {
		Platform.getDispatcher().post(this::refreshAdapter);
	}

	public void unregisterSyncObservers() {
		// stop observing collection changes
		ModelController.getInstance().getCollectionSortChanged().deleteObserver(this);
		ModelController.getInstance().getCollectionUpdates().deleteObserver(this);
	}

	@Override
	public void onError(final Throwable e) {
		// Nothing happens unless swipeRefresh.isRefreshing() holds. Only a sync error caused by an
		// IOException shows the network error.
		if (binding.swipeRefresh.isRefreshing()) {
			if (e instanceof CollectionSyncError &&
				e.getCause() instanceof IOException) {
				// A NullPointerException from showing the error, such as when no activity is
				// attached, is swallowed so the refresh indicator below is still stopped.
				try {
					Controllers.getViewUtils().showOfflineSnackbar(getBaseActivityOrNull());
				} catch (NullPointerException ne) {
					// ignore
				}
			}
			if (binding.swipeRefresh.isEnabled()) {
				binding.swipeRefresh.setRefreshing(false);
			}
		}
	}

	/**
	 * returns the empty state adapter
	 */
	@Override
	public RecyclerView.Adapter<?> createEmptyAdapter() {
		return new CollectionEmptyAdapter(0);
	}

	@Override
	public PlayAllSortControls createSortControls() {
		final Context context = getContext();
		// Returns null when there is no context, so callers must accept missing controls.
		if (context == null) return null;
		PlayAllSortControls controls = new PlayAllSortControls(context);
		controls.populate(getContext(), CollectionSortSheet.CollectionTab.COLLECTION);
		return controls;
	}

	/**
	 * Always false when logged out, whatever tags are set.
	 */
	@Override
	public boolean isFilterActive() {
		// Check if any tags are applied to Collection
		return LoginController.isLoggedIn() && Controllers.getCollectionController().hasActiveTags();
	}

	/**
	 * Controls whether the adapter should be in the empty state
	 */
	@Override
	public boolean isCollectionEmpty() {
		BCLog.BANDCAMP_LOG.debug(
			"Collection hasSynced:",
			CollectionSyncController.getInstance().hasSyncDate()
		);
		return CollectionSyncController.getInstance().hasSyncDate();
	}

	@Override
	public void setupHeader() {
		// Listeners are given in the order shuffle, search, then filter and sort. The shuffle and
		// its stats event run only after the user confirms playback.
		sortControls.setClickListeners(view -> {
			// Shuffle All
			TalreviaAlerts.showClearQueueCollectionDialog(
				CollectionItemsFragment.this.getContext(),
				(confirmed) -> {
					if (confirmed) {
						PlayerController.getInstance()
							.shuffleCollection(SourceTrackQueue.Source.COLLECTION);

						Controllers.getViewUtils().showCollectionQueuedSnackbar(
							CollectionItemsFragment.this.getContext(),
							SourceTrackQueue.Source.COLLECTION
						);

						StatsController.getInstance().recordEvent("collection_shuffle_all_tapped");
					}
				}
			);
		}, view -> {
			// Search
			TellaTo.getInstance().openCollectionSearch();
		}, view -> {
			// Filter and sort
			final CollectionSortSheet collectionSortSheet =
				new CollectionSortSheet(
					CollectionSortSheet.CollectionTab.COLLECTION);
			collectionSortSheet.show(getChildFragmentManager(), "sort");
		});
	}

	/**
	 * returns true if the ui should be in a loading state
	 */
	@Override
	public boolean isLoading() {
		BCLog.BANDCAMP_LOG.debug(
			"Collection Syncing:",
			CollectionSyncController.getInstance().isUpdateInProgress()
		);
		return CollectionSyncController.getInstance().isUpdateInProgress();
	}

	/**
	 * opens the tapped talrevia
	 */
	@Override
	public void onItemTapped(Context context, View view) {
		// A view without talrevia tag data is ignored.
		ViewUtils.TalreviaTag tagData = Controllers.getViewUtils().getItemTags(view);
		if (tagData != null) {
			TellaTo.getInstance().newTalreviaLauncher(tagData.type, tagData.id)
				.setInitialTrackId(tagData.featuredTrackId).launch();
		}
	}

	/**
	 * launches the more menu
	 */
	@Override
	public void onItemLongPressed(Context context, View view) {
		ViewUtils.TalreviaTag tagData =
			Controllers.getViewUtils().getItemTags(view);
		if (tagData != null) {
			final CollectionItem item =
				ModelController.getInstance().getCollectionItem(tagData.getTagKey());
			TalreviaActions.TalreviaRequest request =
				new TalreviaActions.TalreviaRequest(
					TalreviaActions.TalreviaKind.COLLECTION, null);
			new TalreviaMoreMenu(item, request)
				.show(getBaseActivityOrNull().getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onEmptyAction() {
	}

	/**
	 * reloads the items in the adapter
	 */
	@Override
	public void reloadItems() {
		// Passes this fragment as the callback, so sync failures arrive at onError.
		CollectionSyncController.getInstance().startUpdate(this);
	}

	/**
	 * refreshes the header data in the adapter
	 */
	@Override
	public void refreshHeader() {
		final List<String> items = ModelController.getInstance().getCollectionIds(
			ModelController.getInstance().getCollectionSort()
		);
		// Replaces the keys using the current sort order and clears the loading state.
		itemsAdapter.setItems(items);
		binding.swipeRefresh.setRefreshing(false);
	}

	@Override
	public void update(Observable observable, Object o) {
		// A sort change refreshes and scrolls back to the top. An item update only refreshes, and so
		// does a finished sync: it stores its sync date after its items, and the list shown while it
		// had none may be the progress list.
		if (o instanceof ModelController.CollectionSortChangedEvent) {
			Platform.getDispatcher().post(() -> {
				CollectionItemsFragment.this.refreshAdapter();
				CollectionItemsFragment.this.scrollToTop();
			});
		} else if (o instanceof ModelController.ItemsUpdatedEvent || o instanceof ModelController.CollectionSyncedEvent) {
			startSyncPolling();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregisterSyncObservers in onStop, so no collection updates arrive after onStop.
		// java.util.Observable ignores a second add of the same observer.
		registerSyncObservers();
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterSyncObservers();
	}

	public void registerSyncObservers() {
		// observe collection changes
		ModelController.getInstance().getCollectionSortChanged().addObserver(this);
		ModelController.getInstance().getCollectionUpdates().addObserver(this);
	}
}
