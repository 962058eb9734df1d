package app.feed;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.api.StandInData;

import static org.junit.Assert.assertTrue;

/** Job 3: logged out, the feed tab shows the web API's featured stories with their albums, and older ones below. */
@RunWith(RobolectricTestRunner.class)
// A tall screen: the list shows every row with its art at once.
@Config(qualifiers = "w411dp-h2000dp-port")
public class FeedContainerFragmentTest extends StandInTest {

    @Test
    public void loggedOutFeedShowsTheFeaturedStories() {
        StandInData data = server.getData();
        List<StandInData.Story> head = List.copyOf(data.stories);
        for (int i = 0; i < 12; i++) {
            data.story(650 + i, "nn", 1767000000L - 86400L * i, 101, 201, "Older word " + i + " on the harbour.");
        }
        Activity root = StartRunner.launch();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(data.stories.get(0).text));

        List<String> shown = StartRunner.shownTexts(root.getWindow().getDecorView());
        for (StandInData.Story story : head) {
            assertTrue(story.text + " in " + shown, shown.contains(story.text));
            assertTrue(shown.contains(data.albums.get(story.albumId).title));
        }

        // Scrolled to its end, the list shows its loading row, then the older page.
        RecyclerView list = root.findViewById(R.id.recycler_view);
        StartRunner.idleUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return StartRunner.shownTexts(root.getWindow().getDecorView()).contains("Older word 11 on the harbour.");
        });
    }
}
