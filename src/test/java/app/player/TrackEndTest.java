package app.player;

import android.app.Activity;

import com.mivevex.android.StandInTest;
import com.mivevex.android.nowplaying.NowPlayingTest;
import com.mivevex.tellato.player.PlaybackTest;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.collection.DownloadsTest;
import app.stats.StatsUploadTest;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;

/** The local player at a track's end: Harbour Lights, played from its art, goes on from Quay Song to Salt and Neon once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class TrackEndTest extends StandInTest {

    @Test
    public void aTrackPlayedToItsEndStartsTheNextOnce() {
        Activity root = DownloadsTest.openHarbourLights(server);
        PlayerController player = PlayerController.getInstance();
        BooleanSupplier atSaltAndNeon = () -> player.getCurrentTrack() != null && player.getCurrentTrack().getTrackID() == 302;
        AtomicInteger nextStarts = new AtomicInteger();
        PlayerStateNotifier.getInstance().getObservable().addStrongObserver((o, change) -> {
            if (change == PlayerStateNotifier.NotificationType.TRACK_CHANGED && atSaltAndNeon.getAsBoolean()) {
                nextStarts.incrementAndGet();
            }
        });
        PlaybackTest.connectPlayerService();
        DownloadsTest.playFromArt(root);
        // Quay Song's stream (a second long) plays to its end; Salt and Neon is paused as it plays.
        NowPlayingTest.stepUntil(() -> atSaltAndNeon.getAsBoolean() && player.isPlaying());
        player.pause();
        StatsUploadTest.sendUntil(() -> plays(server.getData()).containsKey(302L));

        assertEquals(1, nextStarts.get());
        assertEquals(Map.of(301L, 1L, 302L, 1L), plays(server.getData()));
    }

    /** Lena's plays that the app sent to the stand-in (the seed's have no play id), counted by track. */
    static Map<Long, Long> plays(StandInData d) {
        synchronized (d) {
            return d.plays.stream().filter(p -> p.fanId == 711 && p.refId != 0)
                    .collect(Collectors.groupingBy(p -> p.trackId, Collectors.counting()));
        }
    }
}
