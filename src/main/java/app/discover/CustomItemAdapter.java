package app.discover;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverCustomItem;
import com.emtronics.dragsortrecycler.DragSortRecycler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Items marked deleted stay in items so the full list can be returned; only live ones are shown.
 */
public abstract class CustomItemAdapter extends RecyclerView.Adapter<CustomItemAdapter.CustomItemViewHolder>
    implements DragSortRecycler.OnDragStateChangedListener, DragSortRecycler.OnItemMovedListener
{
    public interface AdapterListener
    {
        void onSelectionChanged(CustomItemAdapter adapter, int itemCount);
        void onItemsDeleted(CustomItemAdapter adapter);
    }

    public final TellaTo app;
    public final List<DiscoverCustomItem> items;
    public final Set<DiscoverCustomItem> selectedItems = new HashSet<>();
    public AdapterListener listener;
    public RecyclerView recyclerView;

    public CustomItemAdapter(TellaTo app)
    {
        this.app = app;
        items = new ArrayList<>();
        // Called from the base constructor before subclass fields are initialised, so an override
        // must not rely on its own instance fields.
        items.addAll(loadItems());
    }

    public abstract List<DiscoverCustomItem> loadItems();

    public List<DiscoverCustomItem> getItems()
    {
        return items;
    }

    @Override
    public int getItemCount()
    {
        // Counts items that are neither deleted nor ordered below 0; deleteSelected sets both
        // together.
        int count = 0;
        for (DiscoverCustomItem item : items) {
            if (!item.isDeleted() && item.getOrder() >= 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition)
    {
        // re-order the items list
        DiscoverCustomItem item = items.remove(toListIndex(fromPosition));
        items.add(toListIndex(toPosition), item);

        // renumber the order of the remaining items to match their new positions
        int order = 0;
        // Live items get orders 0,1,2... in list order; moving the third live item to the front
        // gives it 0 and shifts the others to 1 and 2. Deleted items keep -1.
        for (DiscoverCustomItem thisItem : items) {
            if (!thisItem.isDeleted() && thisItem.getOrder() >= 0) {
                thisItem.setOrder(order++);
            }
        }
        // notify the adapter that the items have moved
        notifyItemMoved(fromPosition, toPosition);
    }

    private int toListIndex(int position)
    {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isDeleted()) {
                if (position == 0) {
                    return i;
                }
                position--;
            }
        }
        return items.size();
    }

    @Override
    public void onDragStart(View view)
    {
        CustomItemViewHolder holder =  (CustomItemViewHolder) recyclerView.getChildViewHolder(view);
        holder.highlightDragging();
    }

    @Override
    public void onDragStop(View view)
    {
        int childCount = recyclerView.getChildCount();
        // Clears every attached row instead of only the one passed, so no row keeps the drag
        // background.
        for (int i = 0; i < childCount; i++) {
            View childView = recyclerView.getChildAt(i);
            CustomItemViewHolder holder =
                    (CustomItemViewHolder) recyclerView.getChildViewHolder(childView);
            holder.clearDragHighlight();
        }
    }

    @Override
    public void onBindViewHolder(CustomItemViewHolder holder, int position)
    {
        // find nth item that isn't marked as deleted
        DiscoverCustomItem thatItem = null;
        // Skips only deleted items; position must be below getItemCount, otherwise thatItem stays
        // null.
        for (DiscoverCustomItem thisItem : items) {
            if (!thisItem.isDeleted()) {
                if (position == 0) {
                    thatItem = thisItem;
                    break;
                }
                position--;
            }
        }
        // Check state comes from selectedItems, so recycled holders show the right selection.
        holder.bind(thatItem, selectedItems.contains(thatItem));
    }

    @Override
    public CustomItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(app);
        View view = inflater.inflate(R.layout.discover_edit_custom_item, parent, false);
        return new CustomItemViewHolder(view, this);
    }

    public void setItemSelected(DiscoverCustomItem item, boolean on)
    {
        if (on) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        notifySelectionChanged();
    }

    public void deleteSelected()
    {
        // mark items as deleted
        for (DiscoverCustomItem item : selectedItems) {
            item.setDeleted(true);
            // Order -1 keeps the item out of getItemCount and out of renumbering after moves.
            item.setOrder(-1);
        }
        selectedItems.clear();
        notifySelectionChanged();
        // check if we deleted all items.
        boolean hasItems = false;
        for (DiscoverCustomItem item : items) {
            if (!item.isDeleted()) {
                hasItems = true;
                break;
            }
        }
        // When no live item remains the listener is told first; the data set is refreshed either
        // way.
        if (!hasItems) {
            notifyDeleted();
        }
        notifyDataSetChanged();
    }

    public final void notifySelectionChanged()
    {
        if (listener != null) {
            listener.onSelectionChanged(this, selectedItems.size());
        }
    }

    public final void notifyDeleted()
    {
        if (listener != null) {
            listener.onItemsDeleted(this);
        }
    }

    public static class CustomItemViewHolder extends RecyclerView.ViewHolder
        implements CompoundButton.OnCheckedChangeListener
    {
        public final CheckBox checkBox;
        public final CustomItemAdapter adapter;
        public DiscoverCustomItem item;
        public boolean binding;

        public CustomItemViewHolder(View itemView, CustomItemAdapter adapter)
        {
            super(itemView);
            this.adapter = adapter;

            checkBox = itemView.findViewById(R.id.item);
            checkBox.setOnCheckedChangeListener(this);
        }

        public void bind(DiscoverCustomItem item, boolean selected)
        {
            // binding suppresses onCheckedChanged while setChecked runs, so binding a recycled row
            // does not add or remove its item from the selection.
            binding = true;
            this.item = item;
            checkBox.setText(item.getName());
            checkBox.setChecked(selected);
            binding = false;
        }

        public void clearDragHighlight()
        {
            itemView.setBackgroundResource(R.drawable.dragsort_item_bg);
        }

        public void highlightDragging()
        {
            itemView.setBackgroundResource(R.drawable.dragsort_item_bg_dragging);
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean on)
        {
            if (binding) {
                return;
            }
            adapter.setItemSelected(item, on);
        }
    }

    public void setListener(AdapterListener listener)
    {
        this.listener = listener;
    }

    public void setRecyclerView(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
    }
}
