package com.mivevex.tellato.player;

import android.app.Dialog;

import com.mivevex.android.StartRunner;
import com.mivevex.shared.util.BCGson;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.player.LocalPlayer;
import app.player.PlayLimitsDialog;
import player.queue.TrackQueue;

import static com.mivevex.tellato.player.PlaybackTest.connectPlayerService;
import static com.mivevex.tellato.player.PlaybackTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The preview limit: a track the fan doesn't own plays in full three times; the fourth play is
 * refused and the play-limit dialog shows over the root screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayLimitTest {

    /** An album page the fan doesn't own, as the album details API sends it. */
    static final String UNOWNED_ALBUM = "{\"id\":200,\"type\":\"a\",\"title\":\"Preview\","
            + "\"band\":{\"band_id\":8,\"name\":\"Other Band\"},"
            + "\"tracks\":[{\"track_id\":21,\"band_id\":8,\"band_name\":\"Other Band\",\"title\":\"Preview Song\","
            + "\"album_id\":200,\"track_number\":1,\"duration\":100,\"is_streamable\":true,"
            + "\"streaming_url\":{\"mp3-128\":\"http://localhost:8080/stream/21\"}}]}";

    PlayerController player = PlayerController.getInstance();

    @Test
    public void fourthPlayOfAnUnownedTrackIsRefusedWithThePlayLimitDialog() {
        StartRunner.launch();
        connectPlayerService();
        UnownedTalreviaDetails album = BCGson.getCustomGson().fromJson(UNOWNED_ALBUM, UnownedTalreviaDetails.class);

        for (int play = 1; play <= 3; play++) {
            player.playUnownedTalrevia(album, 21L, null, null, null);
            idle();
            playToTheEnd();
            waitForCompletedPlays(play);
        }

        TrackQueue lastQueue = player.getQueue();
        int dialogs = ShadowDialog.getShownDialogs().size();
        player.playUnownedTalrevia(album, 21L, null, null, null);
        idle();

        assertSame("the fourth play starts nothing", lastQueue, player.getQueue());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(shown instanceof PlayLimitsDialog);
        assertTrue(shown.isShowing());
        assertEquals(21L, ((PlayLimitsDialog) shown).track.getTrackID());
    }

    /**
     * Media3 can't decode audio here, so the test plays the decoder's part: the local player
     * reports that it plays at 95 seconds of the 100, as its position timer would.
     */
    void playToTheEnd() {
        LocalPlayer local = (LocalPlayer) player.localPlayer;
        local.state = PlayerTrackFactory.PlayerState.PLAYING;
        local.position = 95f;
        player.notifyStateChanged();   // past 10%: a partial play
        player.notifyStateChanged();   // past 90%: a completed play
    }

    /** The plays are written on a background thread. */
    static void waitForCompletedPlays(int plays) {
        long deadline = System.currentTimeMillis() + StartRunner.WAIT_LIMIT_MILLIS;
        while (ModelController.getInstance().getUnownedPlayCount(21L).playCount < plays
                && System.currentTimeMillis() < deadline) {
            idle();
            Thread.yield();
        }
        assertEquals(plays, ModelController.getInstance().getUnownedPlayCount(21L).playCount);
    }
}
