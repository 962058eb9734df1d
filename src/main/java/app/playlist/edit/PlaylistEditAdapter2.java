/*
 * Lays out the playlist edit screen as one RecyclerView list whose rows depend on whether the
 * playlist has tracks. getItemViewType and onBindViewHolder follow the same position rules, so
 * each cast in binding matches the holder built by onCreateViewHolder. With tracks, the rows are
 * art, title and duration, then one row per track. With no tracks, only the title row is shown.
 * Title edits go out through one TextWatcher, which is handed to every title holder.
 */
package app.playlist.edit;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.playlist.data.Playlist;

import app.playlist2.PlaylistActionListener;

public class PlaylistEditAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final int VIEW_TYPE_PLAYLIST_ART = 1;
  private static final int VIEW_TYPE_PLAYLIST_TITLE = 2;
  private static final int VIEW_TYPE_DURATION = 3;
  private static final int VIEW_TYPE_TRACK = 4;

  public final Playlist playlist;
  public final TextWatcher titleWatcher;

  public PlaylistEditAdapter2(final Playlist playlist, final PlaylistActionListener listener) {
    this.playlist = playlist;
    this.titleWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Sends the whole current text on each change, not just the edited span.
        listener.onTitleChanged(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    if (hasTracks()) {
      if (position == 0) {
        ((PlaylistArtViewHolder)holder).bindArt(playlist);
      } else if (position == 1) {
        PlaylistTitleViewHolder titleViewHolder = (PlaylistTitleViewHolder)holder;
        titleViewHolder.bindTitle(playlist.getTitle());
      }else if (position == 2) {
        PlaylistDurationViewHolder durationViewHolder = (PlaylistDurationViewHolder)holder;
        durationViewHolder.bindDuration(playlist.getTracks());
      } else {
        // Tracks start after the three header rows, so position p maps to index p - 3. With two
        // tracks, positions 3 and 4 read indices 0 and 1.
        final CollectionTrack track = playlist.getTracks().get(position - 3);
        ((PlaylistTrackViewHolder)holder).bindTrack(track);
      }
    } else {
      ((PlaylistTitleViewHolder)holder).bindTitle(playlist.getTitle());
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if (viewType == VIEW_TYPE_PLAYLIST_ART) {
      return new PlaylistArtViewHolder(inflater.inflate(R.layout.playlist_new_art_view, parent, false));
    } else if (viewType == VIEW_TYPE_PLAYLIST_TITLE) {
      // hasTracks() is read when the holder is created, so a title holder's editable flag reflects
      // the track state at that moment.
      return new PlaylistTitleViewHolder(inflater.inflate(R.layout.playlist_new_view, parent, false), parent.getContext(), titleWatcher, hasTracks());
    } else if (viewType == VIEW_TYPE_DURATION) {
      return new PlaylistDurationViewHolder(inflater.inflate(R.layout.playlist_new_duration_view, parent, false), parent.getContext());
    } else {
      return new PlaylistTrackViewHolder(inflater.inflate(R.layout.playlist_new_track_view, parent, false), parent.getContext());
    }
  }

  public final boolean hasTracks() {
    return playlist.getTracks().size() > 0;
  }

  @Override
  public int getItemCount() {
    if (hasTracks()) {
      // Three header rows plus one per track, so 4 tracks give 7 rows.
      return 3 + playlist.getTracks().size();
    } else {
      // An empty playlist shows just the title row.
      return 1;
    }

  }

  @Override
  public int getItemViewType(final int position) {
    if (hasTracks()) {
      if (position == 0) {
        return VIEW_TYPE_PLAYLIST_ART;
      } else if (position == 1) {
        return VIEW_TYPE_PLAYLIST_TITLE;
      } else if (position == 2) {
        return VIEW_TYPE_DURATION;
      } else {
        return VIEW_TYPE_TRACK;
      }
    } else {
      return VIEW_TYPE_PLAYLIST_TITLE;
    }
  }
}
