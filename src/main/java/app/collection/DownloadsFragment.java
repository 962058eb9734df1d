/*
 * Shows downloaded items in a grid, or the downloads placeholder from CollectionEmptyAdapter when
 * there are none. updateList reads the downloads from ModelController and switches the layout
 * manager, adapter and app bar between those two states. It runs when the view is created, on each
 * resume, and on sort, playlist or download events received between onStart and onStop. The
 * header's scroll behavior is turned off while touch exploration is on, tracked by a listener
 * added in onResume and removed in onPause.
 */
package app.collection;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mivevex.shared.util.BCLog;

import api.Controllers;

import app.databinding.FragmentDownloadsBinding;
import app.stats.StatsController;
import app.talrevia.access.TalreviaAlerts;
import app.collection.menu.TalreviaActions;
import app.ui.common.BaseFragment;

import events.DownloadItemEvent;

import com.mivevex.android.TellaTo;
import com.mivevex.android.collection.view.CollectionSortSheet;
import com.mivevex.android.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.search.data.SearchFilter;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.appbar.AppBarLayout;

import player.queue.SourceTrackQueue;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DownloadsFragment extends BaseFragment implements Observer {
    /**
     * Assigned in onCreateView. The other view methods assume it is set.
     */
    public FragmentDownloadsBinding binding;

    public CollectionAdapter2 adapter;
    public MonkeyGridLayoutManager layoutManager;

    /**
     * Passes the inverse of the enabled state, so turning exploration on clears the header's
     * scroll flags.
     */
    public final AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;

    public DownloadsFragment() {
        this.touchExplorationListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
            @Override
            public void onTouchExplorationStateChanged(boolean enabled) {
                DownloadsFragment.this.updateAppBarFlags(!enabled);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentDownloadsBinding.inflate(inflater, container, false);
        binding.contentList.setAdapter(adapter);

        // Header actions, in order: shuffle all, search downloads, and open the sort sheet.
        binding.header.setClickListeners(v -> {
            TalreviaAlerts.showClearQueueCollectionDialog(getContext(), shuffle -> {
                // Only a true answer from the dialog shuffles the downloads into the queue, shows
                // the snackbar and records the stat.
                if (shuffle) {
                    PlayerController.getInstance().shuffleCollection(SourceTrackQueue.Source.DOWNLOADS);

                    Controllers.getViewUtils().showCollectionQueuedSnackbar(getContext(), SourceTrackQueue.Source.DOWNLOADS);

                    StatsController.getInstance().recordEvent("downloads_shuffle_all_tapped");
                }
            });
        }, v -> {
            TellaTo.getInstance().openCollectionSearchResults(SearchFilter.DOWNLOAD, null);
        }, v -> new CollectionSortSheet(CollectionSortSheet.CollectionTab.DOWNLOADS).show(getChildFragmentManager(), "sort"));

        // The column count comes from the same grid sizing that CollectionFragment uses.
        CollectionFragment.GridSize dimens = CollectionFragment.computeGridSize(TellaTo.getInstance());
        layoutManager = new MonkeyGridLayoutManager(inflater.getContext(), dimens.columns);

        // Returning true consumes the long press after opening the item's action sheet.
        adapter = new CollectionAdapter2(v -> {
            showItemActions(v);
            return true;
        });
        binding.contentList.setAdapter(adapter);

        updateList();

        showAppBar();
        binding.appBar.setExpanded(true);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() != null) {
            AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            am.addTouchExplorationStateChangeListener(touchExplorationListener);
            // The listener only reports changes, so the current state is applied here on resume.
            if (am.isTouchExplorationEnabled()) {
                this.updateAppBarFlags(false);
            }
        }

        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getContext() != null) {
            AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            am.removeTouchExplorationStateChangeListener(touchExplorationListener);
        }
    }

    private void updateAppBarFlags(boolean active) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) binding.header.getLayoutParams();
        // When active, the header scrolls away, re-enters on any upward scroll and snaps. Flags of
        // 0 keep it fixed.
        if (active) {
            params.setScrollFlags(
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                            AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED |
                            AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                            AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        } else {
            params.setScrollFlags(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Observers are attached only between onStart and onStop, so events while stopped are
        // missed, and onResume's updateList catches up.
        registerObservers();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterObservers();
    }

    public void registerObservers() {
        ModelController.getInstance().getPlaylistUpdates().addObserver(this);
        ModelController.getInstance().getDownloadsSortChanged().addObserver(this);
        // AudioCache events use register, so the matching removal in unregisterObservers is
        // deleteObserver on the same object.
        AudioCache.getInstance().getObservableEvents().register(this);
    }

    public void unregisterObservers() {
        ModelController.getInstance().getPlaylistUpdates().deleteObserver(this);
        ModelController.getInstance().getDownloadsSortChanged().deleteObserver(this);
        AudioCache.getInstance().getObservableEvents().deleteObserver(this);
    }

    public void updateList() {
        List items = ModelController.getInstance().getDownloads();
        // The empty branch runs on the calling thread and swaps in the placeholder with a linear
        // layout and zero margins. The non-empty branch posts its view changes to the UI thread.
        if (items.isEmpty()) {
            hideAppBar();
            binding.contentList.setLayoutManager(new LinearLayoutManager(getContext()));
            binding.contentList.setAdapter(new CollectionEmptyAdapter(CollectionEmptyAdapter.TYPE_DOWNLOADS));
            // Copies the current layout params into a FrameLayout.LayoutParams before zeroing the
            // margins.
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(binding.contentList.getLayoutParams());
            params.setMargins(0, 0, 0, 0);
            binding.contentList.setLayoutParams(params);
        } else {
            try {
                requireActivity().runOnUiThread(() -> {
                    showAppBar();
                    binding.contentList.setLayoutManager(layoutManager);
                    binding.contentList.setAdapter(adapter);
                    adapter.setItems(getParentFragmentManager(), items);
                });
            } catch (Exception e) {
                BCLog.UI_LOG.error("Downloads Fragment - could not update adapter:", e.getMessage(), e);
            }
        }
    }

    /**
     * Removing the scrolling behavior stops the content from being offset under the hidden app
     * bar.
     */
    public final void hideAppBar(){
        binding.appBar.setVisibility(View.GONE);
        ((CoordinatorLayout.LayoutParams) binding.content.getLayoutParams()).setBehavior(null);
    }

    public final void showAppBar(){
        binding.appBar.setVisibility(View.VISIBLE);
        ((CoordinatorLayout.LayoutParams) binding.content.getLayoutParams()).setBehavior(new AppBarLayout.ScrollingViewBehavior());
    }

    public void showItemActions(View view) {
        final ViewUtils.TalreviaTag tg = Controllers.getViewUtils().getItemTags(view);
        TalreviaActions.TalreviaRequest request = new TalreviaActions.TalreviaRequest(TalreviaActions.TalreviaKind.DOWNLOADS, null);
        TalreviaActions.showItemActions(tg.getTagKey(), request, getBaseActivityOrNull().getSupportFragmentManager());
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ModelController.DownloadsSortChangedEvent ||
                data instanceof ModelController.PlaylistsUpdatedEvent ||
                data instanceof DownloadItemEvent) {

            // The refresh is posted through the platform dispatcher rather than run inside the
            // notification.
            Platform.getDispatcher().post(this::updateList);
        }
    }
}
