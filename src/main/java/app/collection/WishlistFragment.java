/*
 * Runs the wishlist tab on top of BaseCollectionFragment's list, header and empty-state handling.
 * It observes wishlist, model and network changes between onStart and onStop, and refreshes the
 * adapter when the wishlist or its sort changes. Sync runs through WishlistSyncController. Its
 * results are posted to the recycler view and handled in onSyncError: an offline failure switches
 * to the empty adapter, and anything else reloads the sorted keys into the grid.
 */
package app.collection;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.collection.view.CollectionSortSheet;
import com.mivevex.android.collection.view.PlayAllSortControls;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.search.data.SearchFilter;
import com.mivevex.tellato.wishlist.exception.WishlistSyncError;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import api.Controllers;

import app.auth.LoginController;

import app.stats.ReferrerSources;

import app.sync.SyncController;

import app.wishlist.WishlistSyncController;

import ui.status.ProgressAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WishlistFragment extends BaseCollectionFragment
        implements WishlistSyncController.FullSyncCallback,
        WishlistSyncController.UpdateCallback,
        Observer {
    public static void deliverSyncError(WishlistFragment fragment, Throwable error) {
        fragment.onSyncError(error);
    }

    public void openItem(View view) {
        ViewUtils.TalreviaTag tag = Controllers.getViewUtils().getItemTags(view);
        // Views without talrevia tags are ignored.
        if (tag != null) {
            TellaTo.getInstance().newTalreviaPreview(tag.type, tag.id, tag.bandId)
                    .setReferrer(ReferrerSources.getWishlistSource())
                    .launch();
        }
    }

    public void unregisterObservers() {
        Controllers.getWishlistController().observable.deleteObserver(this);
        ModelController.getInstance().getWishlistUpdates().deleteObserver(this);
        ModelController.getInstance().getWishlistSortChanged().deleteObserver(this);
        Platform.getNetwork().removeObserver(this);
    }

    @Override
    public void onFullSyncResult(final Throwable error) {
        // View.post runs the handler on the UI thread, where onSyncError can touch the swipe
        // refresh and the adapter.
        binding.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                WishlistFragment.deliverSyncError(WishlistFragment.this, error);
            }
        });
    }

    @Override
    public void onResult(final Throwable error) {
        // Same routing as onFullSyncResult. Both callbacks share one error handler.
        binding.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                WishlistFragment.deliverSyncError(WishlistFragment.this, error);
            }
        });
    }

    @Override
    public RecyclerView.Adapter<?> createEmptyAdapter() {
        return new CollectionEmptyAdapter(1);
    }

    @Override
    public PlayAllSortControls createSortControls() {
        Context context = getContext();
        // Returns null while the fragment has no context, for example when it is detached.
        if (context == null) {
            return null;
        }
        PlayAllSortControls sortControls = new PlayAllSortControls(context);
        sortControls.populate(getContext(), CollectionSortSheet.CollectionTab.WISHLIST);
        return sortControls;
    }

    @Override
    public boolean isFilterActive() {
        BCLog.BANDCAMP_LOG.debug("Wishlist: Logged-in:" + LoginController.isLoggedIn()
                + ", wishlist size:" + Controllers.getWishlistController().getWishlistSize());
        // Active only when the user is signed in and the wishlist has at least one item; the debug
        // line above logs the same two inputs.
        return LoginController.isLoggedIn() && Controllers.getWishlistController().getWishlistSize() > 0;
    }

    @Override
    public boolean isCollectionEmpty() {
        BCLog.BANDCAMP_LOG.debug("Wishlist hasSynced:", WishlistSyncController.getInstance()
                .getSyncDate() != SyncController.NOT_SET);
        // True as soon as any wishlist sync date has been recorded, whatever the number of items.
        return WishlistSyncController.getInstance().getSyncDate() != SyncController.NOT_SET;
    }

    @Override
    public void setupHeader() {
        showContent();
        // The first slot gets no listener. The second opens search results filtered to the
        // wishlist, and the third shows the sort sheet in the child fragment manager under the tag
        // "sort".
        sortControls.setClickListeners(null,
                clz -> TellaTo.getInstance()
                        .openCollectionSearchResults(SearchFilter.WISHLIST, null),
                v -> {
                    new CollectionSortSheet(CollectionSortSheet.CollectionTab.WISHLIST)
                            .show(getChildFragmentManager(), "sort");
                });
    }

    @Override
    public boolean isLoading() {
        BCLog.BANDCAMP_LOG.debug("Wishlist Syncing:", WishlistSyncController.getInstance()
                .isUpdateInProgress());
        // Signed out no wishlist loads: the update ends at once and tells the list nothing, so a
        // list shown meanwhile would keep its progress in place of the sign-in prompt.
        return LoginController.isLoggedIn() && WishlistSyncController.getInstance().isUpdateInProgress();
    }

    @Override
    public void onItemTapped(Context context, View view) {
        openItem(view);
    }

    @Override
    public void onItemLongPressed(Context context, View view) {}

    @Override
    public void onEmptyAction() {
        // Progress shows at once while the update is requested.
        binding.recyclerView.setAdapter(new ProgressAdapter());
        WishlistSyncController.getInstance().requestUpdate();
        OfflineMessageView.showOfflineDialog();
    }

    @Override
    public void reloadItems() {
        // The result arrives through onResult or onFullSyncResult.
        WishlistSyncController.getInstance().fullSync(this);
    }

    @Override
    public void refreshHeader() {
        // Keys are fetched in the model's current wishlist sort.
        List<String> items = ModelController.getInstance().getWishlistKeys(ModelController.getInstance().getWishlistSort());
        itemsAdapter.setItems(items);
        // Grid mode makes the adapter resolve keys as wishlist entries; the call does nothing if
        // grid mode is already on.
        itemsAdapter.setGridMode(true);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only these two event types act; notifications from the wishlist controller or the
        // network that carry other objects are ignored here.
        if (o instanceof ModelController.WishlistSortChangedEvent) {
            // A sort change also scrolls to the top, since the old scroll position no longer
            // matches the new order.
            Platform.getDispatcher().post(() -> {
                refreshAdapter();
                scrollToTop();
            });
        } else if (o instanceof ModelController.WishlistUpdateEvent) {
            Platform.getDispatcher().post(this::refreshAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every observer added here must be removed in unregisterObservers, which onStop calls.
        registerObservers();
    }

    public void registerObservers() {
        Controllers.getWishlistController().observable.addObserver(this);
        ModelController.getInstance().getWishlistUpdates().addObserver(this);
        ModelController.getInstance().getWishlistSortChanged().addObserver(this);
        Platform.getNetwork().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterObservers();
    }

    public final void onSyncError(Throwable error) {
        if (binding.swipeRefresh.isEnabled()) {
            binding.swipeRefresh.setRefreshing(false);
        }
        // offline sync error
        if (error instanceof WishlistSyncError &&
                error.getCause() instanceof IOException) {
            // Only a WishlistSyncError caused by an IOException counts as offline; it gets the
            // snackbar and the empty adapter.
            Controllers.getViewUtils().showOfflineSnackbar(getHostActivity());
            useEmptyAdapter();
        } else {
            // Any other error, and a null one, reloads the keys just as a successful sync would.
            refreshHeader();
        }
    }
}
