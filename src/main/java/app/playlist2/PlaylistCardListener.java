/*
 * Routes the playlist header buttons to the owning PlaylistEditFragment. Edit toggles between edit
 * and view mode, and download reuses the fragment's onDownloadClick listener. More opens a
 * PlaylistMoreDialog, and play either toggles playback or asks to clear the queue first. The
 * listener keeps only the fragment reference, so each click reads the fragment's fields as they
 * are at tap time.
 */
package app.playlist2;

import android.view.View;

import app.collection.menu.TalreviaActions;
import app.talrevia.access.TalreviaAlerts;
import app.ui.viewholder.PlaylistHeaderListener;

import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;

import java.util.Objects;

public class PlaylistCardListener implements PlaylistHeaderListener {

    public final PlaylistEditFragment fragment;

    public PlaylistCardListener(PlaylistEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onEditClick(View button) {
        if (fragment.isEditMode()) {
            fragment.exitEditMode();
        } else {
            fragment.enterEditMode();
        }
    }

    @Override
    public void onDownloadClick(View button) {
        fragment.onDownloadClick.onClick(button);
    }

    @Override
    public void onMoreClick(View button) {
        TalreviaActions.TalreviaRequest talrevia = new TalreviaActions.TalreviaRequest(TalreviaActions.TalreviaKind.PLAYLIST, null);
        // fragment.playlist is read on each tap, so after reloadPlaylist() the dialog gets the
        // reloaded object.
        PlaylistMoreDialog dialog = new PlaylistMoreDialog(fragment.playlist, talrevia);
        dialog.show(fragment.requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onPlayClick(View button) {
        PlayerController playerController = PlayerController.getInstance();
        TrackInfo currentTrack = playerController.getCurrentTrack();
        // Tapping play on the playlist already loaded toggles play and pause. Any other playlist
        // starts only after showClearQueueOwnedDialog reports success.
        if (currentTrack != null && Objects.equals(currentTrack.getPlaylistID(), fragment.playlistId)) {
            playerController.playPause();
        } else {
            TalreviaAlerts.showClearQueueOwnedDialog(fragment.getContext(), success -> {
                if (success) {
                    playerController.playPlaylistFrom(fragment.playlistKey, null, null);
                }
            });
        }
    }
}
