package app.tabs;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * Pager adapter whose pages come from the tab specs a subclass returns. The specs are read when
 * the pager first asks for them (after the subclass constructor has run) and again on refresh();
 * the tab layout takes its titles from getPageTitle.
 */
public abstract class BaseTabPagerAdapter extends FragmentStatePagerAdapter {

	public final Context context;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private List<FragmentTabSpec> tabSpecs;
	private Object currentItem;

	public BaseTabPagerAdapter(Context context, FragmentManager fm, TabLayout tabLayout, ViewPager viewPager) {
		super(fm);
		this.context = context;
		this.tabLayout = tabLayout;
		this.viewPager = viewPager;
	}

	public abstract List<FragmentTabSpec> getTabSpecs();

	/**
	 * Hands the adapter to new views, e.g. after the host fragment made its view again.
	 */
	public void attach(TabLayout tabLayout, ViewPager viewPager) {
		this.tabLayout = tabLayout;
		this.viewPager = viewPager;
	}

	/**
	 * Reads the tab specs again and updates the pages.
	 */
	public void refresh() {
		tabSpecs = getTabSpecs();
		notifyDataSetChanged();
	}

	/**
	 * The current page is no longer seen while the host is paused.
	 */
	public void pause() {
		if (currentItem instanceof Fragment) {
			((Fragment) currentItem).setMenuVisibility(false);
		}
	}

	public void resume() {
		if (currentItem instanceof Fragment) {
			((Fragment) currentItem).setMenuVisibility(true);
		}
	}

	public TabLayout getTabLayout() {
		return tabLayout;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * The page object last made primary, or null before the pager has shown one.
	 */
	public Object getCurrentItem() {
		return currentItem;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		currentItem = object;
		super.setPrimaryItem(container, position, object);
	}

	private List<FragmentTabSpec> specs() {
		if (tabSpecs == null) {
			tabSpecs = getTabSpecs();
		}
		return tabSpecs;
	}

	@Override
	public Fragment getItem(int position) {
		FragmentTabSpec spec = specs().get(position);
		return Fragment.instantiate(context, spec.fragmentClass.getName(), spec.args);
	}

	@Override
	public int getCount() {
		return specs().size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return specs().get(position).title;
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages are rebuilt after refresh(), since the specs may have changed.
		return POSITION_NONE;
	}
}
