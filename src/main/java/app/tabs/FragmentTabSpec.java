package app.tabs;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * One tab of a BaseTabPagerAdapter: its title, the fragment class of its page and the arguments
 * the page is created with.
 */
public class FragmentTabSpec {
	public final String title;
	public final Class<? extends Fragment> fragmentClass;
	public final Bundle args;

	public FragmentTabSpec(String title, Class<? extends Fragment> fragmentClass, Bundle args) {
		this.title = title;
		this.fragmentClass = fragmentClass;
		this.args = args;
	}
}
