/*
 * Looks up four views in the holder's item view and assigns them to the holder's fields. If an id
 * is missing or has the wrong type, it throws an exception that names the field. unbind sets the
 * same fields to null, and it can do so only once.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.widget.TalreviaActionContainer;

/**
 * Fills FeaturedTalreviaDetailsHolder's title, artist, collection controls and background. It sets
 * no click listeners, so unbind only clears fields.
 */
public class FeaturedTalreviaDetailsHolder_ViewBinding implements Unbinder {
  private FeaturedTalreviaDetailsHolder target;

  public FeaturedTalreviaDetailsHolder_ViewBinding(FeaturedTalreviaDetailsHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtist'", TextView.class);
    target.mCollectionControls = Utils.findRequiredViewAsType(source, R.id.collection_controls, "field 'mCollectionControls'", TalreviaActionContainer.class);
    // The background is stored as a plain View, so its type is not checked.
    target.mBackground = Utils.findRequiredView(source, R.id.background, "field 'mBackground'");
  }

  @Override
  public void unbind() {
    FeaturedTalreviaDetailsHolder target = this.target;
    // target is cleared before the fields, so a repeat call fails here and does not touch the
    // holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mArtist = null;
    target.mCollectionControls = null;
    target.mBackground = null;
  }
}
