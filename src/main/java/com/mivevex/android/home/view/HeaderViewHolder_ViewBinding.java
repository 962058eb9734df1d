/*
 * Wires HeaderViewHolder's image, title, type icon, date and debug-type views from its item view,
 * and unbind sets them back to null. No listeners are attached, so the only thing the binding
 * holds is the target reference.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class HeaderViewHolder_ViewBinding implements Unbinder {
  private HeaderViewHolder target;

  public HeaderViewHolder_ViewBinding(HeaderViewHolder target, View source) {
    this.target = target;

    target.mBioImage = Utils.findRequiredViewAsType(source, R.id.bio_image, "field 'mBioImage'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mTypeIcon = Utils.findRequiredViewAsType(source, R.id.type_icon, "field 'mTypeIcon'", ImageView.class);
    target.mStoryDate = Utils.findRequiredViewAsType(source, R.id.story_date, "field 'mStoryDate'", TextView.class);
    // The debug story type view is also required, so a layout without debug_story_type makes
    // construction throw.
    target.mDebugType = Utils.findRequiredViewAsType(source, R.id.debug_story_type, "field 'mDebugType'", TextView.class);
  }

  @Override
  public void unbind() {
    HeaderViewHolder target = this.target;
    // Calling unbind twice throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBioImage = null;
    target.mTitle = null;
    target.mTypeIcon = null;
    target.mStoryDate = null;
    target.mDebugType = null;
  }
}
