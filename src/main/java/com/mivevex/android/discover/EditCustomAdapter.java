package com.mivevex.android.discover;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverCustomItem;
import com.emtronics.dragsortrecycler.DragSortRecycler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Adapter class to be used for the items in the RecyclerView.
 */
public abstract class EditCustomAdapter
        extends RecyclerView.Adapter<EditCustomAdapter.CustomItemHolder>
        implements DragSortRecycler.OnItemMovedListener,
        DragSortRecycler.OnDragStateChangedListener {
    /**
     * Told whenever the set of items checked for removal changes, and when a removal leaves no
     * visible item.
     */
    public interface ItemsToBeRemovedChangeListener {
        void onItemsToBeRemovedChanged(EditCustomAdapter adapter, int numItemsToBeRemoved);

        void onAllItemsRemoved(EditCustomAdapter editCustomAdapter);
    }

    private ItemsToBeRemovedChangeListener mItemsToRemoveChangeListener;


    /**
     * The data set to back the RecyclerView.
     */
    private final List<DiscoverCustomItem> mCustomItems;
    private final PlayerApplication mApp;
    private RecyclerView mRecyclerView;
    /**
     * Items checked for removal; they are only marked deleted when removeItems() runs.
     */
    private final Set<DiscoverCustomItem> mItemsToRemove = new HashSet<>();

    /**
     * Copies the items returned by {@link #getCustomItems()} into the data set.
     *
     * @param app the application
     */
    public EditCustomAdapter(PlayerApplication app) {
        mApp = app;

        mCustomItems = new ArrayList<>();

        // Called from the constructor, so subclass implementations run before the subclass's own
        // fields are set and must not depend on them.
        List<DiscoverCustomItem> rawItems = getCustomItems();

        // The list is copied but the items are shared, so setOrder and setDeleted change the same
        // objects the source returned.
        mCustomItems.addAll(rawItems);
    }

    public abstract List<DiscoverCustomItem> getCustomItems();

    public PlayerApplication getApp() {
        return mApp;
    }

    /**
     * Save the RecyclerView that the adapter is being used with so we can get the view handles.
     */
    public void setRecyclerView(RecyclerView view) {
        mRecyclerView = view;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CustomItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(mApp).inflate(CustomItemHolder.LAYOUT,
                viewGroup, false);

        return new CustomItemHolder(v, this);
    }

    /**
     * The holder for each item.
     */
    public static class CustomItemHolder extends RecyclerView.ViewHolder
            implements CompoundButton.OnCheckedChangeListener {
        // The layout for each item.
        public static final int LAYOUT = R.layout.discover_edit_custom_item;
        private final EditCustomAdapter mAdapter;
        private final CheckBox mCheckBox;
        private DiscoverCustomItem mItem;
        /**
         * True while onBind sets the checkbox, so that change is not taken as a user toggle.
         */
        private boolean mBinding;

        public CustomItemHolder(View itemView, EditCustomAdapter adapter) {
            super(itemView);

            mAdapter = adapter;

            // Use the item view for the item that toggles.
            mCheckBox = (CheckBox) itemView.findViewById(R.id.item);
            mCheckBox.setOnCheckedChangeListener(this);
        }

        public void onBind(DiscoverCustomItem item, boolean isChecked) {
            // Ignore callbacks from binding...
            mBinding = true;

            mItem = item;
            mCheckBox.setText(item.getName());
            mCheckBox.setChecked(isChecked);

            mBinding = false;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only user toggles update the removal set; rebinding a recycled row must not add or
            // drop items.
            if (!mBinding) {
                mAdapter.setItemShouldBeRemoved(mItem, isChecked);
            }
        }

        public void onDragStart() {
            // Switch to the dragging background.
            itemView.setBackgroundResource(R.drawable.dragsort_item_bg_dragging);
        }

        public void onDragEnd() {
            // Restore the normal background.
            itemView.setBackgroundResource(R.drawable.dragsort_item_bg);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(CustomItemHolder viewHolder, int position) {
        // Find the non-deleted item at this position.
        DiscoverCustomItem item = null;

        // Adapter positions skip deleted items; with [A, B(deleted), C], position 1 binds C.
        for (DiscoverCustomItem candidate : mCustomItems) {
            if (!candidate.isDeleted() && position == 0) {
                item = candidate;
                break;
            } else if (!candidate.isDeleted()) {
                position--;
            }
        }

        viewHolder.onBind(item, mItemsToRemove.contains(item));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        int count = 0;

        for (DiscoverCustomItem item : mCustomItems) {
            // Visible items are those not deleted and with a non-negative order.
            if (!item.isDeleted() && item.getOrder() >= 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Move an item within the data set.
     *
     * @param fromPosition the "from" position, where drag began.
     * @param toPosition   the "to" position, where drag ended.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        DiscoverCustomItem item = mCustomItems.remove(toListIndex(fromPosition));

        mCustomItems.add(toListIndex(toPosition), item);

        // Update all items with their new order position
        int position = 0;

        // Renumbers visible items 0, 1, 2… in list order; deleted items keep order -1.
        for (DiscoverCustomItem i : mCustomItems) {
            if (!i.isDeleted() && i.getOrder() >= 0) {
                i.setOrder(position++);
            }
        }

        // Only the moved row is reported, so the rest of the list is not rebound.
        notifyItemMoved(fromPosition, toPosition);
    }

    private int toListIndex(int position) {
        for (int i = 0; i < mCustomItems.size(); i++) {
            if (!mCustomItems.get(i).isDeleted()) {
                if (position == 0) {
                    return i;
                }
                position--;
            }
        }
        return mCustomItems.size();
    }

    @Override
    public void onDragStart(View view) {
        // Needs setRecyclerView() to have been called first; the view is an attached child of that
        // RecyclerView.
        CustomItemHolder holder = (CustomItemHolder) mRecyclerView.getChildViewHolder(view);
        holder.onDragStart();
    }

    @Override
    public void onDragStop(View view) {
        // Resets every attached child rather than just the given view, so whichever holder got the
        // dragging background is restored.
        int len = mRecyclerView.getChildCount();
        for (int i = 0; i < len; i++) {
            View child = mRecyclerView.getChildAt(i);
            CustomItemHolder holder = (CustomItemHolder) mRecyclerView.getChildViewHolder(child);
            holder.onDragEnd();
        }
    }

    /**
     * Returns the live list, including deleted items with order -1.
     */
    public List<DiscoverCustomItem> getItemsForController() {
        return mCustomItems;
    }

    /**
     * Items stay in the list, marked deleted with order -1, which both the count and the
     * renumbering treat as hidden.
     */
    public void removeItems() {
        for (DiscoverCustomItem item : mItemsToRemove) {
            item.setDeleted(true);
            item.setOrder(-1);
        }
        mItemsToRemove.clear();
        triggerItemsToRemoveChanged();

        boolean allDeleted = true;

        // An empty list also counts as all deleted and triggers onAllItemsRemoved.
        for (DiscoverCustomItem item : mCustomItems) {
            if (!item.isDeleted()) {
                allDeleted = false;

                break;
            }
        }

        if (allDeleted)
            triggerAllItemsRemoved();

        notifyDataSetChanged();
    }

    public void setItemShouldBeRemoved(DiscoverCustomItem item, boolean shouldBeRemoved) {
        if (shouldBeRemoved) {
            // A set, so checking an item twice does not count it twice; the listener gets the set
            // size.
            mItemsToRemove.add(item);
        } else {
            mItemsToRemove.remove(item);
        }

        triggerItemsToRemoveChanged();
    }

    private void triggerAllItemsRemoved() {
        if (mItemsToRemoveChangeListener != null) {
            mItemsToRemoveChangeListener.onAllItemsRemoved(this);
        }
    }

    private void triggerItemsToRemoveChanged() {
        if (mItemsToRemoveChangeListener != null) {
            mItemsToRemoveChangeListener.onItemsToBeRemovedChanged(this, mItemsToRemove.size());
        }
    }

    public void setItemsToBeRemovedChangeListener(ItemsToBeRemovedChangeListener listener) {
        mItemsToRemoveChangeListener = listener;
    }
}
