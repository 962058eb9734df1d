/*
 * Assigns MessageVideoHolder's image, play button and message container from its item view, and
 * clears them in unbind. Unlike the bulk-detail video binding, it attaches no click listeners.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.widget.AspectRatioImageView;

public class MessageVideoHolder_ViewBinding implements Unbinder {
  private MessageVideoHolder target;

  public MessageVideoHolder_ViewBinding(MessageVideoHolder target, View source) {
    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", AspectRatioImageView.class);
    target.mPlayButton = Utils.findRequiredViewAsType(source, R.id.play_button, "field 'mPlayButton'", ImageView.class);
    // The container is found by the subscriptionMessageStory_message_container id and kept as a
    // plain View, without a type check.
    target.mContainer = Utils.findRequiredView(source, R.id.subscriptionMessageStory_message_container, "field 'mContainer'");
  }

  @Override
  public void unbind() {
    MessageVideoHolder target = this.target;
    // A repeat unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mPlayButton = null;
    target.mContainer = null;
  }
}
