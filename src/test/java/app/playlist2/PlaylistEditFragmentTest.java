package app.playlist2;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.shared.network.Login;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.sync.SyncController;
import app.user.FanSession;

import standin.api.StandInData;
import standin.api.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Playlists signed in: a new playlist from the empty sheet, "Title needed", then saved to the server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistEditFragmentTest extends StandInTest {

    /** Starts the app and signs the seed fan in, as the sign-in screen does. */
    public static FragmentActivity startSignedIn(StandInServer server) {
        FragmentActivity root = (FragmentActivity) StartRunner.launch();
        StandInData.Account a = server.getData().accounts.values().iterator().next();
        Login.getInstance().loginWithUsername(a.email, a.password, null, new Login.LoginCallback() {
            public void onSuccess() {}
            public void onError(Throwable throwable) {}
        });
        StartRunner.idleUntil(() -> FanSession.getLoggedInFan() != null);
        // The sign-in sync stores the fan's playlists afresh: a playlist saved before it ends gets a new local id.
        StartRunner.idleUntil(() -> SyncController.getInstance().pendingStages != null && SyncController.getInstance().pendingStages.isEmpty());
        return root;
    }

    static PlaylistEditFragment editor(AddToPlaylistSheet sheet) {
        for (Fragment f : sheet.getChildFragmentManager().getFragments()) {
            if (f instanceof PlaylistEditFragment) {
                return (PlaylistEditFragment) f;
            }
        }
        return null;
    }

    @Test
    public void newPlaylistNeedsATitleThenIsSavedOnTheServer() {
        FragmentActivity root = startSignedIn(server);
        AddToPlaylistSheet sheet = AddToPlaylistSheet.newEmptySheet();
        sheet.show(root.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        PlaylistEditFragment editor = editor(sheet);
        assertNotNull(editor);

        // A new playlist comes with a made-up title; cleared, it can't be saved.
        EditText title = editor.getView().findViewById(R.id.edit_title);
        title.setText("");
        editor.binding.toolbarDone.performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(root.getString(R.string.playlist_edit_validation_error_missing_title), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        title.setText("Road songs");
        editor.binding.toolbarDone.performClick();
        StartRunner.idleUntil(() -> server.getData().playlists.values().stream().anyMatch(p -> "Road songs".equals(p.title)));
        StandInData.Playlist saved = server.getData().playlists.values().stream().filter(p -> "Road songs".equals(p.title)).findFirst().get();
        assertEquals(711, saved.fanId);
        StartRunner.idleUntil(() -> ModelController.getInstance().findLocalPlaylistId(saved.id) != null);
        Playlist local = ModelController.getInstance().getPlaylist(ModelController.getInstance().findLocalPlaylistId(saved.id), true);
        assertEquals("Road songs", local.getTitle());
    }

}
