/*
 * Shows a playlist's artwork in its row of the edit list, either a user-chosen image when the
 * playlist has one or art built from its tracks' art IDs.
 */
package app.playlist.edit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.playlist.data.Playlist;

public class PlaylistArtViewHolder extends RecyclerView.ViewHolder {

  public final SmartArtView artView;

  public PlaylistArtViewHolder(final View itemView) {
    super(itemView);

    artView = itemView.findViewById(R.id.art);
  }

  public void bindArt(final Playlist playlist) {
    // A non-null user image ID takes precedence over the track art.
    if (playlist.getUserImageID() != null) {
      artView.bindCustomImage(playlist.getUserImageID());
    } else {
      artView.bindArtIds(playlist.getTrackArtIDs());
    }
  }
}
