/*
 * Binds one track row in the playlist edit list: art, title, an optional album line, and an artist
 * line built from a string resource.
 */
package app.playlist.edit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.collection.data.CollectionTrack;

import util.StringUtils;

public class PlaylistTrackViewHolder extends RecyclerView.ViewHolder {

  public final Context context;

  public final SmartArtView artView;
  public final TextView titleView;
  public final TextView albumView;
  public final TextView artistView;

  public String albumTitle;
  public Long trackId;

  public PlaylistTrackViewHolder(final View itemView, final Context context) {
    super(itemView);

    this.context = context;

    artView = itemView.findViewById(R.id.art);
    titleView = itemView.findViewById(R.id.title);
    albumView = itemView.findViewById(R.id.album);
    artistView = itemView.findViewById(R.id.artist);
  }

  public void bindTrack(final CollectionTrack track) {
    // Art is rebound only for a fresh holder or a different track ID, so rebinding the same track
    // leaves the current art in place.
    if (trackId == null || trackId != track.getID()) {
      artView.bindCollectionArt(track.getArtID());
    }
    trackId = track.getID();
    titleView.setText(track.getTitle());
    // The album title is stored in the field as it is checked. An empty one hides and clears the
    // album view, so a recycled row shows no stale album.
    if (StringUtils.isEmpty(albumTitle = track.getAlbumTitle())) {
      albumView.setVisibility(View.GONE);
      albumView.setText("");
    } else {
      albumView.setVisibility(View.VISIBLE);
      albumView.setText(albumTitle);
    }
    artistView.setText(String.format(context.getString(R.string.queue_by_artist_name), track.getBandName()));
  }
}
