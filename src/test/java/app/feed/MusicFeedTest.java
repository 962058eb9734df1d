package app.feed;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StartRunner;
import com.mivevex.tellato.home.data.StoryGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.collection.CollectionSyncTest;
import standin.api.StandInData;
import standin.api.StandInServer;

import static org.junit.Assert.assertTrue;

/** Signed in, the feed's Music feed tab shows the purchases of the fans followed, then fans to follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2600dp-port")
public class MusicFeedTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void signedInMusicFeedShowsFollowedFansPurchasesAndSuggestions() {
        StandInData data = server.getData();
        StandInData.Account account = data.accounts.values().iterator().next();
        Activity root = CollectionSyncTest.signIn(server);

        TabLayout tabs = root.findViewById(R.id.tabs);
        StartRunner.idleUntil(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(1).select();
        StandInData.Fan followed = data.fans.get(data.fanFollows.get(account.fanId).iterator().next());
        StandInData.Fan suggested = data.fans.get(702L);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).toString().contains(followed.name));

        // Suggestions that come after the feed join it when the fan pulls the feed down (its refresh listener).
        FeedContainerFragment feed = (FeedContainerFragment) ((FragmentActivity) root).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FeedContainerFragment).findFirst().get();
        feed.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFeedFragment && StoryGroup.FEED.equals(((HomeFeedFragment) f).storyGroupModel.getCategory()))
                .forEach(f -> ((HomeFeedFragment) f).storyGroupController.onRefresh());
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(suggested.name));

        List<String> shown = StartRunner.shownTexts(root.getWindow().getDecorView());
        for (long albumId : followed.collection) {
            String title = data.albums.get(albumId).title;
            int at = shown.lastIndexOf(title);
            assertTrue(title + " in " + shown, at > 0 && shown.subList(0, at).stream().anyMatch(t -> t.contains(followed.name)));
        }
    }
}
