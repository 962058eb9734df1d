/*
 * Binds the TextView with id version_details in a given view to DebugPreference's versionView
 * field, and unbind clears that field again. The first unbind nulls target, so a second unbind
 * throws IllegalStateException.
 */
package com.mivevex.android.settings.preference;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class DebugPreference_ViewBinding implements Unbinder {
  private DebugPreference target;

  public DebugPreference_ViewBinding(DebugPreference target, View source) {
    this.target = target;

    target.versionView = Utils.findRequiredViewAsType(source, R.id.version_details, "field 'versionView'", TextView.class);
  }

  @Override
  public void unbind() {
    DebugPreference target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.versionView = null;
  }
}
