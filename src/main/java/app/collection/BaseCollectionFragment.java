package app.collection;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.collection.view.PlayAllSortControls;

import app.databinding.CollectionBinding;
import app.ui.common.BaseFragment;

import ui.status.ProgressAdapter;

/**
 * The screen shared by the collection and wishlist tabs: a pull-to-refresh grid of items under
 * the play-all and sort controls. While the first sync runs it shows a progress list, and when
 * there is nothing to show it shows the subclass's empty adapter. Subclasses supply the items,
 * the controls and the actions.
 */
public abstract class BaseCollectionFragment extends BaseFragment {

    public CollectionBinding binding;
    public PlayAllSortControls sortControls;
    public CollectionAdapter itemsAdapter;

    /** The adapter shown when there are no items and no filter hides them. */
    public abstract RecyclerView.Adapter<?> createEmptyAdapter();

    /** The play-all and sort controls for this tab, or null when there is no context. */
    public abstract PlayAllSortControls createSortControls();

    /** Whether a filter is applied, so that an empty result is not the empty state. */
    public abstract boolean isFilterActive();

    /** Whether the items have synced at least once, so the list can be shown. */
    public abstract boolean isCollectionEmpty();

    /** Sets up the header controls, after they are in place. */
    public abstract void setupHeader();

    /** Whether a sync is running. */
    public abstract boolean isLoading();

    public abstract void onItemTapped(Context context, View view);

    public abstract void onItemLongPressed(Context context, View view);

    /** The action of the empty state. */
    public abstract void onEmptyAction();

    /** Asks for a fresh sync of the items; pull-to-refresh calls it. */
    public abstract void reloadItems();

    /** Loads the current items into itemsAdapter. */
    public abstract void refreshHeader();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        binding = CollectionBinding.inflate(inflater, container, false);

        CollectionFragment.GridSize gridSize = CollectionFragment.computeGridSize(inflater.getContext());
        itemsAdapter = new CollectionAdapter(
                view -> onItemTapped(view.getContext(), view),
                view -> onItemLongPressed(view.getContext(), view),
                gridSize.width, true, false);
        binding.recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), gridSize.columns));

        // The tab's own controls take the place of the ones in the layout.
        sortControls = createSortControls();
        if (sortControls != null) {
            ViewGroup.LayoutParams params = binding.playAllSortControls.getLayoutParams();
            binding.appBar.removeView(binding.playAllSortControls);
            binding.appBar.addView(sortControls, params);
        }

        binding.swipeRefresh.setOnRefreshListener(this::reloadItems);

        setupHeader();
        refreshAdapter();
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshAdapter();
    }

    /**
     * Shows the progress list while the first sync runs, else the items, or the empty adapter
     * when there are none and no filter is applied.
     */
    public void refreshAdapter() {
        if (binding == null) {
            return;
        }
        if (!isCollectionEmpty() && isLoading()) {
            binding.recyclerView.setAdapter(new ProgressAdapter());
            return;
        }
        if (!isLoading() && binding.swipeRefresh.isRefreshing()) {
            binding.swipeRefresh.setRefreshing(false);
        }
        refreshHeader();
        if (itemsAdapter.getItemCount() == 0 && !isFilterActive()) {
            useEmptyAdapter();
        } else {
            showContent();
        }
    }

    public void showContent() {
        if (binding.recyclerView.getAdapter() != itemsAdapter) {
            binding.recyclerView.setAdapter(itemsAdapter);
        }
    }

    public void useEmptyAdapter() {
        binding.recyclerView.setAdapter(createEmptyAdapter());
    }

    public void scrollToTop() {
        binding.recyclerView.scrollToPosition(0);
    }
}
