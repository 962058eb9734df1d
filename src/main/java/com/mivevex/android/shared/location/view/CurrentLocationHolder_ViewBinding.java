/*
 * Fills the holder's four view fields from the given root view, and clears them again on unbind.
 * Each lookup throws if the id is absent or the view is not of the requested type.
 */
package com.mivevex.android.shared.location.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;
import sharedres.R2;

public class CurrentLocationHolder_ViewBinding implements Unbinder {
  private CurrentLocationHolder target;

  public CurrentLocationHolder_ViewBinding(CurrentLocationHolder target, View source) {
    this.target = target;

    // The quoted field name is used only in the error raised when the view is missing or has the
    // wrong type.
    target.mLabel = Utils.findRequiredViewAsType(source, R2.id.label, "field 'mLabel'", TextView.class);
    target.mValue = Utils.findRequiredViewAsType(source, R2.id.value, "field 'mValue'", TextView.class);
    target.mCheckmark = Utils.findRequiredViewAsType(source, R2.id.checkmark, "field 'mCheckmark'", ImageView.class);
    target.mSpinny = Utils.findRequiredViewAsType(source, R2.id.spinny, "field 'mSpinny'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    CurrentLocationHolder target = this.target;
    // A second unbind throws. The target reference is nulled before the fields are cleared, so
    // repeat calls are detected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLabel = null;
    target.mValue = null;
    target.mCheckmark = null;
    target.mSpinny = null;
  }
}
