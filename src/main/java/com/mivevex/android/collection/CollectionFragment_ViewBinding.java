/*
 * Binds CollectionFragment's grid, tab app bar and sort tabs to views in a source view, and
 * releases them once. The constructor requires all three ids to be present with the stated types.
 * unbind nulls the fields and throws if called a second time.
 */
package com.mivevex.android.collection;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class CollectionFragment_ViewBinding implements Unbinder {
  private CollectionFragment target;

  public CollectionFragment_ViewBinding(CollectionFragment target, View source) {
    this.target = target;

    target.gridView = Utils.findRequiredViewAsType(source, R.id.collection_items, "field 'gridView'", RecyclerView.class);
    target.collectionTabsContainer = Utils.findRequiredViewAsType(source, R.id.collection_tabs_appbar, "field 'collectionTabsContainer'", AppBarLayout.class);
    target.sortTabs = Utils.findRequiredViewAsType(source, R.id.collection_sort_tabs, "field 'sortTabs'", TabLayout.class);
  }

  @Override
  public void unbind() {
    CollectionFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target here is what makes the guard above trip on a repeated unbind.
    this.target = null;

    target.gridView = null;
    target.collectionTabsContainer = null;
    target.sortTabs = null;
  }
}
