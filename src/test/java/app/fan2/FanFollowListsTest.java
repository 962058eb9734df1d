package app.fan2;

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

import java.util.List;

import standin.api.StandInData;

import static org.junit.Assert.assertFalse;

/** Job 12: logged out, a fan's Followers and Following tabs list the fans (and bands) of the web API's follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class FanFollowListsTest extends StandInTest {

    @Test
    public void followTabsListTheFansFollows() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        StandInData.Fan mara = data.fans.get(701L);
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
