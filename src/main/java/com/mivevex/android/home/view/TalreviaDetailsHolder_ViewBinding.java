/*
 * Connects a TalreviaDetailsHolder to its views. The constructor looks up six children of the
 * source view by id and stores them in the holder's fields, and unbind sets those fields back to
 * null so the holder stops referencing the views.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.widget.TalreviaActionContainer;

public class TalreviaDetailsHolder_ViewBinding implements Unbinder {
  private TalreviaDetailsHolder target;

  public TalreviaDetailsHolder_ViewBinding(TalreviaDetailsHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if the view is missing or
    // has the wrong type.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtist'", TextView.class);
    target.mCollectionControls = Utils.findRequiredViewAsType(source, R.id.collection_controls, "field 'mCollectionControls'", TalreviaActionContainer.class);
    target.mSubscriptionControls = Utils.findRequiredView(source, R.id.subscription_controls, "field 'mSubscriptionControls'");
    target.mListenNowButton = Utils.findRequiredView(source, R.id.listen_now_button, "field 'mListenNowButton'");
    target.mBackground = Utils.findRequiredView(source, R.id.background, "field 'mBackground'");
  }

  @Override
  public void unbind() {
    TalreviaDetailsHolder target = this.target;
    // A second unbind call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mArtist = null;
    target.mCollectionControls = null;
    target.mSubscriptionControls = null;
    target.mListenNowButton = null;
    target.mBackground = null;
  }
}
