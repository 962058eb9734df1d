/*
 * Wraps a ViewPager2, its scroll event adapter and a RecyclerView, and tells whether pages can be
 * scrolled.
 */
package ui.layout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.viewpager2.widget.ScrollEventAdapter;

public final class ViewPagerScrollHelper {
    public final ViewPager2 viewPager;
    public final ScrollEventAdapter scrollHelper;
    public final RecyclerView recyclerView;

    public ViewPagerScrollHelper(ViewPager2 viewPager, ScrollEventAdapter scrollHelper, RecyclerView recyclerView) {
        this.viewPager = viewPager;
        this.scrollHelper = scrollHelper;
        this.recyclerView = recyclerView;
    }

    /**
     * The result comes only from the adapter's fake-drag flag, so it is true just while a fake
     * drag is in progress.
     */
    public boolean canScrollPages() {
        return scrollHelper.isFakeDragging();
    }
}
