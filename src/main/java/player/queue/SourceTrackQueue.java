/*
 * Builds a queue from every track in one library source chosen by Source, starting at the first
 * track. loadSourceTracks reads the model singleton and, per source, concatenates tracks built
 * from collection items, playlists, or the mixed orderable list, in the model's order.
 */
package player.queue;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionOrderable;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.playlist.data.Playlist;

import java.util.ArrayList;
import java.util.List;

public class SourceTrackQueue extends TrackQueue {
  public final Source source;

  public SourceTrackQueue(Source source) {
    // super needs the list first, so the static loader runs before the source field is set.
    super(loadSourceTracks(source), 0);
    this.source = source;
  }

  public Source getSource() {
    return source;
  }

  public static List<TrackInfo> loadSourceTracks(Source source) {
    List<TrackInfo> tracks = new ArrayList<>();
    ModelController model = ModelController.getInstance();
    switch (source) {
      case DOWNLOADS:
        // DOWNLOADS mixes items and playlists in one ordering; orderables of any other type add
        // nothing.
        for (CollectionOrderable itemPlaylist : model.getCollectionOrderables()) {
          if (itemPlaylist instanceof CollectionItem) {
            tracks.addAll(PlayerTrackFactory.buildCollectionTracks((CollectionItem) itemPlaylist, null, null).first);
          } else if (itemPlaylist instanceof Playlist) {
            tracks.addAll(PlayerTrackFactory.buildPlaylistTracks((Playlist) itemPlaylist, null, null).first);
          }
        }
        break;
      case COLLECTION:
        for (CollectionItem item : model.getCollectionItems()) {
          tracks.addAll(PlayerTrackFactory.buildCollectionTracks(item, null, null).first);
        }
        break;
      case PLAYLISTS:
        for (Playlist playlist : model.getPlaylists()) {
          tracks.addAll(PlayerTrackFactory.buildPlaylistTracks(playlist, null, null).first);
        }
        break;
    }
    return tracks;
  }

  public enum Source { COLLECTION, PLAYLISTS, DOWNLOADS }
}
