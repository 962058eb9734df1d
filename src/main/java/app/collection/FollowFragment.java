package app.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.mivevex.android.R;

import java.util.ArrayList;
import java.util.List;

import app.fan2.FanFollowersFragment;
import app.fan2.FanFollowingFragment;
import app.ui.common.BaseFragment;

/**
 * A fan's follows and followers, one tab each (dataType "collection_follows"). The arguments carry
 * fan_id, show_following, follow_count and follower_count; both pages get the same arguments.
 */
public class FollowFragment extends BaseFragment {

    public static final int TAB_FOLLOWING = 0;
    public static final int TAB_FOLLOWERS = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.follow_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();

        List<Class<?>> pages = new ArrayList<>();
        pages.add(FanFollowingFragment.class);
        pages.add(FanFollowersFragment.class);

        ViewPager2 pager = view.findViewById(R.id.view_pager);
        TabLayout tabs = view.findViewById(R.id.tabs);
        pager.setAdapter(new CollectionPagerAdapter(this, getViewLifecycleOwner().getLifecycle(), () -> args, pages));

        final String[] titles = {
                getString(R.string.follow_tab_following, args.getInt("follow_count")),
                getString(R.string.follow_tab_followers, args.getInt("follower_count"))
        };
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(titles[position])).attach();

        // Only on first creation; afterwards the pager keeps the tab the user chose.
        if (savedInstanceState == null) {
            pager.setCurrentItem(args.getBoolean("show_following", true) ? TAB_FOLLOWING : TAB_FOLLOWERS, false);
        }
    }
}
