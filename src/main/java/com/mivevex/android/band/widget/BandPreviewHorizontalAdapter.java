/*
 * Base adapter for horizontal band preview strips. The constructor sizes items from the screen
 * width, as half-columns for fewer than three items and thirds otherwise. onBindViewHolder first
 * delegates to the subclass's three-argument bind, then sets edge padding and measures the item.
 * It grows the RecyclerView's height to the tallest item bound so far and attaches a click
 * listener. Clicks pass through ItemClickListener to handleItemClick. There an optional
 * OnItemClickFilter may consume the click, and otherwise the Intent from the subclass's
 * onItemClicked is started if it is not null.
 */
package com.mivevex.android.band.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class BandPreviewHorizontalAdapter<T>
  extends RecyclerView.Adapter<BandPreviewHorizontalAdapter.ItemHolder> {

  private final LayoutInflater mInflater;
  /**
   * Tallest item height measured so far; it only ever grows.
   */
  private int mMaxHeight = 0;

  private final List<T> mItems;

  /**
   * Held weakly so the adapter does not keep the context or the list alive; either may come back
   * null.
   */
  private final WeakReference<Context> mContext;
  private final WeakReference<RecyclerView> mRecyclerView;
  private final TellaTo mApp;
  private final int mGutterPadding;
  private final int mGapPadding;
  private final int mItemWidth;

  /**
   * Optional; when null, every click goes to onItemClicked.
   */
  private OnItemClickFilter<T> mFilter;

  public BandPreviewHorizontalAdapter(RecyclerView l, List<T> items) {
    // Uses the gutter and gap sizes from the band preview dimension resources.
    this(l, items, l.getContext().getResources().getDimensionPixelSize(R.dimen.band_preview_gutter), l.getContext().getResources().getDimensionPixelSize(R.dimen.band_preview_gap));
  }

  public BandPreviewHorizontalAdapter(RecyclerView l, List<T> items, int gutterPadding, int gapPadding) {
    mRecyclerView = new WeakReference<>(l);
    mContext = new WeakReference<>(l.getContext());
    mApp = (TellaTo) l.getContext().getApplicationContext();
    mItems = items;

    mGutterPadding = gutterPadding;
    mGapPadding = gapPadding;
    mInflater = LayoutInflater.from(l.getContext());

    // Compute item width based on # of items and screen dimensions
    WindowManager wm = (WindowManager) l.getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();

    display.getSize(size);

    int screenWidth = size.x;

    // With a screen 1080 wide, gutter 32 and gap 16, fewer than three items give (1080 - 64 - 16)
    // / 2 = 500, and three or more give (1080 - 64 - 32) / 3 = 328. Integer division drops any
    // remainder.
    if (mItems.size() < 3) {
      mItemWidth = (screenWidth - mGutterPadding * 2 - mGapPadding) / 2;
    } else {
      mItemWidth = (screenWidth - mGutterPadding * 2 - mGapPadding * 2) / 3;
    }
  }

  /**
   * Subclass hook that fills the holder; the full item list is passed so it can index by position.
   */
  public abstract void onBindViewHolder(ItemHolder holder, int position, List<T> items);

  @Override
  public int getItemCount() {
    return mItems.size();
  }

  public T getItem(int position) {
    return mItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  public int getItemWidth() {
    return mItemWidth;
  }

  public LayoutInflater getInflater() {
    return mInflater;
  }

  @Nullable
  public Context getContext() {
    // Null once the weakly held context has been collected.
    return mContext.get();
  }

  @Override
  public void onBindViewHolder(final ItemHolder holder, int position) {
    onBindViewHolder(holder, position, mItems);
    View v = holder.itemView;

    // Apply padding
    if (position == 0) {
      v.setPadding(mGutterPadding, v.getPaddingTop(), mGapPadding, v.getPaddingBottom());
    } else if (position == getItemCount() - 1) {
      v.setPadding(0, v.getPaddingTop(), mGutterPadding, v.getPaddingBottom());
    } else {
      v.setPadding(0, v.getPaddingTop(), mGapPadding, v.getPaddingBottom());
    }

    // Compute height.
    int idealSpec = View.MeasureSpec.makeMeasureSpec(getItemWidth(), View.MeasureSpec.UNSPECIFIED);

    v.measure(idealSpec, idealSpec);

    int measuredHeight = v.getMeasuredHeight();

    // The list's height is raised only when an item is taller than any seen before: heights 400,
    // 380, 420 set it to 400 and then 420.
    if (mMaxHeight < measuredHeight) {
      mMaxHeight = measuredHeight;

      RecyclerView list = mRecyclerView.get();

      if (list != null) {
        ViewGroup.LayoutParams p = list.getLayoutParams();
        p.height = measuredHeight;

        list.setLayoutParams(p);
      }
    }

    v.setTag(mItems.get(position));
    // A fresh listener on each bind, so a recycled view always reports the item now bound to it.
    v.setOnClickListener(new ItemClickListener<>(this, mItems.get(position)));
  }

  private void handleItemClick(Context context, T item) {
    // A filter returning true consumes the click and skips the subclass's intent.
    if (mFilter == null || !mFilter.onItemClicked(item)) {
      Intent intent = onItemClicked(item);

      if (intent != null) {
        context.startActivity(intent);
      }
    }
  }

  public abstract Intent onItemClicked(T item);

  public void setOnItemClickFilter(OnItemClickFilter<T> filter) {
    mFilter = filter;
  }

  public static class ItemClickListener<T> implements View.OnClickListener {
    /**
     * Weak references keep the listener from holding the adapter or item alive; if either has been
     * collected, the click is ignored.
     */
    private final WeakReference<BandPreviewHorizontalAdapter<T>> mAdapter;
    private final WeakReference<T> mItem;

    public ItemClickListener(BandPreviewHorizontalAdapter<T> adapter, T item) {
      mAdapter = new WeakReference<>(adapter);
      mItem = new WeakReference<>(item);
    }

    @Override
    public void onClick(View view) {
      T item = mItem.get();

      BandPreviewHorizontalAdapter<T> adapter = mAdapter.get();

      if (item != null && adapter != null) {
        adapter.handleItemClick(view.getContext(), item);
      }
    }
  }

  public static class ItemHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {
    public ItemHolder(View itemView) {
      super(itemView);
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
      // Monkey tests exercise an item by simulating a tap, which goes through the same click path.
      itemView.performClick();
    }
  }

  public interface OnItemClickFilter<T> {
    /**
     * Return true to handle the click yourself and suppress the default intent.
     */
    boolean onItemClicked(T item);
  }
}
