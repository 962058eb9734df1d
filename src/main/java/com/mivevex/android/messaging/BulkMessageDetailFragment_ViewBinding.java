/*
 * Connects the fragment's annotated view fields and its toolbar click handler to an inflated
 * layout, and undoes both. The constructor runs when the fragment calls ButterKnife.bind in
 * onCreateView. unbind runs from onDestroyView; it sets the eight bound fields to null and removes
 * the click listener.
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
import com.mivevex.android.messaging.widget.MessageCommenter;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.google.android.material.appbar.AppBarLayout;

public class BulkMessageDetailFragment_ViewBinding implements Unbinder {
  private BulkMessageDetailFragment target;

  /**
   * Kept so unbind can remove the listener from the same view it was set on.
   */
  private View innardsView;

  public BulkMessageDetailFragment_ViewBinding(final BulkMessageDetailFragment target, View source) {
    this.target = target;

    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBar'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mBandImage = Utils.findRequiredViewAsType(source, R.id.band_image, "field 'mBandImage'", ImageView.class);
    target.mBandName = Utils.findRequiredViewAsType(source, R.id.band_name, "field 'mBandName'", TextView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_to_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mCommenter = Utils.findRequiredViewAsType(source, R.id.commenter, "field 'mCommenter'", MessageCommenter.class);
    target.mProgressOverlay = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressOverlay'", DelayedProgressOverlay.class);
    // The description names the handler method, so a missing toolbar_innards view is reported in
    // terms of onToolbarInnardsClicked.
    innardsView = Utils.findRequiredView(source, R.id.toolbar_innards, "method 'onToolbarInnardsClicked'");
    // DebouncingOnClickListener ignores clicks that come in quick succession, so rapid taps call
    // onToolbarInnardsClicked once.
    innardsView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onToolbarInnardsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    BulkMessageDetailFragment target = this.target;
    // A second unbind call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppBar = null;
    target.mToolbar = null;
    target.mBandImage = null;
    target.mBandName = null;
    target.mSwipeRefreshLayout = null;
    target.mRecyclerView = null;
    target.mCommenter = null;
    target.mProgressOverlay = null;

    innardsView.setOnClickListener(null);
    innardsView = null;
  }
}
