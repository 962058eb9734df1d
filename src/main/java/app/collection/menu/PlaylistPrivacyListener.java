/*
 * Reports the result of a playlist visibility request. Success shows a snackbar with the stored
 * playlist's title and key, and failure shows the make-private failure dialog on the stored
 * context.
 */
package app.collection.menu;

import android.app.Dialog;
import android.content.Context;

import com.mivevex.tellato.playlist.data.Playlist;

import api.Controllers;
import app.playlist.PlaylistController;
import app.talrevia.access.TalreviaAlerts;

/**
 * Reports the result of making a playlist private. It holds the context strongly, unlike the
 * listeners in TalreviaActions.
 */
public class PlaylistPrivacyListener implements PlaylistController.VisibilityListener {

    private final Context context;
    private final Playlist playlist;
    private final String key;

    public PlaylistPrivacyListener(Context newContext, Playlist newPlaylist, String newKey) {
        context = newContext;
        playlist = newPlaylist;
        key = newKey;
    }

    @Override
    public void onVisibilityChanged(long localID, boolean isPrivate) {
        // Both callback arguments are ignored. The snackbar text comes from the playlist object
        // and key captured at construction, not from the reported local ID or flag.
        Controllers.getViewUtils().showPlaylistPrivateSnackbar(this.context, this.playlist.getTitle(), this.key);
    }

    @Override
    public void onError(Throwable error) {
        // The failure dialog is always the make-private one, whatever the error was; the null
        // check skips showing when the factory returns no dialog.
        Dialog dialog = TalreviaAlerts.createFailureDialog(context,
                TalreviaAlerts.TalreviaActionError.CANT_MAKE_PLAYLIST_PRIVATE);
        if (dialog != null) {
            dialog.show();
        }
    }
}
