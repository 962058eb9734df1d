package app.collection;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mivevex.android.discover.widget.DiscoverSelector;

import i5.a_2;

import java.util.List;

public class CollectionPagerAdapter extends a_2 {
    public final List<Class<?>> fragmentClasses;
    public final ArgsProvider argsProvider;

    public CollectionPagerAdapter(Fragment fragment, androidx.lifecycle.g_2 lifecycle, ArgsProvider args, List<Class<?>> fragmentClasses) {
        super(fragment.W0(), lifecycle);

        this.fragmentClasses = fragmentClasses;
        if (fragmentClasses.size() < 1)
            throw new IllegalStateException("Must provide at least one fragment to the adapter");

        this.argsProvider = args;
    }

    @Override
    public int w() {
        return fragmentClasses.size();
    }

    @Override
    public Fragment X(int position) {
        Bundle args;
        try {
            args = argsProvider.getArgs();
        } catch (Exception e) {
            DiscoverSelector.LOG.warn("Could not get args from args provider", e);
            args = new Bundle();
        }
        Fragment result = null;

        try {
            result = (Fragment) fragmentClasses.get(position).newInstance();
            result.l3(args);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }

        DiscoverSelector.LOG.debug("Set args at fragment position", position, args);
        return result;
    }

}
