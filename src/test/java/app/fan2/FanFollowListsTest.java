package app.fan2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashSet;
import java.util.List;

import app.auth.LoginController;
import app.collection.CollectionContainerFragment;
import app.collection.CollectionSyncTest;
import app.collection.FollowFragment;
import app.user.FanSession;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * Job 12: logged out, a fan's Followers and Following tabs list the fans (and bands) of the web API's follows;
 * signed in, the collection's Followers opens the fan's own lists on the Followers tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class FanFollowListsTest extends StandInTest {

    @Test
    public void followTabsListTheFansFollows() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        StandInData.Fan mara = data.fans.get(701L);
        StandInData.Account lena = data.accounts.values().iterator().next();
        FanFollowTest.openProfile(root, mara);

        // Lena follows Mara; Mara follows Theo and the Paper Lanterns.
        FanProfileFragmentTest.selectTab(root, root.getString(R.string.follow_tab_followers, 1));
        StartRunner.idleUntil(() -> page(root, FanFollowersFragment.class).contains("Lena Wren"));
        FanProfileFragmentTest.selectTab(root, root.getString(R.string.follow_tab_following, 2));
        // The bands come first, the fans under their own tab.
        StartRunner.idleUntil(() -> page(root, FanFollowingFragment.class).contains("The Paper Lanterns"));
        TabLayout kinds = find(root.getSupportFragmentManager(), FanFollowingFragment.class).getView().findViewById(R.id.fan_artist_tabs);
        kinds.getTabAt(1).select();
        StartRunner.idleUntil(() -> page(root, FanFollowingFragment.class).contains("Theo Vance"));
        System.out.println("following: " + page(root, FanFollowingFragment.class) + ", followers: " + page(root, FanFollowersFragment.class));
        assertFalse(page(root, FanFollowingFragment.class).contains("Lena Wren"));
        assertFalse(page(root, FanFollowersFragment.class).contains("Theo Vance"));
        // A new instance (after a rotation) keeps the shown list's saved scroll state for its new adapter.
        Bundle saved = new Bundle();
        find(root.getSupportFragmentManager(), FanFollowingFragment.class).onSaveInstanceState(saved);
        FanFollowingFragment recreated = new FanFollowingFragment();
        recreated.onViewStateRestored(saved);
        assertNotNull(recreated.savedRecyclerState);

        // Theo and Lena follow each other: signed in, her collection's Followers opens her lists on the
        // followers, beside the two fans and the band (the Paper Lanterns) she follows.
        data.fanFollows.put(702L, new LinkedHashSet<>(List.of(lena.fanId)));
        data.fanFollows.get(lena.fanId).add(702L);
        new LoginController().loginWithUsername(lena.email, lena.password, null);
        StartRunner.idleUntil(() -> FanSession.getLoggedInFan() != null);
        root.findViewById(R.id.switcher_collection).performClick();
        StartRunner.idleUntil(() -> ((CollectionContainerFragment) find(root.getSupportFragmentManager(), CollectionContainerFragment.class)).followersCount == 1);
        root.findViewById(R.id.followers_button).performClick();
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> page(root, FanFollowersFragment.class).contains("Theo Vance"));
        TabLayout tabs = find(root.getSupportFragmentManager(), FollowFragment.class).getView().findViewById(R.id.tabs);
        assertEquals(root.getString(R.string.follow_tab_followers, 1), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals(root.getString(R.string.follow_tab_following, 3), tabs.getTabAt(FollowFragment.TAB_FOLLOWING).getText().toString());
    }

    /** The texts the shown page of that class shows (none while there is none). */
    static List<String> page(RootActivity root, Class<? extends Fragment> type) {
        Fragment page = find(root.getSupportFragmentManager(), type);
        return page == null ? List.of() : StartRunner.shownTexts(page.getView());
    }

    private static Fragment find(FragmentManager fm, Class<? extends Fragment> type) {
        for (Fragment f : fm.getFragments()) {
            boolean shown = f.getView() != null && f.getView().isShown();
            Fragment found = type.isInstance(f) && shown ? f : find(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
