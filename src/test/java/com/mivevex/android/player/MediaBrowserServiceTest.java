package com.mivevex.android.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.ResultProbe;

import com.google.gson.reflect.TypeToken;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCGson;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.radio.data.RadioEpisodeList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.collection.state.CollectionSyncStore;
import app.collection.state.SyncType;
import app.playlist.PlaylistController;
import app.radio2.RadioController;
import app.sync.SyncController;
import standin.api.StandInData;
import standin.api.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Android Auto: the car browses the signed-in fan's collection and playlists by the ids the service builds, and plays a track and a radio episode by their ids. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserServiceTest extends StandInTest {

    /** The seed's first album as a collection page stores it: the tracks a playlist can hold. */
    public static final String ALBUM = "[{\"token\":\"1600000000:201:a::\",\"talrevia_type\":\"a\",\"talrevia_id\":201,"
            + "\"title\":\"Harbour Lights\",\"artist\":\"The Paper Lanterns\",\"band_id\":101,\"purchase_date\":1600000000,"
            + "\"mod_date\":1600000000,\"band_info\":{\"band_id\":101,\"name\":\"The Paper Lanterns\",\"sites\":[]},\"tracks\":["
            + track(301, "Quay Song", 1) + "," + track(302, "Salt and Neon", 2) + "]}]";

    static String track(long id, String title, int n) {
        return "{\"track_id\":" + id + ",\"title\":\"" + title + "\",\"band_id\":101,\"band_name\":\"The Paper Lanterns\","
                + "\"album_id\":201,\"album_title\":\"Harbour Lights\",\"track_number\":" + n + ",\"duration\":200,"
                + "\"audio_url\":\"" + System.getProperty("api.base_url", StandInServer.DEFAULT_BASE_URL) + "stream/t" + id + "\"}";
    }

    static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    static List<MediaBrowserCompat.MediaItem> load(MediaBrowserService service, String parentId) {
        ResultProbe<List<MediaBrowserCompat.MediaItem>> result = new ResultProbe<>();
        service.onLoadChildren(parentId, result);
        assertEquals(1, result.sent.size());
        return result.sent.get(0);
    }

    @Test
    public void carBrowsesTheCollectionAndPlaysATrackById() {
        StartRunner.launch();
        // With no queue and an empty list of radio episodes, play does nothing.
        RadioController.getInstance().cachedEpisodes = BCGson.getCustomGson().fromJson("{\"results\":[]}", RadioEpisodeList.class);
        new MediaSessionCallback().onPlay();
        assertNull(PlayerController.getInstance().getCurrentTrack());
        RadioController.getInstance().cachedEpisodes = null;
        MediaBrowserService service = Robolectric.buildService(MediaBrowserService.class).create().get();
        // Signed out, the car gets no children.
        assertNull(load(service, "com.mivevex.android.TabCollectionAZ"));

        StandInData.Account a = server.getData().accounts.values().iterator().next();
        Login.getInstance().loginWithUsername(a.email, a.password, null, new Login.LoginCallback() {
            public void onSuccess() {}
            public void onError(Throwable throwable) {}
        });
        StartRunner.idleUntil(() -> Login.getInstance().isLoggedIn());
        // The sign-in sync has ended: it stores the fan's playlists afresh (under new local ids) and
        // brings the seed's collection, album 201 and track 304.
        StartRunner.idleUntil(() -> SyncController.getInstance().pendingStages != null && SyncController.getInstance().pendingStages.isEmpty());
        List<CollectionItem> items = BCGson.getCustomGson().fromJson(ALBUM, new TypeToken<List<CollectionItem>>() {}.getType());
        new CollectionSyncStore().onPageReceived(SyncType.NEW, items);

        // The four options of the collection tab each open a list of their own.
        List<String> options = ids(load(service, "com.mivevex.android.TabCollection"));
        assertEquals(4, options.stream().distinct().count());
        assertEquals(List.of("talrevia_t304", "talrevia_a201"), ids(load(service, options.get(3))));
        List<String> tracks = ids(load(service, "talrevia_a201"));
        assertEquals(List.of("talrevia_a201_301", "talrevia_a201_302"), tracks);

        // A radio episode plays when the car taps it: it has nothing to open.
        StartRunner.idleUntil(() -> !service.items.isEmpty());
        MediaBrowserCompat.MediaItem episode = load(service, "com.mivevex.android.TabRadio").get(0);
        assertFalse(episode.isBrowsable());
        assertTrue(episode.isPlayable());

        // A playlist of the album, played from its second track as the car asks by id.
        Playlist playlist = Playlist.empty();
        playlist.setTitle("Harbour mix");
        playlist.addTracks(ModelController.getInstance().getCollectionItem("a201").getTracks());
        long[] localId = {0};
        PlaylistController.getInstance().savePlaylist(playlist, new PlaylistController.SaveListener() {
            public void onSaved(long id) { localId[0] = id; }
            public void onError(Throwable throwable) {}
        });
        StartRunner.idleUntil(() -> localId[0] != 0);
        // The car lists it by its local id, and its children are its items, by item id.
        List<Long> itemIds = ((StandInData.OwnedPlaylist) server.getData().playlists.values().stream()
                .filter(p -> "Harbour mix".equals(p.title)).findFirst().get()).itemIds;
        String parent = "talrevia_q" + localId[0];
        assertEquals(List.of(parent), ids(load(service, "com.mivevex.android.TabPlaylistsAZ")));
        assertEquals(List.of(parent + "_" + itemIds.get(0), parent + "_" + itemIds.get(1)), ids(load(service, parent)));

        // The device binds the player service that the app starts; here the host hands its binder over.
        Application app = RuntimeEnvironment.getApplication();
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                player.onBind(new Intent(app, PlayerService.class)));
        Bundle extras = new Bundle();
        extras.putString("AndroidAutoTapEvent", "tap_az_playlist_play_android_auto");
        new MediaSessionCallback().onPlayFromMediaId(parent + "_" + itemIds.get(1), extras);
        StartRunner.idleUntil(() -> PlayerController.getInstance().getCurrentTrack() != null);
        assertEquals(302L, PlayerController.getInstance().getCurrentTrack().getTrackID());
        new MediaSessionCallback().onPlayFromMediaId(episode.getMediaId(), episode.getDescription().getExtras());
        StartRunner.idleUntil(() -> PlayerController.getInstance().isRadio());
    }
}
