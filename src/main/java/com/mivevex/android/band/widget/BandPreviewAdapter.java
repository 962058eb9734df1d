/*
 * Base horizontal-strip adapter that sizes every cell from the screen width and pads cells so the
 * strip has outer gutters and inner gaps. It also grows the host RecyclerView's height to the
 * tallest cell bound so far. Subclasses supply cell creation, binding through bindItem and the
 * default click action through onItemClicked. A click goes from ItemClickListener to
 * handleItemClick, which offers the item to the optional ItemPressListener first and falls back to
 * onItemClicked only when that listener is absent or returns false. The recycler and context are
 * held weakly, so getContext can return null and callers must allow for it.
 */
package com.mivevex.android.band.widget;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

import com.mivevex.android.R;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class BandPreviewAdapter<T> extends RecyclerView.Adapter<BandPreviewAdapter.BandPreviewViewHolder> {
    public final int itemWidth;
    public final int gutter;
    public final int gap;
    public final List<T> items;
    public final WeakReference<RecyclerView> recyclerRef;
    public final WeakReference<Context> contextRef;
    public final LayoutInflater inflater;

    /**
     * Height of the tallest cell measured so far; it only grows, so the recycler never shrinks
     * back when shorter items are bound later.
     */
    public int maxHeight = 0;
    public interface ItemPressListener<T> {
        boolean onItemPressed( T clickedItem );
    }
    public ItemPressListener<T> itemPressListener;

    /**
     * Reads gutter and gap as pixel sizes from the dimension resources of the recycler's context,
     * then delegates to the full constructor.
     */
    public BandPreviewAdapter(final RecyclerView recycler, final List<T> contents) {
        this(recycler, contents, recycler.getContext().getResources().getDimensionPixelSize(R.dimen.band_preview_gutter),
                recycler.getContext().getResources().getDimensionPixelSize(R.dimen.band_preview_gap));
    }

    public BandPreviewAdapter(final RecyclerView recycler, final List<T> contents, final int gutter, final int gap) {
        this.recyclerRef = new WeakReference<>(recycler);
        this.contextRef = new WeakReference<>(recycler.getContext());
        this.items = contents;
        this.gutter = gutter;
        this.gap = gap;
        this.inflater = LayoutInflater.from(recycler.getContext());

        final WindowManager wm = (WindowManager) recycler.getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Example: on a 1080px-wide screen with gutter 16 and gap 8, three or more items give
        // (1080-32-16)/3 = 344, while one or two items give (1080-32-8)/2 = 520; integer division
        // drops any remainder.
        if (contents.size() < 3) {
            // fewer than three items: fit two across the screen
            itemWidth = (width - (gutter * 2) - gap) / 2;
        } else {
            itemWidth = (width - (gutter * 2) - (gap * 2)) / 3;
        }
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public Context getContext() {
        return contextRef.get();
    }

    public void setItemPressListener(final ItemPressListener<T> itemPressListener) {
        this.itemPressListener = itemPressListener;
    }

    @Override
    public void onBindViewHolder(final BandPreviewViewHolder holder, final int position) {
        bindItem(holder, position, items);
        final View root = holder.itemView;
        // The first cell gets the left gutter plus a trailing gap, the last cell gets only the
        // right gutter, and middle cells get a trailing gap, so gaps fall only between cells; a
        // single item takes the first branch.
        if (position == 0) {
            root.setPadding(gutter, root.getPaddingTop(), gap, root.getPaddingBottom());
        } else if (position == getItemCount() -1){
            root.setPadding(0, root.getPaddingTop(), gutter, root.getPaddingBottom());
        } else {
            root.setPadding(0, root.getPaddingTop(), gap, root.getPaddingBottom());
        }
        int w = getItemWidth();
        // Measured unconstrained in both directions, with the column width only as a size hint, to
        // learn the natural height of the content just bound.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.UNSPECIFIED));
        int height = root.getMeasuredHeight();

        // Layout params are rewritten only when a new maximum appears; if the recycler has already
        // been collected, only the stored maximum changes.
        if (maxHeight < height) {
            maxHeight = height;
            final RecyclerView recycler = recyclerRef.get();
            if (recycler != null) {
                final ViewGroup.LayoutParams lp = recycler.getLayoutParams();
                lp.height = maxHeight;
                recycler.setLayoutParams(lp);
            }
        }
        // Each bind installs a fresh listener tied to the item now at this position, replacing the
        // listener from any earlier bind of a recycled holder.
        holder.itemView.setTag(items.get(position));
        holder.itemView.setOnClickListener( new ItemClickListener<>(this, items.get(position)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public abstract void bindItem(final BandPreviewViewHolder holder, final int position, final List<T> items);

    public abstract void onItemClicked(T clickedItem);

    /**
     * Holds the adapter and the item weakly; a click after either has been collected does nothing.
     */
    public static class ItemClickListener<T> implements View.OnClickListener {
        public final WeakReference<BandPreviewAdapter<T>> adapterRef;
        public final WeakReference<T> itemRef;

        public ItemClickListener(final BandPreviewAdapter<T> adapter, final T item) {
            adapterRef = new WeakReference<>(adapter);
            itemRef = new WeakReference<>(item);
        }

        @Override public void onClick( View v ) {
            final T item = itemRef.get();
            final BandPreviewAdapter<T> adapter = adapterRef.get();
            if (item != null && adapter != null) {
                adapter.handleItemClick(item);
            }
        }
    }

    /**
     * A listener that returns true consumes the press and skips the subclass's default action.
     */
    public final void handleItemClick(final T item) {
        if (itemPressListener == null || !itemPressListener.onItemPressed(item)) {
            onItemClicked(item);
        }
    }

    public static class BandPreviewViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
        public BandPreviewViewHolder(final View itemView) {
            super(itemView);
        }

        /**
         * Any monkey event, whatever its mode, becomes an ordinary click on the cell and follows
         * the same path as a user tap.
         */
        @Override
        public void onMonkeyEvent(final MonkeyMode mode) {
            itemView.performClick();
        }
    }
}
