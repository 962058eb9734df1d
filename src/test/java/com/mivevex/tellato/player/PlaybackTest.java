package com.mivevex.tellato.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mivevex.android.player.PlayerService;
import com.mivevex.shared.util.BCGson;
import com.google.gson.reflect.TypeToken;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.player.data.TrackInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.collection.state.CollectionSyncStore;
import app.collection.state.SyncType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17, playback on the device: an album of the collection, stored the way a collection sync
 * page stores it, is played, shuffled and looped through the player controller. The audio itself
 * can't be decoded here; the queue and the controller's state are what the user is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** The items of a collection page: one owned album of four tracks, as the collection sync API sends them. */
    static final String COLLECTION_ITEMS = "[{\"token\":\"1600000000:100:a::\",\"talrevia_type\":\"a\","
            + "\"talrevia_id\":100,\"title\":\"Four Songs\",\"artist\":\"The Band\",\"band_id\":7,"
            + "\"purchase_date\":1600000000,\"mod_date\":1600000000,"
            + "\"band_info\":{\"band_id\":7,\"name\":\"The Band\",\"sites\":[]},\"tracks\":["
            + track(1) + "," + track(2) + "," + track(3) + "," + track(4) + "]}]";

    static String track(int n) {
        return "{\"track_id\":" + n + ",\"title\":\"Song " + n + "\",\"band_id\":7,\"band_name\":\"The Band\","
                + "\"album_id\":100,\"album_title\":\"Four Songs\",\"track_number\":" + n + ",\"duration\":200,"
                + "\"audio_url\":\"http://localhost:8080/stream/" + n + "\"}";
    }

    PlayerController player = PlayerController.getInstance();

    @Before
    public void storeAlbumAndConnectPlayerService() {
        List<CollectionItem> items = BCGson.getCustomGson().fromJson(COLLECTION_ITEMS, new TypeToken<List<CollectionItem>>() {}.getType());
        new CollectionSyncStore().onPageReceived(SyncType.NEW, items);
        connectPlayerService();
    }

    /** The device binds the player service the app starts; here the host hands its binder over. */
    public static void connectPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.onBind(new Intent(app, PlayerService.class)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Long> queueOrder(PlayerController player) {
        List<Long> ids = new ArrayList<>();
        for (TrackInfo track : player.getQueue().copyTracks()) {
            ids.add(track.getTrackID());
        }
        return ids;
    }

    @Test
    public void albumPlaysFromTheChosenTrackShufflesUnshufflesAndLoops() {
        player.playCollectionItem("a100", 2L, 0f, 1f, null);
        idle();
        assertEquals(2L, player.getCurrentTrack().getTrackID());
        assertEquals(List.of(1L, 2L, 3L, 4L), queueOrder(player));

        // Shuffle keeps what has played and the track playing, and mixes what is still to come.
        assertTrue(player.toggleShuffle());
        idle();
        List<Long> shuffled = queueOrder(player);
        assertEquals(List.of(1L, 2L), shuffled.subList(0, 2));
        assertEquals(Set.of(3L, 4L), new HashSet<>(shuffled.subList(2, 4)));
        assertEquals(2L, player.getCurrentTrack().getTrackID());

        assertFalse(player.toggleShuffle());
        idle();
        assertEquals(List.of(1L, 2L, 3L, 4L), queueOrder(player));
        assertEquals(2L, player.getCurrentTrack().getTrackID());

        // Looping the queue: "next" on the last track starts the album over.
        assertEquals(PlayerTrackFactory.LoopMode.ON, player.cycleLoopState());
        player.playQueueItem(player.getQueue().getLastTrack().getQueueItemID());
        idle();
        assertEquals(4L, player.getCurrentTrack().getTrackID());
        player.nextTrack();
        idle();
        assertEquals(1L, player.getCurrentTrack().getTrackID());
        assertEquals(List.of(1L, 2L, 3L, 4L), queueOrder(player));
    }
}
