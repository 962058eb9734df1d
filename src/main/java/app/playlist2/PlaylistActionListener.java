package app.playlist2;

import com.mivevex.tellato.collection.data.CollectionTrack;

import java.util.List;

/**
 * Callbacks for edits to a playlist: its title, its description and its track list.
 */
public interface PlaylistActionListener {
  void onTitleChanged(final String title);
  void onDescriptionChanged(final String description);
  void onTracksChanged(final List<CollectionTrack> tracks);

}
