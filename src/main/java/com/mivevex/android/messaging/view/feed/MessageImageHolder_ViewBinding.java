/*
 * Binds a MessageImageHolder to its layout. The required image view is cast to
 * AspectRatioImageView and its clicks go to onImageClicked, and the message container is stored in
 * mContainer. unbind clears both fields and the click listener.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.widget.AspectRatioImageView;

public class MessageImageHolder_ViewBinding implements Unbinder {
  private MessageImageHolder target;

  private View imageView;

  public MessageImageHolder_ViewBinding(final MessageImageHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.image, "field 'mImageView' and method 'onImageClicked'");
    // castView fails if the view with this id is not an AspectRatioImageView.
    target.mImageView = Utils.castView(view, R.id.image, "field 'mImageView'", AspectRatioImageView.class);
    imageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onImageClicked(v);
      }
    });
    target.mContainer = Utils.findRequiredView(source, R.id.subscriptionMessageStory_message_container, "field 'mContainer'");
  }

  @Override
  public void unbind() {
    MessageImageHolder target = this.target;
    // Unbinding twice throws, because target is null after the first call.
    if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
    this.target = null;

    target.mImageView = null;
    target.mContainer = null;

    imageView.setOnClickListener(null);
    imageView = null;
  }
}
