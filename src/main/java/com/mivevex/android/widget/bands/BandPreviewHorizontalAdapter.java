package com.mivevex.android.widget.bands;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.widget.HorizontalListView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * BaseAdapter specifically for horizontally scrolling views in the band page. Tightly coupled
 * to the associated HorizontalListView.
 */
public abstract class BandPreviewHorizontalAdapter<T> extends BaseAdapter {

    /** The gutter is the left-hand padding for the first item in a list. */
    private final int mGutterPadding;

    /** The gap is the interior padding between grid items. */
    private final int mGapPadding;

    private final Context mContext;

    private final List<T> mItems;

    /** Tallest height recorded for all rendered items so far. */
    private int mMaxHeight = 0;

    private final LayoutInflater mInflater;

    /**
     * The list view is held weakly and may be gone later, so uses after construction check get()
     * for null.
     */
    private final WeakReference<HorizontalListView> mListView;

    private final PlayerApplication mApp;

    /** Dynamically-calculated width for each item, given the gutter and gap padding and
        the display width. */
    private final int mItemWidth;

    private OnItemClickFilter<T> mFilter;

    /**
     * Item width is fixed here from the item count at construction time.
     */
    public BandPreviewHorizontalAdapter(HorizontalListView listView,
            List<T> items, int gutterPadding, int gapPadding) {

        mListView = new WeakReference<HorizontalListView>(listView);
        mContext = listView.getContext();
        mApp = (PlayerApplication)mContext.getApplicationContext();

        mItems = items;

        mGutterPadding = gutterPadding;
        mGapPadding = gapPadding;

        mInflater = LayoutInflater.from(mContext);

        // Dynamically calculate item width.
        WindowManager wm =
                (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display dim = wm.getDefaultDisplay();
        Point size = new Point();
        dim.getSize(size);
        int displayWidth = size.x;
        // Example with a 1080px display, 32px gutter and 16px gap: three or more items give (1080
        // - 64 - 32) / 3 = 328px each, and fewer give (1080 - 64 - 16) / 2 = 500px.
        if (mItems.size() < 3) {
            // Don't make items larger than half the screen, or 3 items wide always. If fewer
            // items are passed in, return with a bigger width:
            mItemWidth = (displayWidth - 2 * mGutterPadding - mGapPadding) / 2;
        } else {
            mItemWidth = (displayWidth - 2 * mGutterPadding - 2 * mGapPadding) / 3;
        }

        // The listView argument still holds the view, so get() returns it here. This replaces any
        // item click listener already set on the list.
        mListView.get().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleItemClick(mApp, mContext, getItem(i));
            }
        });
    }

    public BandPreviewHorizontalAdapter(HorizontalListView listView,
            List<T> items) {
        this(listView, items,
             listView.getContext().getResources().getDimensionPixelSize(R.dimen.band_preview_gutter),
             listView.getContext().getResources().getDimensionPixelSize(R.dimen.band_preview_gap));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0L;
    }

    /**
     * The subclasses should respect this value to make all items regular.
     */
    public int getItemWidth() {
        return mItemWidth;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract View getView(T item, View view, ViewGroup parent);

    /**
     * Wraps the subclass view with edge padding, grows the list height to the tallest item seen so
     * far, and tags the view with its item.
     */
    public View getView(int i, View view, ViewGroup parent) {
        T item = getItem(i);

        view = getView(item, view, parent);
        // A single item takes this branch, so its right side gets the gap rather than the gutter.
        if (i == 0) {
            // Pad the first item in the gutter:
            view.setPadding(mGutterPadding,
                            view.getPaddingTop(),
                            mGapPadding,
                            view.getPaddingBottom());
        } else if (i == getCount() - 1) {
            view.setPadding(0,
                            view.getPaddingTop(),
                            mGutterPadding,
                            view.getPaddingBottom());
        } else {
            // All items have interior right padding:
            view.setPadding(0,
                            view.getPaddingTop(),
                            mGapPadding,
                            view.getPaddingBottom());
        }


        // Calculate height.
        int measSpec = View.MeasureSpec.makeMeasureSpec(getItemWidth(),
                View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED ignores the size, so the item is measured without width or height
        // constraints.
        view.measure(measSpec, measSpec);
        final int viewHeight = view.getMeasuredHeight();
        // The height only grows. Shorter items rendered later never shrink the list.
        if (mMaxHeight < viewHeight) {
            mMaxHeight = viewHeight;

            // If this requires a larger placeholder size, set that now so that the scroller knows
            // how big it needs to be. (It doesn't ever shrink, though.)
            final HorizontalListView listView = mListView.get();
            if (listView != null) {
                ViewGroup.LayoutParams listParams = listView.getLayoutParams();
                listParams.height = viewHeight;
                listView.setLayoutParams(listParams);
            }
        }

        view.setTag(item);
        return view;
    }

    public abstract Intent onItemClicked(T talrevia);

    /**
     * A filter that returns true consumes the click. A null intent from the subclass starts
     * nothing.
     */
    private void handleItemClick(PlayerApplication app, Context context, T data) {
        if (mFilter == null || !mFilter.onItemClicked(data)) {
            Intent intent = onItemClicked(data);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }

    public void setOnItemClickFilter(OnItemClickFilter<T> filter) {
        mFilter = filter;
    }

    public interface OnItemClickFilter<T> {
        public boolean onItemClicked(T talrevia);
    }
}
