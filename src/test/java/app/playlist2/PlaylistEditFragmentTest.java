package app.playlist2;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.root.RootActivity;
import com.mivevex.shared.network.Login;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.playlist.edit.AddDescriptionHolder;
import app.playlist.edit.DescriptionEditorSheet;
import app.playlist.edit.DescriptionViewHolder;
import app.playlist.edit.PlaylistEditAdapter;
import app.sync.SyncController;
import app.user.FanSession;

import standin.api.StandInData;
import standin.api.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Playlists signed in: a new playlist from the empty sheet, "Title needed", then saved to the server, then given a description in the editor. */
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

        // Opened for edit, a description added through the add-description row takes its place, and a
        // tap on it opens the editor with the text as typed.
        sheet.dismiss();
        TellaTo.getInstance().openOwnedPlaylistForEdit(local.getTalreviaKey());
        ((RootActivity) root).onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        StartRunner.idleUntil(() -> ownedEditor(root) != null && ownedEditor(root).adapter instanceof PlaylistEditAdapter);
        PlaylistEditFragment owned = ownedEditor(root);
        RecyclerView list = owned.binding.tracks;
        StartRunner.idleUntil(() -> {
            list.scrollToPosition(2);
            return list.findViewHolderForAdapterPosition(2) instanceof AddDescriptionHolder;
        });
        ((AddDescriptionHolder) list.findViewHolderForAdapterPosition(2)).addDescriptionButton.performClick();
        StartRunner.idleUntil(() -> descriptionEditor(owned) != null);
        DescriptionEditorSheet adding = descriptionEditor(owned);
        adding.descriptionEdit.setText("Hi");
        adding.doneButton.performClick();
        StartRunner.idleUntil(() -> descriptionEditor(owned) == null && list.findViewHolderForAdapterPosition(2) instanceof DescriptionViewHolder);
        DescriptionViewHolder row = (DescriptionViewHolder) list.findViewHolderForAdapterPosition(2);
        row.itemView.findViewById(R.id.playlist_description_box).performClick();
        StartRunner.idleUntil(() -> descriptionEditor(owned) != null);
        DescriptionEditorSheet editing = descriptionEditor(owned);
        assertEquals("Hi", editing.descriptionEdit.getText().toString());
        // Edited again, row 2 is bound once more and shows the new text.
        editing.descriptionEdit.setText("Hi there");
        editing.doneButton.performClick();
        StartRunner.idleUntil(() -> descriptionEditor(owned) == null && list.findViewHolderForAdapterPosition(2) instanceof DescriptionViewHolder
            && "  Hi there".equals(((DescriptionViewHolder) list.findViewHolderForAdapterPosition(2)).descriptionView.getText().toString()));
    }

    static PlaylistEditFragment ownedEditor(FragmentActivity root) {
        return ownedEditor(root.getSupportFragmentManager().getFragments());
    }

    static PlaylistEditFragment ownedEditor(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof PlaylistEditFragment && ((PlaylistEditFragment) f).editMode && f.isAdded()) {
                return (PlaylistEditFragment) f;
            }
            PlaylistEditFragment nested = f.isAdded() ? ownedEditor(f.getChildFragmentManager().getFragments()) : null;
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    static DescriptionEditorSheet descriptionEditor(PlaylistEditFragment editor) {
        for (Fragment f : editor.getParentFragmentManager().getFragments()) {
            if (f instanceof DescriptionEditorSheet && f.isAdded()) {
                return (DescriptionEditorSheet) f;
            }
        }
        return null;
    }

}
