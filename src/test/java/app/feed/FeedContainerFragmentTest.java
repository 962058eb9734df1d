package app.feed;

import android.app.Activity;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.api.StandInData;

import static org.junit.Assert.assertTrue;

/** Job 3: logged out, the feed tab shows the web API's featured stories with their albums. */
@RunWith(RobolectricTestRunner.class)
// A tall screen: the list shows every row with its art at once.
@Config(qualifiers = "w411dp-h2000dp-port")
public class FeedContainerFragmentTest extends StandInTest {

    @Test
    public void loggedOutFeedShowsTheFeaturedStories() {
        Activity root = StartRunner.launch();
        StandInData data = server.getData();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(data.stories.get(0).text));

        List<String> shown = StartRunner.shownTexts(root.getWindow().getDecorView());
        for (StandInData.Story story : data.stories) {
            assertTrue(story.text + " in " + shown, shown.contains(story.text));
            assertTrue(shown.contains(data.albums.get(story.albumId).title));
        }
    }
}
