/*
 * Shows the summary line under the playlist header for the playlist's track list. bind picks the
 * text from whether the collection sync controller has a sync date, and both formatters take the
 * context given at construction.
 */
package app.playlist.edit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionTrack;

import java.util.List;

import api.Controllers;
import app.collection.state.CollectionSyncController;

public class DurationViewHolder extends RecyclerView.ViewHolder {
    public final TextView durationView;
    public final Context context;

    public DurationViewHolder(final View itemView, Context context) {
        super(itemView);
        this.context = context;
        durationView = itemView.findViewById(R.id.playlist_duration);
    }

    public void bind(List<CollectionTrack> tracks) {
        final String durationText;
        // With a sync date the whole track list goes to getAlbumSummary; without one only the
        // track count goes to getTrackCountText.
        if (CollectionSyncController.getInstance().hasSyncDate()) {
            durationText = Controllers.getViewUtils().getAlbumSummary(context, tracks, false);
        } else {
            durationText = Controllers.getViewUtils().getTrackCountText(context, tracks.size());
        }
        // The text is recomputed on every bind, so the adapter refreshes this row after each track
        // removal.
        durationView.setText(durationText);
    }
}
