/*
 * Binds one track row in a reorderable playlist editor: art, number, text, a private warning, a
 * remove button and a drag handle. Pressing the handle passes the holder to the supplied
 * ItemTouchHelper at once. liftCard gives the dragged card its raised look, and resetScale
 * restores it. The track ID and album title are kept in fields between binds.
 */
package app.playlist.edit;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.collection.data.CollectionTrack;

import java.util.Locale;

import util.StringUtils;

public class TrackEditViewHolder extends RecyclerView.ViewHolder {

  public final Context context;
  public final LinearLayout container;
  public final ImageView removeButton;
  public final TextView trackNumber;
  public final SmartArtView art;
  public final LinearLayout metadataContainer;
  public final TextView titleView;
  public final TextView albumView;
  public final TextView artistView;
  public final View dragHandle;
  public final LinearLayout privateWarning;

  public Long trackId;
  public String albumTitle;

  public final ItemTouchHelper dragListener;

  public TrackEditViewHolder(final View itemView, final Context context, final ItemTouchHelper dragListener) {
    super(itemView);

    this.dragListener = dragListener;

    this.context = context;

    this.container = itemView.findViewById(R.id.container);
    this.removeButton = itemView.findViewById(R.id.remove);
    this.trackNumber = itemView.findViewById(R.id.track_number);
    this.art = itemView.findViewById(R.id.art);
    this.metadataContainer = itemView.findViewById(R.id.track_metadata_container);
    this.titleView = itemView.findViewById(R.id.title);
    this.albumView = itemView.findViewById(R.id.album);
    this.artistView = itemView.findViewById(R.id.artist);
    this.dragHandle = itemView.findViewById(R.id.drag);
    this.privateWarning = itemView.findViewById(R.id.private_warning);
  }

  /**
   * Restores full size and opacity, undoing liftCard.
   */
  public void resetScale() {
    container.setScaleX(1f);
    container.setScaleY(1f);
    container.setAlpha(1f);
  }

  public void bindTrack(final FragmentManager fragment, final CollectionTrack track, final PlaylistEditAdapter.RemoveTrackClickListener removeTrackClickListener, final int trackNumber) {
    // Only a new holder or a different track ID triggers an art reload.
    if (trackId == null || trackId != track.getID()) {
      art.bindCollectionArt(track.getArtID());
    }
    // The accessibility description combines the title, album and album artist into one sentence,
    // so screen readers read the metadata as a whole.
    metadataContainer.setContentDescription(String.format(context.getString(R.string.track_name_from_album_name_by_artist_name), track.getTitle(), track.getAlbumTitle(), track.getAlbumArtist()));
    trackId = track.getID();

    removeButton.setOnClickListener(removeTrackClickListener);
    setTrackNumber(trackNumber);
    titleView.setText(track.getTitle());
    if (StringUtils.isEmpty(albumTitle = track.getAlbumTitle())) {
      albumView.setVisibility(View.GONE);
      albumView.setText("");
    } else {
      albumView.setVisibility(View.VISIBLE);
      albumView.setText(albumTitle);
    }
    artistView.setText(String.format(context.getString(R.string.queue_by_artist_name), track.getBandName()));
    // The warning shows only for tracks that are not visible in public playlists.
    privateWarning.setVisibility(track.isVisibleInPublicPlaylists() ? View.GONE : View.VISIBLE);
    // Each bind replaces the previous listener. Returning true consumes every event on the handle.
    dragHandle.setOnTouchListener((v, event) -> {
      switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
              // Pressing starts the drag at once, without a long press. startDrag only works when
              // the helper is attached to the list and its callback allows dragging.
              dragListener.startDrag(TrackEditViewHolder.this);
              break;
          case MotionEvent.ACTION_UP:
              // Releasing reports a click, so accessibility services still treat the handle as
              // clickable.
              v.performClick();
              break;
      }
      return true;
    });
  }

  public void liftCard() {
    // Scales the card to 110% and makes it 70% opaque.
    container.setScaleX(1.1f);
    container.setScaleY(1.1f);
    container.setAlpha(0.7f);
  }

  public void setTrackNumber(final int number) {
    // Locale.US keeps the digits ASCII in every locale, so 3 becomes "3.".
    trackNumber.setText(String.format(Locale.US, "%d.", number));
  }
}
