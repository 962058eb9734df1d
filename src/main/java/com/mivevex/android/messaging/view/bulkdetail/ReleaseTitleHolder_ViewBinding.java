/*
 * Assigns ReleaseTitleHolder's title and by text views from the source view, and clears both in
 * unbind. A second unbind throws because target is set to null first.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class ReleaseTitleHolder_ViewBinding implements Unbinder {
  private ReleaseTitleHolder target;

  public ReleaseTitleHolder_ViewBinding(ReleaseTitleHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    // Throws an exception naming mBy if the by id is missing or is not a TextView.
    target.mBy = Utils.findRequiredViewAsType(source, R.id.by, "field 'mBy'", TextView.class);
  }

  @Override
  public void unbind() {
    ReleaseTitleHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mBy = null;
  }
}
