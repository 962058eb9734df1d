/*
 * Hosts the add-to-playlist flow in a bottom sheet whose frame layout holds one child fragment at
 * a time: either an AddToPlaylistDialog picker or a PlaylistEditFragment editor. The static
 * factories build the picker for an item, a track, a playlist, a track list or a string key, while
 * newEmptySheet sets createNewPlaylist so the sheet opens straight into an empty editor. The
 * shared listener lets the picker switch the sheet to the editor or close it. Both show methods
 * replace into R.id.container, so they rely on onCreateView having inflated that layout first.
 */
package app.playlist2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.shared.util.BCLog;

import app.collection.model.ItemIds;

import app.ui.common.FixedBottomSheet;

import java.util.ArrayList;
import java.util.List;

/** Wrapper for AddToPlaylistDialog contents in a FixedBottomSheet container.
 * Use AddToPlaylistSheet.newFor...() to create a sheet */
public class AddToPlaylistSheet extends FixedBottomSheet {
  public static final BCLog LOG = BCLog.UI_LOG;

  /**
   * Stays null when the no-argument constructor is used, which covers newEmptySheet and recreation
   * by the system; showPlaylistPicker checks for this.
   */
  public AddToPlaylistDialog contentFragment;
  public boolean createNewPlaylist = false;

  /**
   * Instance field initializers run before any constructor body, so this is already set when the
   * constructors pass it to the dialog.
   */
  public final AddToPlaylistDialog.AddToPlaylistCallback listener = new AddToPlaylistDialog.AddToPlaylistCallback() {
    @Override
    public void onNewPlaylistRequested(List<CollectionTrack> tracks) {
      showNewPlaylistEditor(tracks);
    }

    @Override
    public void dismiss() {
      AddToPlaylistSheet.this.dismiss();
    }
  };

  public static AddToPlaylistSheet newForItem(@NonNull CollectionItem item) {
    return new AddToPlaylistSheet(item);
  }

  public static AddToPlaylistSheet newForTrack(@NonNull CollectionItem item, @Nullable CollectionTrack track) {
    return new AddToPlaylistSheet(item, track);
  }

  public static AddToPlaylistSheet newForPlaylist(@NonNull Playlist playlist) {
    return new AddToPlaylistSheet(playlist);
  }

  /**
   * Key types are tried in order: query ID as a playlist, then any existing collection entry, then
   * a track ID resolved through its album; anything else logs an error and returns null, so
   * callers must handle null.
   */
  public static AddToPlaylistSheet newForKey(String key) {
    if (ItemIds.isQueryId(key)) {
      return AddToPlaylistSheet.newForPlaylist(ModelController.getInstance().getPlaylistByKey(key, true));
    } else if (ModelController.getInstance().hasCollectionEntry(key)) {
      return AddToPlaylistSheet.newForItem(ModelController.getInstance().getCollectionItem(key));
    } else if (ItemIds.isTrackId(key)) {
      // extract just the numeric ID portion of this key
      long trackID = Long.parseLong(key.substring(1));
      CollectionEntry trackEntry = ModelController.getInstance().getCollectionEntryFor("t", trackID);
      // A track with no collection entry or no album ID falls through to the error path below.
      if (trackEntry != null && trackEntry.getAlbumID() != null) {
        String talreviaKey = "a" + trackEntry.getAlbumID();
        CollectionItem albumItem = ModelController.getInstance().getCollectionItem(talreviaKey);
        // May yield null, which newForTrack accepts.
        CollectionTrack track = albumItem.getTrackByID(trackID);
        return AddToPlaylistSheet.newForTrack(albumItem, track);
      }
    }

    LOG.error("PlaylistBottomSheet - attempted to show add-to-playlist menu with unknown talrevia key");
    return null;
  }

  public static AddToPlaylistSheet newForTracks(@NonNull List<CollectionTrack> tracks) {
    return new AddToPlaylistSheet(tracks);
  }

  public static AddToPlaylistSheet newEmptySheet() {
    AddToPlaylistSheet newSheetWithNoTracks = new AddToPlaylistSheet();
    // Read later in onViewCreated to pick the editor over the picker.
    newSheetWithNoTracks.createNewPlaylist = true;
    return newSheetWithNoTracks;
  }

  // Empty constructor used to start a dialog with an empty playlist editor.
  public AddToPlaylistSheet() {}

  public AddToPlaylistSheet(@NonNull CollectionItem item) {
    contentFragment = new AddToPlaylistDialog(item, listener);
  }

  public AddToPlaylistSheet(@NonNull CollectionItem item, CollectionTrack track) {
    contentFragment = new AddToPlaylistDialog(item, track, listener);
  }

  public AddToPlaylistSheet(@NonNull Playlist playlist) {
    contentFragment = new AddToPlaylistDialog(playlist, listener);
  }

  public AddToPlaylistSheet(@NonNull List<CollectionTrack> tracks) {
    contentFragment = new AddToPlaylistDialog(tracks, listener);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // The mode is chosen each time the view is created.
    if (createNewPlaylist) {
      // Configure for "new playlist" mode.
      showNewPlaylistEditor(new ArrayList<>());
    } else {
      showPlaylistPicker();
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework attaches the returned view itself.
    return inflater.inflate(R.layout.frame_layout, container, false);
  }

  public final void showPlaylistPicker() {
    if (contentFragment == null) {
      // Recreated by the system without its contents; nothing to show.
      dismiss();
      return;
    }
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.container, contentFragment);
    transaction.commit();
  }

  // start a new playlist editor as the contents of the dialog, prepopulated with the given tracks.
  public final void showNewPlaylistEditor(@NonNull List<CollectionTrack> tracks) {
    PlaylistEditFragment editorFragment = new PlaylistEditFragment();
    Bundle args = new Bundle();
    args.putString("playlist_key", "");
    args.putBoolean("launch_in_edit_mode", true);
    args.putBoolean("is_new", true);
    // Track IDs are added only when there are tracks, so an empty list leaves the key absent
    // rather than holding an empty array; two tracks with IDs 5 and 9 give [5, 9].
    if (!tracks.isEmpty()) {
      long[] trackIDs = new long[tracks.size()];
      for (int i = 0; i < tracks.size(); i++) {
        trackIDs[i] = tracks.get(i).getID();
      }
      args.putLongArray("new_playlist_track_ids", trackIDs);
    }
    editorFragment.setArguments(args);
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    // replace removes whatever is in the container, so the picker and editor never show together.
    transaction.replace(R.id.container, editorFragment);
    transaction.commit();
  }
}
