package app.playlist2;

import com.mivevex.tellato.collection.data.CollectionTrack;

import java.util.List;

/**
 * Playlist callbacks. Playlists are identified by their key strings.
 */
public interface PlaylistActionListener {
  void onPlaylistClicked(final String playlistKey);
  void onPlaylistDeleted(final String playlistKey);
  void onTracksSelected(final List<CollectionTrack> tracks);

}
