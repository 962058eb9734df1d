/*
 * Binds LegalActivity's licenses recycler, toolbar and title from the given source view, checking
 * the type of each, and unbind clears them a single time.
 */
package com.mivevex.android.settings;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class LegalActivity_ViewBinding implements Unbinder {
  private LegalActivity target;

  public LegalActivity_ViewBinding(LegalActivity target, View source) {
    this.target = target;

    // The recycler field comes from the licenses id. Construction throws if the layout lacks that
    // id or holds something other than a RecyclerView there.
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.licenses, "field 'mRecycler'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    LegalActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecycler = null;
    target.mToolbar = null;
    target.mTitle = null;
  }
}
