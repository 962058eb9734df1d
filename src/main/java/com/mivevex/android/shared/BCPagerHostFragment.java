/*
 * Hosts a tabbed pager whose pages are BCPagerPageFragment instances supplied by subclasses
 * through the abstract ID and page getters. onCreateView inflates the layout, binds the pager and
 * tab strip to one adapter, and dresses the tabs with optional custom views. Page changes
 * requested before the view exists or while not resumed are stored and applied in onResume.
 */
package com.mivevex.android.shared;

import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import activity.BaseFragment;
import com.mivevex.android.nowplaying.widget.NowPlayingViewPager;

/**
 * Abstract base class for fragments that host a multi-page view via a ViewPager.
 */
public abstract class BCPagerHostFragment extends BaseFragment {

   private NowPlayingViewPager mPager;
   private TabLayout mTabLayout;
   private StaticFragmentPager mAdapter;

   private int mInitiallySelectedPage = -1; // -1 == use base pager's default behavior

   protected abstract int getViewPagerID();
   protected abstract int getFragmentID();
   protected abstract int getTabLayoutID();
   protected abstract BCPagerPageFragment[] getPageFragments();
   protected int getCustomTabViewID() {
      return -1;
   }

   /**
    * Interface to use with custom tab views for the pager. The only function to implement is setShowAlertDot,
    * which will show a small alert dot over the tab view, like the equivalent of a badge on iOS.
    */
   public interface CustomTabView {
      void setShowAlertDot(boolean showAlertDot);
   }

   @Override
   public ActionBarMode2 getActionBarMode() {
      return ActionBarMode2.HIDE;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(getFragmentID(), container, false);

      // The adapter is built only once, so its pages outlive a recreated view; later onCreateView
      // calls attach the same adapter to the new pager.
      if (mAdapter == null) {
         mAdapter = new StaticFragmentPager(getChildFragmentManager(), getPageFragments());
      }

      mPager = (NowPlayingViewPager)v.findViewById(getViewPagerID());
      mPager.setAdapter(mAdapter);

      mTabLayout = (TabLayout)v.findViewById(getTabLayoutID());
      mTabLayout.setupWithViewPager(mPager);

      installCustomTabView();

      return v;
   }

   private void installCustomTabView() {
      int customTabViewID = getCustomTabViewID();
      // A custom tab ID of -1 keeps the default tabs; otherwise each tab gets that layout, whose
      // root must implement CustomTabView or the cast fails, and its alert dot mirrors the
      // adapter's unread state for that index.
      if (customTabViewID != -1) {
         int tabCount = mTabLayout.getTabCount();
         for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            assert tab != null;
            tab.setCustomView(customTabViewID);

            CustomTabView customTabView = (CustomTabView)tab.getCustomView();
            assert customTabView != null;
            customTabView.setShowAlertDot(mAdapter.pageHasUnreadContent(i));
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();

      // Applies a page stored by setCurrentPage without animation, then sets the field back to -1
      // so it is applied only once.
      if (mInitiallySelectedPage >= 0) {
         mPager.setCurrentItem(mInitiallySelectedPage, false);
         mInitiallySelectedPage = -1;
      }
   }

   @Override
   public void resetViewToInitialState(boolean animated) {
      if (mPager != null) {
         int currentItem = mPager.getCurrentItem();
         // On the first page the reset goes to that page's own fragment; on any other page it
         // jumps back to page 0, which setCurrentPage resets first.
         if (currentItem == 0) {
            ((BaseFragment)mAdapter.getItem(0)).resetViewToInitialState(animated);
         } else {
            setCurrentPage(0, true);
         }
      }
   }

   public void setPagingEnabled(Boolean enabled) {
      mPager.scrollEnabled = enabled;
      mTabLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
   }

   public void setCurrentPage(int page, boolean animated) {
      if (mPager != null && isResumed()) {
         BCPagerPageFragment fragment = (BCPagerPageFragment)mAdapter.getItem(page);
         fragment.resetViewToInitialState(false);
         mPager.setCurrentItem(page, animated);
      } else {
         mInitiallySelectedPage = page;
      }
   }

   void notifyPageTitlesChanged() {
      if (mAdapter != null) {
         mAdapter.notifyDataSetChanged();
         // Custom tab views are applied again because the data-set change makes the tab layout
         // rebuild its tabs from the adapter.
         installCustomTabView();
      }
   }
}
