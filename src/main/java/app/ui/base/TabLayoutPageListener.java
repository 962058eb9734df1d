/*
 * Moves a ViewPager to the position of the selected tab. Both views are held weakly, so the
 * listener does not keep them alive, and a selection after either has been collected does nothing.
 * Setting the ignore_events tag to true on the tab layout suppresses page changes. Reselect and
 * unselect events are ignored.
 */
package app.ui.base;

import androidx.viewpager.widget.ViewPager;

import com.mivevex.android.R;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

/**
 * Tab listener that switches the {@link ViewPager} page, holding both views through weak references
 */
public class TabLayoutPageListener implements TabLayout.OnTabSelectedListener
{
    public final WeakReference<TabLayout> layoutRef;
    public final WeakReference<ViewPager> pagerRef;

    public TabLayoutPageListener(TabLayout viewPagerTabs, ViewPager viewPager)
    {
        layoutRef = new WeakReference<TabLayout>(viewPagerTabs);
        pagerRef = new WeakReference<ViewPager>(viewPager);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        TabLayout tabLayout = layoutRef.get();
        ViewPager viewPager = pagerRef.get();

        if(tabLayout != null && viewPager != null)
        {
            // An absent tag reads as null and counts as not ignoring events.
            Boolean ignoreEvents = (Boolean)tabLayout.getTag(R.id.ignore_events);

            if(ignoreEvents == null || !ignoreEvents)
            {
                viewPager.setCurrentItem(tab.getPosition());
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {

    }
}
