package com.mivevex.android.shared;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter over a fixed set of pages, made once by BCPagerHostFragment; each page gives its
 * own tab title and unread state.
 */
public class StaticFragmentPager extends FragmentPagerAdapter {

   private final BCPagerPageFragment[] mPages;

   public StaticFragmentPager(FragmentManager fm, BCPagerPageFragment[] pages) {
      super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
      mPages = pages;
   }

   @Override
   public Fragment getItem(int position) {
      return mPages[position];
   }

   @Override
   public int getCount() {
      return mPages.length;
   }

   @Override
   public CharSequence getPageTitle(int position) {
      return mPages[position].getPageTitle();
   }

   public boolean pageHasUnreadContent(int position) {
      return mPages[position].hasUnreadContent();
   }
}
