/*
 * Connects a DirectMessageCommentHolder to its layout. The constructor finds the required
 * message_text view, stores it in mMessageText and routes its long presses to
 * onContainerLongClick, and unbind undoes all of this.
 */
package com.mivevex.android.messaging.view.direct;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.android.R;

public class DirectMessageCommentHolder_ViewBinding implements Unbinder {
  private DirectMessageCommentHolder target;

  private View messageTextView;

  public DirectMessageCommentHolder_ViewBinding(final DirectMessageCommentHolder target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the layout has no message_text view; the description string names
    // the field and the method for that error.
    view = Utils.findRequiredView(source, R.id.message_text, "field 'mMessageText' and method 'onContainerLongClick'");
    target.mMessageText = Utils.castView(view, R.id.message_text, "field 'mMessageText'", TextView.class);
    messageTextView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onContainerLongClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    DirectMessageCommentHolder target = this.target;
    // unbind can run only once, because target is null after the first call.
    if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
    this.target = null;

    target.mMessageText = null;

    messageTextView.setOnLongClickListener(null);
    messageTextView = null;
  }
}
