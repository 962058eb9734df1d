/*
 * Receives the result of saving a playlist after a track removal. On error it shows a generic
 * save-failure dialog if one is created. On success it posts RemoveTrackRunnable to the main
 * looper, so the list and adapter are changed on the main thread whichever thread calls onSaved.
 */
package app.ui.viewholder;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.tellato.collection.data.CollectionTrack;

import java.util.List;

import app.playlist.PlaylistController;
import app.talrevia.access.TalreviaAlerts;

public class TrackRemoveCallback implements PlaylistController.SaveListener {
    public final PlaylistAdapter adapter;
    public final CollectionTrack track;
    public final RecyclerView.ViewHolder holder;
    /**
     * The same list object the adapter read from the playlist; it is passed to onTracksChanged
     * after the removal.
     */
    public final List tracks;

    public TrackRemoveCallback(PlaylistAdapter adapter, CollectionTrack track, RecyclerView.ViewHolder holder, List tracks) {
        this.adapter = adapter;
        this.track = track;
        this.holder = holder;
        this.tracks = tracks;
    }

    @Override
    public void onError(Throwable ex) {
        // The dialog uses the row's context; if the factory returns null, nothing is shown.
        Dialog dialog = TalreviaAlerts.createFailureDialog(holder.itemView.getContext(), TalreviaAlerts.TalreviaActionError.GENERIC_PLAYLIST_SAVE_ERROR);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onSaved(long id) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new RemoveTrackRunnable(this));
    }
}
