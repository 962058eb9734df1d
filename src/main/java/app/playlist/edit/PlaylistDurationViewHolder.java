/*
 * Fills the playlist's summary line in the edit list, and chooses its text by whether the
 * collection has been synced.
 */
package app.playlist.edit;

import api.Controllers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.collection.state.CollectionSyncController;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionTrack;

import java.util.List;

public class PlaylistDurationViewHolder extends RecyclerView.ViewHolder {

  public final Context context;
  public final TextView durationView;

  public PlaylistDurationViewHolder(final View itemView, final Context context) {
    super(itemView);

    this.context = context;
    this.durationView = itemView.findViewById(R.id.playlist_duration);
  }

  public void bindDuration(final List<CollectionTrack> collectionItems) {
    String durationText;
    // With a sync date, the text is the full album summary over all given tracks. Without one, it
    // falls back to a plain count: a list of 12 tracks shows only the text for 12 tracks.
    if (CollectionSyncController.getInstance().hasSyncDate()) {
      durationText = Controllers.getViewUtils().getAlbumSummary(context, collectionItems, true);
    } else {
      durationText = Controllers.getViewUtils().getTrackCountText(context, collectionItems.size());
    }
    durationView.setText(durationText);
  }
}
