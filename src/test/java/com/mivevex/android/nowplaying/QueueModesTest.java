package com.mivevex.android.nowplaying;

import android.app.Activity;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.collection.CollectionSyncTest;
import app.collection.state.CollectionSyncController;
import standin.api.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Shuffle and loop from the now-playing panel: Mara's public playlist (Quay Song, Static Bloom,
 * Night Ferry) plays from a track and is paused as soon as it starts (the stand-in's streams last
 * a second), so its later tracks stay up next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class QueueModesTest extends StandInTest {

    @Test
    public void shuffleAndLoopButtonsShowTheirModes() {
        Activity root = playPaused(server, "Static Bloom");
        NowPlayingPlayerView player = root.findViewById(R.id.player_view);

        // Static Bloom is not Lena's: the panel offers shuffle and loop (her own tracks get the seek buttons).
        player.shuffleButton.performClick();
        assertSame(player.shuffleOnIcon, player.shuffleButton.getDrawable());
        assertEquals(List.of("Quay Song", "Static Bloom", "Night Ferry"), queueTitles());
        player.shuffleButton.performClick();
        assertSame(player.shuffleOffIcon, player.shuffleButton.getDrawable());

        player.loopButton.performClick();
        assertSame(player.loopOnIcon, player.loopButton.getDrawable());
        player.loopButton.performClick();
        assertSame(player.loopOneIcon, player.loopButton.getDrawable());
        player.loopButton.performClick();
        assertSame(player.loopOffIcon, player.loopButton.getDrawable());

        // Looping one track: played on past its end (the stand-in's streams last a second), the
        // track starts over instead of giving way to Night Ferry.
        player.loopButton.performClick();
        player.loopButton.performClick();
        assertSame(player.loopOneIcon, player.loopButton.getDrawable());
        player.playPauseButton.performClick();
        float[] furthest = {0};
        NowPlayingTest.stepUntil(() -> {
            float position = PlayerController.getInstance().getCurrentPosition();
            furthest[0] = Math.max(furthest[0], position);
            return position < furthest[0] && PlayerController.getInstance().isPlaying();
        });
        assertEquals("Static Bloom", PlayerController.getInstance().getCurrentTrack().getTitle());
        assertTrue(PlayerController.getInstance().isPlaying());
    }

    /** Signs in, plays Mara's playlist from the track, pauses it at once and opens the panel. */
    static Activity playPaused(StandInServer server, String title) {
        NowPlayingTest.bindPlayerService();
        Activity root = CollectionSyncTest.signIn(server);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate());
        TellaTo.getInstance().openWelleLia(801);
        CollectionSyncTest.deliver(root);
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Night Ferry"));
        CollectionSyncTest.click(decor, title);
        NowPlayingTest.stepUntil(() -> PlayerController.getInstance().isPlaying());
        root.findViewById(R.id.player_play_pause).performClick();
        root.findViewById(R.id.switcher_now_playing).performClick();
        StartRunner.idleUntil(() -> !PlayerController.getInstance().isPlaying()
                && root.findViewById(R.id.player_view).isShown());
        return root;
    }

    static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        for (TrackInfo track : PlayerController.getInstance().getQueue().copyTracks()) {
            titles.add(track.getTitle());
        }
        return titles;
    }
}
