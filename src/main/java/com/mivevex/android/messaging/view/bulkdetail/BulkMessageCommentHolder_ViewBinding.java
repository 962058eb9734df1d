/*
 * Connects a BulkMessageCommentHolder to its row layout. The constructor looks up the three
 * required views by id, stores them in the holder's fields, and attaches tap and long-press
 * listeners to the container that forward to the holder's handlers. unbind reverses this once,
 * clearing the fields and the listeners; a second call throws.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.widget.RoundedCornerImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BulkMessageCommentHolder_ViewBinding implements Unbinder
{
  private BulkMessageCommentHolder target;

  /**
   * Kept so unbind can detach the container's listeners after the holder reference is gone.
   */
  private View containerView;

  public BulkMessageCommentHolder_ViewBinding(final BulkMessageCommentHolder target, View source)
  {
    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", RoundedCornerImageView.class);
    target.mCommentText = Utils.findRequiredViewAsType(source, R.id.comment_text, "field 'mCommentText'", TextView.class);
    target.mNewActivity = Utils.findRequiredView(source, R.id.new_activity_indicator, "field 'mNewActivity'");

    // Required lookup: if the view is missing, it fails with a message built from this string,
    // which names the methods that need the view.
    View commentActionsView = Utils.findRequiredView(source, R.id.container, "method 'onContainerClick' and method 'onContainerLongClick'");
    containerView = commentActionsView;
    // The debounced listener drops a tap that arrives right after another, so a rapid double tap
    // navigates once.
    commentActionsView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onContainerClick(v);
      }
    });
    commentActionsView.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        // The holder's return value decides whether the long press is consumed.
        return target.onContainerLongClick(v);
      }
    });
  }

  @Override
  public void unbind()
  {
    BulkMessageCommentHolder target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.mImage = null;
    target.mCommentText = null;
    target.mNewActivity = null;

    containerView.setOnClickListener(null);
    containerView.setOnLongClickListener(null);
    containerView = null;
  }
}
