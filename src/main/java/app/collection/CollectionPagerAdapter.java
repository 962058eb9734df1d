/*
 * Backs a ViewPager2 with one fragment per class in the list, created by reflection, each given
 * the Bundle from the ArgsProvider. The page count is the list size, and the constructor rejects
 * an empty list.
 */
package app.collection;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.mivevex.shared.util.BCLog;

import java.util.List;

public class CollectionPagerAdapter extends FragmentStateAdapter {
    public final List<Class<?>> fragmentClasses;
    public final ArgsProvider argsProvider;

    public CollectionPagerAdapter(Fragment fragment, Lifecycle lifecycle, ArgsProvider args, List<Class<?>> fragmentClasses) {
        super(fragment.getChildFragmentManager(), lifecycle);

        this.fragmentClasses = fragmentClasses;
        if (fragmentClasses.size() < 1)
            throw new IllegalStateException("Must provide at least one fragment to the adapter");

        this.argsProvider = args;
    }

    @Override
    public int getItemCount() {
        return fragmentClasses.size();
    }

    @Override
    public Fragment createFragment(int position) {
        Bundle args;
        try {
            // If the provider throws, the fragment still gets arguments: an empty Bundle.
            args = argsProvider.getArgs();
        } catch (Exception e) {
            BCLog.UI_LOG.warn("Could not get args from args provider", e);
            args = new Bundle();
        }
        Fragment result = null;

        try {
            // Needs an accessible no-argument constructor. If instantiation fails, the stack trace
            // is printed and null is returned.
            result = (Fragment) fragmentClasses.get(position).newInstance();
            result.setArguments(args);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }

        BCLog.UI_LOG.debug("Set args at fragment position", position, args);
        return result;
    }

}
