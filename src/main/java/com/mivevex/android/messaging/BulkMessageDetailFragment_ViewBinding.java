package com.mivevex.android.messaging;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import bc.a_2;
import bc.b_2;

import com.mivevex.android.R;
import com.mivevex.android.messaging.widget.MessageCommenter;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Binds the fragment's views and routes taps on the toolbar innards to onToolbarInnardsClicked.
 * unbind clears all of it, and a second unbind throws.
 */
public class BulkMessageDetailFragment_ViewBinding implements Unbinder {
  private BulkMessageDetailFragment target;

  /**
   * Kept so that unbind can remove the click listener, which captures the fragment.
   */
  private View innardsView;

  public BulkMessageDetailFragment_ViewBinding(final BulkMessageDetailFragment target, View source) {
    this.target = target;

    target.mAppBar = b_2.b(source, R.id.appbar, "field 'mAppBar'", AppBarLayout.class);
    target.mToolbar = b_2.b(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mBandImage = b_2.b(source, R.id.band_image, "field 'mBandImage'", ImageView.class);
    target.mBandName = b_2.b(source, R.id.band_name, "field 'mBandName'", TextView.class);
    target.mSwipeRefreshLayout = b_2.b(source, R.id.swipe_to_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = b_2.b(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mCommenter = b_2.b(source, R.id.commenter, "field 'mCommenter'", MessageCommenter.class);
    target.mProgressOverlay = b_2.b(source, R.id.progress, "field 'mProgressOverlay'", DelayedProgressOverlay.class);
    innardsView = b_2.a(source, R.id.toolbar_innards, "method 'onToolbarInnardsClicked'");
    innardsView.setOnClickListener(new a_2() {
      @Override
      public void a(View view) {
        target.onToolbarInnardsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    BulkMessageDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that any later unbind fails the check above.
    this.target = null;

    target.mAppBar = null;
    target.mToolbar = null;
    target.mBandImage = null;
    target.mBandName = null;
    target.mSwipeRefreshLayout = null;
    target.mRecyclerView = null;
    target.mCommenter = null;
    target.mProgressOverlay = null;

    // Removing the listener drops the listener's reference to the fragment.
    innardsView.setOnClickListener(null);
    innardsView = null;
  }
}
