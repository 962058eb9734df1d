/*
 * Receives the outcome of PlaylistController.savePlaylist() for a PlaylistEditFragment. An error
 * shows a generic save-failure dialog. A success records a stats event, closes the hosting sheet
 * or leaves edit mode, and may show a created snackbar.
 */
package app.playlist2;

import android.app.Dialog;

import api.Controllers;

import app.playlist.PlaylistController;
import app.playlist.edit.PlaylistEditAdapter2;
import app.stats.StatsController;
import app.talrevia.access.TalreviaAlerts;

public class PlaylistSaveCallback implements PlaylistController.SaveListener {

    public final PlaylistEditFragment fragment;

    public PlaylistSaveCallback(PlaylistEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Throwable cause) {
        Dialog errorDialog = TalreviaAlerts.createFailureDialog(fragment.getContext(), TalreviaAlerts.TalreviaActionError.GENERIC_PLAYLIST_SAVE_ERROR);
        if (errorDialog != null) {
            errorDialog.show();
        }
    }

    @Override
    public void onSaved(long localID) {
        StatsController.getInstance().recordEventForLocalId("playlist_saved", localID);
        if (fragment.isBottomSheetShowing()) {
            AddToPlaylistSheet sheet = (AddToPlaylistSheet) fragment.getParentFragment();
            if (sheet != null && sheet.getContext() != null) {
                // An IllegalStateException from dismiss() is ignored, so the remaining steps still run.
                try {
                    sheet.dismiss();
                } catch (IllegalStateException ignored) {
                }
            }
        } else {
            fragment.exitEditMode();
        }

        // Checked after the sheet dismissal or exitEditMode(). exitEditMode() swaps in a
        // PlaylistAdapter, so the snackbar, keyed "q" plus the local ID, appears only while the
        // adapter is still PlaylistEditAdapter2.
        if (fragment.adapter instanceof PlaylistEditAdapter2) {
            Controllers.getViewUtils().showPlaylistCreatedSnackbar(fragment.requireActivity(), fragment.playlist.getTitle(), "q" + localID);
        }
    }
}
