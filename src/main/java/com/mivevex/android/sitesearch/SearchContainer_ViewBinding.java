/*
 * Binds the six view fields of SearchContainer to views found by id in an inflated layout and
 * clears them again on unbind. The constructor looks each id up in the source view and casts it to
 * the field's type. ButterKnife's required lookups throw when a view is missing or has the wrong
 * type, so a bad layout fails during binding. unbind nulls every field and drops its target, so a
 * second call throws IllegalStateException.
 */
package com.mivevex.android.sitesearch;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TabHost;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.android.R;

public class SearchContainer_ViewBinding implements Unbinder {
  private SearchContainer target;

  public SearchContainer_ViewBinding(SearchContainer target, View source) {
    this.target = target;

    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.site_search_search_view, "field 'mSearchView'", SearchView.class);
    target.mSearchProgress = Utils.findRequiredViewAsType(source, R.id.site_search_progress, "field 'mSearchProgress'", ProgressBar.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.search_viewpager, "field 'mViewPager'", ViewPager.class);
    target.mTabContainer = Utils.findRequiredView(source, R.id.tab_container, "field 'mTabContainer'");
    target.mTabHost = Utils.findRequiredViewAsType(source, R.id.search_viewpager_tabhost, "field 'mTabHost'", TabHost.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    SearchContainer target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that a repeat unbind hits the check above.
    this.target = null;

    target.mSearchView = null;
    target.mSearchProgress = null;
    target.mViewPager = null;
    target.mTabContainer = null;
    target.mTabHost = null;
    target.mToolbar = null;
  }
}
