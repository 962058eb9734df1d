/*
 * Runs on the main thread after a successful save. It drops the track from the playlist, animates
 * its row out and refreshes the header, then reports the track list to the change listener.
 */
package app.ui.viewholder;

public class RemoveTrackRunnable implements Runnable {
    public final TrackRemoveCallback callback;

    public RemoveTrackRunnable(TrackRemoveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.adapter.playlist.getTracks().remove(this.callback.track);
        // Uses the holder's adapter position at run time, which may differ from the position at
        // bind.
        this.callback.adapter.notifyItemRemoved(this.callback.holder.getAdapterPosition());
        // Rebinds the header so its track summary reflects the removal.
        this.callback.adapter.notifyItemChanged(0);

        this.callback.adapter.changeListener.onTracksChanged(this.callback.tracks);
    }
}
