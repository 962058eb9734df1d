package app.radio;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Html;

import com.mivevex.android.R;
import com.mivevex.android.player.PlayerService;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;
import com.mivevex.tellato.player.PlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.radio2.RadioController;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the radio tab shows the newest episode of the web API, and Play plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class RadioFragmentTest extends StandInTest {

    @Test
    public void radioTabShowsTheNewestEpisode() {
        Activity root = StartRunner.launch();
        // The start's poll fills the cache, which the tab shows before the latest list is in.
        StartRunner.idleUntil(() -> RadioController.getInstance().getCachedEpisodes() != null);
        root.findViewById(R.id.switcher_radio).performClick();

        StandInData.Episode newest = server.getData().episodes.get(0);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(newest.description));

        // The caption comes as HTML and shows as its text.
        assertTrue(StartRunner.shownTexts(root.getWindow().getDecorView()).contains(Html.fromHtml(newest.caption).toString()));

        // "More shows" holds each episode once: the latest list is not taken for the next page.
        RadioFragment radio = (RadioFragment) ((RootActivity) root).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RadioFragment).findFirst().get();
        StartRunner.idleUntil(() -> !radio.refreshing && (radio.empty || !radio.loading));
        assertEquals(server.getData().episodes.size(), radio.episodeAdapter.getEpisodeCount());

        // Nor is the next visit's, after the last page came back empty; that visit shows the latest
        // list, with an episode the web API published meanwhile, not the list shown before.
        root.findViewById(R.id.switcher_feed).performClick();
        StartRunner.idleUntil(() -> !radio.isResumed());
        StandInData.Episode older;
        synchronized (server.getData()) {
            older = server.getData().episode(500, "Episode 0: Pilot", "First words", "The pilot, with one record.",
                    newest.caption, newest.date - 7 * 86400L, newest.duration, new long[] {newest.trackIds.get(0)}, new float[] {0f});
        }
        root.findViewById(R.id.switcher_radio).performClick();
        StartRunner.idleUntil(() -> radio.isResumed() && !radio.refreshing);
        assertEquals(server.getData().episodes.size(), radio.episodeAdapter.getEpisodeCount());
        assertTrue(radio.episodeAdapter.episodes.stream().anyMatch(e -> e.getShowId() == older.id));

        // Play starts the episode, and its tracks show with their controls. (The device binds the
        // player service that the app starts; here the host hands its binder over.)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent(app, PlayerService.class)));
        root.findViewById(R.id.player_play_pause).performClick();
        StartRunner.idleUntil(() -> PlayerController.getInstance().isPlaying());
        String firstTrack = server.getData().tracks.get(newest.trackIds.get(0)).title;
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(firstTrack)));
    }
}
