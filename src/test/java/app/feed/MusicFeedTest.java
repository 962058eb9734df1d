package app.feed;

import android.app.Activity;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StartRunner;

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

/** Signed in, the feed's Music feed tab shows the purchases of the fans followed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp-port")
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
    public void signedInMusicFeedShowsFollowedFansPurchases() {
        StandInData data = server.getData();
        StandInData.Account account = data.accounts.values().iterator().next();
        Activity root = CollectionSyncTest.signIn(server);

        TabLayout tabs = root.findViewById(R.id.tabs);
        StartRunner.idleUntil(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(1).select();
        StandInData.Fan followed = data.fans.get(data.fanFollows.get(account.fanId).iterator().next());
        View screen = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> followed.collection.stream().allMatch(id -> shownAfter(screen, followed.name, data.albums.get(id).title)));

        // Each album title shows below the followed fan's name.
        for (long albumId : followed.collection) {
            String title = data.albums.get(albumId).title;
            assertTrue(title + " in " + StartRunner.shownTexts(screen), shownAfter(screen, followed.name, title));
        }
    }

    private static boolean shownAfter(View screen, String name, String title) {
        List<String> shown = StartRunner.shownTexts(screen);
        int at = shown.lastIndexOf(title);
        return at > 0 && shown.subList(0, at).stream().anyMatch(t -> t.contains(name));
    }
}
