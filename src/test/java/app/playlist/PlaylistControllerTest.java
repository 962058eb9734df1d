package app.playlist;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.player.MediaBrowserServiceTest;
import com.mivevex.android.root.RootActivity;
import com.mivevex.shared.util.BCGson;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlaybackTest;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.playlist.data.FanPlaylistData;
import com.mivevex.tellato.playlist.data.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.collection.state.CollectionSyncStore;
import app.collection.state.SyncType;
import app.playlist2.PlaylistEditFragmentTest;
import app.playlist2.PlaylistMoreDialog;
import app.ui.viewholder.TrackRowViewHolder;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists signed in: one made on another device arrives on a refresh; tracks added show on the open page, its rows play and open the track menu; a private or deleted playlist leaves the fan's profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class PlaylistControllerTest extends StandInTest {

    @Test
    public void addedTracksShowOnTheOpenPageAndPrivateOrDeletedPlaylistsLeaveTheProfile() {
        RootActivity root = (RootActivity) PlaylistEditFragmentTest.startSignedIn(server);
        // The fan had no playlists, so no newest token: a refresh runs a full sync in its place, is
        // answered and leaves no update claimed, and a private playlist made meanwhile on another
        // device comes in on the next refresh.
        boolean[] answered = {false};
        PlaylistSyncController.getInstance().requestSync(error -> answered[0] = true);
        StartRunner.idleUntil(() -> answered[0]);
        assertFalse(PlaylistSyncController.getInstance().isUpdateInProgress());
        StandInData.OwnedPlaylist elsewhere = new StandInData.OwnedPlaylist();
        elsewhere.id = server.getData().nextPlaylistId++;
        elsewhere.fanId = 711;
        elsewhere.title = "Night ferry";
        elsewhere.isPrivate = true;
        elsewhere.seq = ++server.getData().playlistSeq;
        server.getData().playlists.put(elsewhere.id, elsewhere);
        StartRunner.idleUntil(() -> {
            if (!PlaylistSyncController.getInstance().isUpdateInProgress()) {
                PlaylistSyncController.getInstance().requestSync(null);
            }
            return ModelController.getInstance().findLocalPlaylistId(elsewhere.id) != null;
        });
        List<CollectionItem> items = BCGson.getCustomGson().fromJson(MediaBrowserServiceTest.ALBUM, new TypeToken<List<CollectionItem>>() {}.getType());
        new CollectionSyncStore().onPageReceived(SyncType.NEW, items);
        List<CollectionTrack> album = ModelController.getInstance().getCollectionItem("a201").getTracks();

        Playlist playlist = Playlist.empty();
        playlist.setTitle("Harbour mix");
        playlist.addTracks(album.subList(0, 1));
        long[] localId = {0};
        PlaylistController.getInstance().savePlaylist(playlist, new PlaylistController.SaveListener() {
            public void onSaved(long id) { localId[0] = id; }
            public void onError(Throwable throwable) {}
        });
        StartRunner.idleUntil(() -> localId[0] != 0);
        long serverId = ModelController.getInstance().findPlaylistServerId(localId[0]);

        TellaTo.getInstance().openOwnedPlaylistById(localId[0]);
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The user scrolls down past the header to the track.
        RecyclerView list = root.findViewById(R.id.tracks);
        StartRunner.idleUntil(() -> {
            list.scrollToPosition(1);
            return StartRunner.shownTexts(root.getWindow().getDecorView()).contains("Quay Song");
        });

        // The row's more button opens the track's menu; a tap on the row plays the playlist from its track.
        TrackRowViewHolder row = (TrackRowViewHolder) list.findViewHolderForAdapterPosition(1);
        assertTrue(row.moreButton.isShown() && row.moreButton.getHeight() > 0 && row.trackRow.getHeight() > 0);
        row.moreButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PlaylistMoreDialog));
        PlaybackTest.connectPlayerService();
        row.trackRow.performClick();
        StartRunner.idleUntil(() -> PlayerController.getInstance().getCurrentTrack() != null);
        assertEquals(301L, PlayerController.getInstance().getCurrentTrack().getTrackID());

        // "Add new tracks only" with the whole album: the open page lists the track that is new.
        Playlist saved = ModelController.getInstance().getPlaylist(localId[0], true);
        saved.addMissingTracks(album);
        PlaylistController.getInstance().savePlaylist(saved, null);
        StartRunner.idleUntil(() -> {
            list.scrollToPosition(2);
            return StartRunner.shownTexts(root.getWindow().getDecorView()).contains("Salt and Neon");
        });
        assertEquals(List.of(301L, 302L), server.getData().playlists.get(serverId).trackIds);

        // Another playlist deleted meanwhile leaves this page open.
        PlaylistController.getInstance().deletePlaylist(ModelController.getInstance().findLocalPlaylistId(elsewhere.id), null);
        StartRunner.idleUntil(() -> ModelController.getInstance().findLocalPlaylistId(elsewhere.id) == null);
        StartRunner.idleUntil(() -> {
            list.scrollToPosition(2);
            return StartRunner.shownTexts(root.getWindow().getDecorView()).contains("Salt and Neon");
        });

        List<String> listed = new ArrayList<>();
        PlaylistController.FanPlaylistsListener profile = new PlaylistController.FanPlaylistsListener() {
            public void onPlaylistsLoaded(List<FanPlaylistData> playlists) {
                playlists.forEach(p -> listed.add(p.getTitle()));
                listed.add("(loaded)");
            }
            public void onError(Throwable throwable) {}
        };
        // A new playlist is private; made public, it shows among the fan's public playlists.
        PlaylistController.getInstance().setPlaylistVisibility(localId[0], false, null);
        StartRunner.idleUntil(() -> !ModelController.getInstance().getPlaylist(localId[0], true).isPrivate());
        PlaylistController.getInstance().fetchFanPlaylists(711, profile);
        StartRunner.idleUntil(() -> listed.contains("(loaded)"));
        assertEquals(List.of("Harbour mix", "(loaded)"), listed);

        // Private again, it leaves them.
        PlaylistController.getInstance().setPlaylistVisibility(localId[0], true, null);
        StartRunner.idleUntil(() -> ModelController.getInstance().getPlaylist(localId[0], true).isPrivate());
        listed.clear();
        PlaylistController.getInstance().fetchFanPlaylists(711, profile);
        StartRunner.idleUntil(() -> listed.contains("(loaded)"));
        assertEquals(List.of("(loaded)"), listed);

        // A cover image is uploaded to the server info's upload URL, then made an image.
        Long[] imageId = {null};
        PlaylistController.getInstance().uploadImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                (id, hash, error) -> imageId[0] = error == null ? id : -1L);
        StartRunner.idleUntil(() -> imageId[0] != null);
        assertEquals(Long.valueOf(9900 + server.getData().uploads.size()), imageId[0]);

        // Deleted, it is gone from the server and the device.
        PlaylistController.getInstance().deletePlaylist(localId[0], null);
        StartRunner.idleUntil(() -> ModelController.getInstance().findLocalPlaylistId(serverId) == null);
        assertFalse(server.getData().playlists.containsKey(serverId));
    }
}
