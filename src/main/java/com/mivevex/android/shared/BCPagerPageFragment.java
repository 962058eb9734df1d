/*
 * Base for pages shown inside BCPagerHostFragment: pages leave the action bar to their parent,
 * report no unread content by default, and reach their host through the parent fragment to refresh
 * tab titles.
 */
package com.mivevex.android.shared;

import android.view.View;

import activity.BaseFragment;
import com.mivevex.shared.util.BCLog;

/**
 * Abstract base class for fragments that are pages within a pager hosted by BCPagerHostFragment.
 */
public abstract class BCPagerPageFragment extends BaseFragment {

   abstract protected void scrollToTop(boolean animated);
   abstract public String getPageTitle();

   @Override
   public ActionBarMode2 getActionBarMode() {
      return ActionBarMode2.DEFER_TO_PARENT;
   }

   @Override
   public boolean shouldRemoveOnDestroy() {
      return false;
   }

   public boolean hasUnreadContent() {
      return false;
   }

   protected void notifyPageTitleChanged() {
      BCPagerHostFragment hostFragment = (BCPagerHostFragment)getParentFragment();
      // A missing parent only logs a warning; a parent of any other type would fail the cast
      // above.
      if (hostFragment == null) {
         LOG.warn(this, "notifyPageTitleChanged() called without being attached to the pager host parent fragment.");
      } else {
         hostFragment.notifyPageTitlesChanged();
      }
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);

      if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
         LOG.verbose(this, "user visible hint changed:", isVisibleToUser);
      }
   }

   @Override
   public void resetViewToInitialState(boolean animated) {
      View view = getView();
      // Scrolling is skipped when the page has no view yet or its view was destroyed.
      if (view != null) {
         scrollToTop(animated);
      }
   }
}
