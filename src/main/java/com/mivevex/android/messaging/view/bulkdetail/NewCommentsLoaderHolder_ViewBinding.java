/*
 * Connects a NewCommentsLoaderHolder to its layout. One required view is both the label field and
 * the tap target, and its debounced click listener calls onLoadMore. unbind releases the field and
 * the listener once; a repeat call throws.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NewCommentsLoaderHolder_ViewBinding implements Unbinder
{
  private NewCommentsLoaderHolder target;

  private View containerView;

  public NewCommentsLoaderHolder_ViewBinding(final NewCommentsLoaderHolder target, View source)
  {
    this.target = target;

    View containerView = Utils.findRequiredView(source, R.id.load_more_comments, "field 'mLoadMoreComments' and method 'onLoadMore'");
    target.mLoadMoreComments = Utils.castView(containerView, R.id.load_more_comments, "field 'mLoadMoreComments'", TextView.class);
    this.containerView = containerView;
    // Debounced, so a tap that arrives right after another is dropped.
    containerView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onLoadMore();
      }
    });
  }

  @Override
  public void unbind()
  {
    NewCommentsLoaderHolder target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.mLoadMoreComments = null;

    // Detaching the listener drops the listener's reference to the holder.
    containerView.setOnClickListener(null);
    containerView = null;
  }
}
