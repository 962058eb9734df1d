/*
 * Attaches DirectMessageDetailFragment's view fields and its toolbar_innards click handler to the
 * views of a given layout through ButterKnife helpers, and unbind reverses all of it.
 */
package com.mivevex.android.messaging;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.messaging.widget.MessageCommenter;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.google.android.material.appbar.AppBarLayout;

public class DirectMessageDetailFragment_ViewBinding implements Unbinder {
  private DirectMessageDetailFragment target;

  /**
   * Kept so that unbind can remove the click listener.
   */
  private View toolbarInnardsView;

  public DirectMessageDetailFragment_ViewBinding(final DirectMessageDetailFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, and the error names
    // the field.
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBar'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mBandImage = Utils.findRequiredViewAsType(source, R.id.band_image, "field 'mBandImage'", ImageView.class);
    target.mBandName = Utils.findRequiredViewAsType(source, R.id.band_name, "field 'mBandName'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mCommenter = Utils.findRequiredViewAsType(source, R.id.commenter, "field 'mCommenter'", MessageCommenter.class);
    target.mProgressOverlay = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressOverlay'", DelayedProgressOverlay.class);

    View view;
    View.OnClickListener onClickListener;

    view = Utils.findRequiredView(source, R.id.toolbar_innards, "method 'onToolbarInnardsClicked'");
    toolbarInnardsView = view;

    // ButterKnife's debouncing listener suppresses rapid repeat clicks, so a double tap opens the
    // band once.
    onClickListener = new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onToolbarInnardsClicked();
      }
    };

    view.setOnClickListener(onClickListener);
  }

  @Override
  public void unbind() {
    DirectMessageDetailFragment target = this.target;

    // A second unbind throws, because the first clears target; the fragment calls unbind once per
    // view, in onDestroyView.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    this.target = null;

    // Nulling these fields lets the destroyed view be collected while the fragment lives on, which
    // is why the fragment's asynchronous callbacks check them for null.
    target.mAppBar = null;
    target.mToolbar = null;
    target.mBandImage = null;
    target.mBandName = null;
    target.mRecyclerView = null;
    target.mCommenter = null;
    target.mProgressOverlay = null;

    this.toolbarInnardsView.setOnClickListener(null);
    this.toolbarInnardsView = null;
  }
}
