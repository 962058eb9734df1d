/*
 * Builds the queue from one band's collection tracks. loadBandTracks walks the model's collection
 * items in stored order, keeps items whose band ID matches, and appends each item's built tracks.
 */
package player.queue;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.player.data.TrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Track queue that plays all collection tracks from a band.
 */
public class BandTrackQueue extends TrackQueue {
  public final long bandId;

  public BandTrackQueue(long bandId) {
    // The list must exist before super runs, so loading is static; the queue starts at default
    // index 0 with no current track.
    super(loadBandTracks(bandId));
    this.bandId = bandId;
  }

  public static List<TrackInfo> loadBandTracks(long bandId) {
    List<TrackInfo> tracks = new ArrayList<>();
    ModelController model = ModelController.getInstance();
    for (CollectionItem item : model.getCollectionItems()) {
      if (item.getBandID() == bandId) {
        tracks.addAll(PlayerTrackFactory.buildCollectionTracks(item, null, null).first);
      }
    }
    return tracks;
  }
}
