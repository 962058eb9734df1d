/*
 * Attaches a CommentsFooterHolder to its layout. The constructor fills the label, icon, container
 * and shadow fields by id. It sends container clicks to onContainerClick and touches on
 * write_a_comment to onWriteACommentTouch. unbind clears those fields and both listeners.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;

public class CommentsFooterHolder_ViewBinding implements Unbinder {
  private CommentsFooterHolder target;

  private View containerView;

  private View writeACommentView;

  public CommentsFooterHolder_ViewBinding(final CommentsFooterHolder target, View source) {
    this.target = target;

    View view;
    target.mCommentCountLabel = Utils.findRequiredViewAsType(source, R.id.comment_count_label, "field 'mCommentCountLabel'", TextView.class);
    target.mCommentIcon = Utils.findRequiredViewAsType(source, R.id.comment_icon, "field 'mCommentIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.comment_footer_container, "field 'mContainer' and method 'onContainerClick'");
    target.mContainer = view;
    containerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onContainerClick(v);
      }
    });
    target.mShadowContainer = Utils.findRequiredView(source, R.id.shadow_container, "field 'mShadowContainer'");
    // write_a_comment has no field in the holder; its view is kept here only so that unbind can
    // remove the touch listener.
    view = Utils.findRequiredView(source, R.id.write_a_comment, "method 'onWriteACommentTouch'");
    writeACommentView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The holder's return value decides whether the touch is consumed; false lets the view
        // handle the event normally.
        return target.onWriteACommentTouch(v, event);
      }
    });
  }

  @Override
  public void unbind() {
    CommentsFooterHolder target = this.target;
    // Throws on a second call, because target is cleared on the first.
    if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
    this.target = null;

    target.mCommentCountLabel = null;
    target.mCommentIcon = null;
    target.mContainer = null;
    target.mShadowContainer = null;

    containerView.setOnClickListener(null);
    containerView = null;
    writeACommentView.setOnTouchListener(null);
    writeACommentView = null;
  }
}
