package app.feed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.nowplaying.NowPlayingTest;
import com.mivevex.tellato.player.PlaybackTest;
import com.mivevex.tellato.player.PlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.fan2.FanProfileFragmentTest;
import standin.api.StandInData;

import static org.junit.Assert.assertTrue;

/**
 * Job 3: logged out, the feed tab shows the web API's featured stories with their albums, and older ones below; a
 * story's art plays its track in the story's player bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class FeedContainerFragmentTest extends StandInTest {

    @Test
    public void loggedOutFeedShowsTheFeaturedStories() {
        StandInData data = server.getData();
        List<StandInData.Story> head = List.copyOf(data.stories);
        for (int i = 0; i < 12; i++) {
            data.story(650 + i, "nn", 1767000000L - 86400L * i, 101, 201, "Older word " + i + " on the harbour.");
        }
        Activity root = StartRunner.launch();
        View screen = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(data.stories.get(0).text));

        // A tap on the first story's art plays its track: its player bar shows the position apart from the duration
        // (stepped task by task, as the player moves on through the feed's tracks, whose audio can't be decoded here).
        PlaybackTest.connectPlayerService();
        View art = FanProfileFragmentTest.shownArt(screen, null);
        art.performClick();
        View bar = ((View) art.getParent().getParent()).findViewById(R.id.player);
        TextView position = bar.findViewById(R.id.player_position);
        TextView duration = bar.findViewById(R.id.player_duration);
        NowPlayingTest.stepUntil(() -> PlayerController.getInstance().isPlaying() && duration.length() > 0 && !bar.isLayoutRequested());
        assertTrue(position.getText() + " " + duration.getText(), position.getRight() < duration.getLeft());

        // Each story shows with its album's title, as the user scrolls down the feed.
        for (StandInData.Story story : head) {
            String title = data.albums.get(story.albumId).title;
            StartRunner.idleUntil(() -> {
                List<String> shown = StartRunner.shownTexts(screen);
                return shown.contains(story.text) && shown.contains(title) || !StartRunner.scrollOn(screen);
            });
        }

        // Scrolled to its end, the list shows its loading row, then the older page.
        RecyclerView list = root.findViewById(R.id.recycler_view);
        StartRunner.idleUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return StartRunner.shownTexts(screen).contains("Older word 11 on the harbour.");
        });
    }
}
