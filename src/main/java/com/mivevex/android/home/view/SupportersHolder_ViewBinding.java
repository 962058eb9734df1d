/*
 * Looks up the collectors RecyclerView for a SupportersHolder and stores it in mRecycler; the
 * holder's constructor configures that list afterwards. unbind clears the field, and it throws if
 * called a second time.
 */
package com.mivevex.android.home.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.mivevex.android.R;
import butterknife.internal.Utils;

public class SupportersHolder_ViewBinding implements Unbinder {
  private SupportersHolder target;

  public SupportersHolder_ViewBinding(SupportersHolder target, View source) {
    this.target = target;

    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.unjustified_collectors_list, "field 'mRecycler'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SupportersHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecycler = null;
  }
}
