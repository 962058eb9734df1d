/*
 * Fills BubbleHeaderViewHolder's six view fields from its item view in one pass. Each lookup
 * throws if its id is missing or has the wrong type. unbind clears target and then sets all six
 * fields to null, so a second call throws.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class BubbleHeaderViewHolder_ViewBinding implements Unbinder {
  private BubbleHeaderViewHolder target;

  public BubbleHeaderViewHolder_ViewBinding(BubbleHeaderViewHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mTypeIcon = Utils.findRequiredViewAsType(source, R.id.type_icon, "field 'mTypeIcon'", ImageView.class);
    target.mStoryDate = Utils.findRequiredViewAsType(source, R.id.story_date, "field 'mStoryDate'", TextView.class);
    target.mThanksTitle = Utils.findRequiredViewAsType(source, R.id.thanks_title, "field 'mThanksTitle'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ImageView.class);
    // The header container is taken as a plain View with no type check, unlike the text and image
    // fields above it.
    target.mContainer = Utils.findRequiredView(source, R.id.header_container, "field 'mContainer'");
  }

  @Override
  public void unbind() {
    BubbleHeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is dropped first, so the binding no longer refers to the holder.
    this.target = null;

    target.mTitle = null;
    target.mTypeIcon = null;
    target.mStoryDate = null;
    target.mThanksTitle = null;
    target.mImage = null;
    target.mContainer = null;
  }
}
