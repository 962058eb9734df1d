package app.playlist2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.PlaylistEntry;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Manages the cache of art for playlists shown in Android Auto.
 * Important!!! Bitmaps should only be returned from this cache, not loaded repeatedly. See the "get" comment below.
 *
 *   TODO:
 *       Right now there is no cap on the number of bitmaps we read from the network into memory.
 *
 */
public class PlaylistArtCache implements Observer {
  // singleton
  public static final PlaylistArtCache INSTANCE = new PlaylistArtCache();
  public static PlaylistArtCache getInstance() {
    return INSTANCE;
  }

  /**
   * Registering here is what routes PlaylistsUpdatedEvent and PlaylistDeletedEvent into update().
   */
  public PlaylistArtCache() {
    ModelController.getInstance().getPlaylistUpdates().addObserver(this);
  }

  public static final BCLog LOG = BCLog.UI_LOG;

  /**
   * Keyed by talrevia key. Entries are added only after a successful load and removed when that
   * playlist is played.
   */
  public Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<>()); // talrevia key -> bitmap

  // This load operation is fully synchronous! It should only be done in background thread!
  public static Bitmap loadUserImage(PlaylistEntry playlist) {
    try {
      Uri url = Uri.parse(Image.getURLForPlaylistImage(playlist.getUserImageID()));
      InputStream stream = new URL(url.toString()).openStream();
      Bitmap bitmap = BitmapFactory.decodeStream(stream);
      stream.close();
      // An image that doesn't decode is a failed load.
      if (bitmap == null) {
        return null;
      }

      // crop bitmap to a square
      int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
      // Cuts a square whose side is the shorter edge, centred. An 1200x800 image
      // gives x = 200 and an 800x800 result. A taller image is centred vertically instead.
      return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    } catch (IOException e) {
      LOG.error("Android Auto - failed to parse custom image URI for playlist");
      return null;
    }
  }

  // This load operation is fully synchronous! It should only be done in background thread!
  public static Bitmap createCompositeArtwork(Context context, PlaylistEntry playlist) {
    try {
      List<Long> artIDs = playlist.getArtIDs();

      // No art IDs gives null, so nothing is cached.
      if (artIDs.isEmpty()) {
        return null;
      }

      // Load the needed artwork.
      List<Bitmap> bitmaps = new ArrayList<>(artIDs.size());
      // Every ID is downloaded, but only the first four are drawn.
      for (int i = 0; i < artIDs.size(); i++) {
        Uri url = Uri.parse(Artwork.getUrlForMediaDescription(artIDs.get(i)));
        InputStream stream = new URL(url.toString()).openStream();
        Bitmap artwork = BitmapFactory.decodeStream(stream);
        stream.close();
        if (artwork == null) {
          return null;
        }
        bitmaps.add(artwork);
      }

      Bitmap template = bitmaps.get(0);
      // The result takes the first artwork's size and is cleared to transparent before the slices
      // are drawn.
      Bitmap result = template.copy(Bitmap.Config.ARGB_8888, true);
      result.eraseColor(0);

      int sliceWidth = template.getWidth() / 4;

      Canvas canvas = new Canvas(result);

      for (int i = 0; i < 4; i++) {
        Bitmap artwork;
        final int padding = 6;

        // With one art ID, slice 0 shows it and slices 1 to 3 are a solid colour.
        if (artIDs.size() == 1 && i > 0) { // just show one item if this is the case
          // if there's only one album then use a colored blank instead
          artwork = Bitmap.createBitmap(template.getWidth(), template.getHeight(), Bitmap.Config.ARGB_8888);
          artwork.eraseColor(context.getResources().getColor(R.color.playlist_empty_slice, null));
        } else if (artIDs.size() <= i) {
          // if there are less than four items, then just show all the items and cycle through the list
          artwork = bitmaps.get(i % artIDs.size());
        } else {
          artwork = bitmaps.get(i);
        }

        // For width 400: sliceWidth = 100 and padding = 6. The centre strip 144..244 of each
        // artwork goes into 6..94 for slice 0, so 100 px squeeze into 88 px with 12 px gaps.
        int startX = artwork.getWidth()/2 - (sliceWidth / 2 + padding);
        int x = i * sliceWidth + padding;

        Rect from = new Rect(startX, 0, artwork.getWidth()/2 + (sliceWidth / 2 - padding), artwork.getHeight());
        Rect to = new Rect(x, 0, (i + 1) * sliceWidth - padding, artwork.getHeight());

        canvas.drawBitmap(artwork, from, to, null);
      }

      return result;
    } catch (IOException e) {
      LOG.error("Android Auto - failed to parse artwork URI for playlist");
      return null;
    }
  }

  public final void loadAsync(Context context, PlaylistEntry playlist) {
    if (context == null || playlist == null) {
      return;
    }
    // Each call starts its own thread. Repeated calls for one playlist before the first finishes
    // load it again.
    Runnable createCompositeArt = () -> {
      Bitmap bitmap;

      // A user image takes precedence over the composite.
      if (playlist.getUserImageID() == null) {
        bitmap = createCompositeArtwork(context, playlist);
      } else {
        bitmap = loadUserImage(playlist);
      }

      // A failed load leaves no entry, so the next get() tries again.
      if (bitmap != null) {
        bitmaps.put(playlist.getTalreviaKey(), bitmap);
      }
    };

    // load in a background thread
    new Thread(createCompositeArt).start();
  }

  // Returns the cached bitmap if present, otherwise kicks off an async load and returns null
  public Bitmap get(Context context, PlaylistEntry playlist) {
    // Null means not loaded yet. The caller must ask again later.
    if (bitmaps.containsKey(playlist.getTalreviaKey())) {
      return bitmaps.get(playlist.getTalreviaKey());
    } else {
      loadAsync(context, playlist);
      return null;
    }
  }

  public void preload(Context context, List<String> playlistKeys) {
    for (String key: playlistKeys) {
      if (!bitmaps.containsKey(key)) {
        loadAsync(context, ModelController.getInstance().getPlaylistEntry(key));
      }
    }
  }

  @Override
  public void update(Observable o, Object arg) {
    // Reloads every key in the update, replacing any cached bitmap.
    if (arg instanceof ModelController.PlaylistsUpdatedEvent) { // pre-load all the bitmaps
      List<String> queryIDs = ((ModelController.PlaylistsUpdatedEvent) arg).getKeys();
      Context context = TellaTo.getInstance().getApplicationContext();
      for (String queryID: queryIDs) {
        loadAsync(context, ModelController.getInstance().getPlaylistEntry(queryID));
      }
    } else if (arg instanceof ModelController.PlaylistDeletedEvent) { // clear the cached bitmap
      String queryID = ((ModelController.PlaylistDeletedEvent) arg).getKey();
      // Removing the entry makes the next get() reload it.
      bitmaps.remove(queryID);
    }
  }
}
