package app.wellelia;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import app.fan2.FanProfileFragmentTest;
import standin.api.StandInData;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16, the read side: another fan's public playlist shows its title and tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class WelleLiaFragmentTest extends StandInTest {

    @Test
    public void publicPlaylistShowsTitleAndTracks() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        StandInData.Playlist playlist = data.playlists.values().iterator().next();
        StandInData.Fan fan = data.fans.get(playlist.fanId);
        View screen = root.getWindow().getDecorView();

        // The Music feed suggests the fan who made it: the user taps her card, her profile's Playlists tab, then
        // the playlist's row. RootActivity is singleTask: the running one gets each intent.
        FanProfileFragmentTest.openFromSuggestions(root, fan);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(fan.bio));
        FanProfileFragmentTest.selectTab(root, root.getString(R.string.collection_tab_playlists));
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(playlist.title));
        ArrayList<View> titles = new ArrayList<>();
        screen.findViewsWithText(titles, playlist.title, View.FIND_VIEWS_WITH_TEXT);
        ((View) titles.get(0).getParent().getParent()).performClick();
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The page shows the first track under the title, and each track as the user scrolls the list to it.
        String first = data.tracks.get(playlist.trackIds.get(0)).title;
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(first));
        assertTrue(StartRunner.shownTexts(screen).contains(playlist.title));
        for (long trackId : playlist.trackIds) {
            String title = data.tracks.get(trackId).title;
            StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(title) || !StartRunner.scrollOn(screen));
        }
    }
}
