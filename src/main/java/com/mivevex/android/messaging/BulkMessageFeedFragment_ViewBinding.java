/*
 * Wires the fragment's six view fields by id and fails fast when a view is missing or has the
 * wrong type. It sends debounced clicks on the toolbar innards view to onToolbarInnardsClick;
 * unbind nulls those fields and detaches that listener.
 */
package com.mivevex.android.messaging;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.widget.DelayedProgressOverlay;

public class BulkMessageFeedFragment_ViewBinding implements Unbinder {
  private BulkMessageFeedFragment target;

  /**
   * The toolbar innards view has no field on the fragment; it is kept here only so unbind can
   * remove its click listener.
   */
  private View toolbarInnardsView;

  public BulkMessageFeedFragment_ViewBinding(final BulkMessageFeedFragment target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mBandImage = Utils.findRequiredViewAsType(source, R.id.band_image, "field 'mBandImage'", ImageView.class);
    target.mBandName = Utils.findRequiredViewAsType(source, R.id.band_name, "field 'mBandName'", TextView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_to_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mProgressOverlay = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressOverlay'", DelayedProgressOverlay.class);
    // Only the click method needs this view, so it is looked up without a type cast.
    view = Utils.findRequiredView(source, R.id.toolbar_innards, "method 'onToolbarInnardsClick'");
    toolbarInnardsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onToolbarInnardsClick();
      }
    });
  }

  @Override
  public void unbind() {
    BulkMessageFeedFragment target = this.target;
    // Unbinding twice throws, since target is cleared on the first call; the fragment's
    // onDestroyView unbinds once per view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so the bindings count as cleared before any field is
    // nulled.
    this.target = null;

    target.mToolbar = null;
    target.mRecyclerView = null;
    target.mBandImage = null;
    target.mBandName = null;
    target.mSwipeRefreshLayout = null;
    target.mProgressOverlay = null;

    toolbarInnardsView.setOnClickListener(null);
    toolbarInnardsView = null;
  }
}
