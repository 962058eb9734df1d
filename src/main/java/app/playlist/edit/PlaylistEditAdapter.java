/*
 * Adapter for the playlist editor. It has four fixed rows (art at 0, title at 1, description at 2,
 * duration at 3), followed by one row per track starting at position 4, so a track's list index is
 * always its position minus 4. Edits are written straight into the shared Playlist and reported to
 * the PlaylistActionListener: the title on each keystroke, moves through moveItem and removals
 * through RemoveTrackClickListener. The uploadingImage flag and the playlist's image fields drive
 * the art row.
 */
package app.playlist.edit;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.playlist.data.Playlist;

import java.util.Collections;
import java.util.List;

import app.playlist2.PlaylistActionListener;
import util.StringUtils;

public class PlaylistEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Playlist playlist;
    /**
     * One watcher is shared with the title holder, and TitleViewHolder detaches it during
     * bindTitle so that setting the text does not report a title change.
     */
    public final TextWatcher titleWatcher;

    public final FragmentManager fragmentManager;
    public final View.OnClickListener artClickListener;
    public boolean uploadingImage = false;

    public final PlaylistActionListener editListener;

    public final ItemTouchHelper dragHelper;

    public PlaylistEditAdapter(FragmentManager fragmentManager, Playlist playlist, View.OnClickListener artClickListener, PlaylistActionListener editListener, ItemTouchHelper dragHelper) {
        super();

        this.fragmentManager = fragmentManager;
        this.playlist = playlist;
        this.artClickListener = artClickListener;

        this.dragHelper = dragHelper;
        this.editListener = editListener;
        // Each keystroke passes the new title to onTitleChanged and writes it into the
        // playlist.
        titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newTitle = s.toString();
                editListener.onTitleChanged(newTitle);
                playlist.setTitle(newTitle);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        };
    }

    /**
     * The tracks plus the four fixed rows (art, title, description, duration).
     * @return The total number of rows.
     */
    @Override
    public int getItemCount() {
        return playlist.getTracks().size() + 4;
    }

    public List<CollectionTrack> getTracks() {
        return playlist.getTracks();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return 1;  // art view
        if (position == 1) return 2;  // title view
        // The type is 3 for an empty description and 6 otherwise. Because the type changes with
        // the description, the RecyclerView creates a holder of the matching class.
        if (position == 2) return StringUtils.isEmpty(playlist.getDescription()) ? 3 : 6; // description
        if (position == 3) return 4;  // song count
        return 5; // song
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == 1) {
            View artView = inflater.inflate(R.layout.playlist_edit_art_view, parent, false);
            return new ArtViewHolder(artView);
        } else if (viewType == 2) {
            View titleEdit = inflater.inflate(R.layout.playlist_edit_title_view, parent, false);
            return new TitleViewHolder(titleEdit, titleWatcher);
        } else if (viewType == 3 || viewType == 6) {
            // The layout follows the view type, which is 3 only when the description is empty.
            // Binding casts row 2 to DescriptionViewHolder only when it is non-empty (type 6).
            if (viewType == 3) {
                View addDescriptionView = inflater.inflate(R.layout.playlist_add_description_view, parent, false);
                return new AddDescriptionHolder(addDescriptionView, editListener, fragmentManager);
            } else {
                View descriptionView = inflater.inflate(R.layout.playlist_edit_description_view, parent, false);
                return new DescriptionViewHolder(descriptionView, editListener, fragmentManager, playlist.getDescription());
            }
        } else if (viewType == 4) {
            return new DurationViewHolder(inflater.inflate(R.layout.playlist_edit_duration_view, parent, false), parent.getContext());
        } else {
            View songView = inflater.inflate(R.layout.playlist_edit_track_view, parent, false);
            return new TrackEditViewHolder(songView, parent.getContext(), dragHelper);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The track number passed to the holder is position - 1 - 2: the first track at position 4
        // gets 1, and the track at position 7 gets 4.
        final int kTitleRow = 1;

        if (position == 0) {
            ((ArtViewHolder) holder).bind(playlist, uploadingImage, artClickListener);
        } else if (position == 1) {
            ((TitleViewHolder) holder).bindTitle(playlist.getTitle());
        }
        else if (position == 2) {
            // An empty description means the add-description row, which has nothing to bind.
            if (!StringUtils.isEmpty(playlist.getDescription())) {
                ((DescriptionViewHolder) holder).setDescription(playlist.getDescription());
            }
        }
        else if (position == 3) {
            ((DurationViewHolder) holder).bind(getTracks());
        }
        else {
            // Position 4 maps to track index 0.
            CollectionTrack track = getTracks().get(position - 4);
            ((TrackEditViewHolder) holder).bindTrack(fragmentManager, track, new RemoveTrackClickListener(track), position - kTitleRow - 2);

        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        List<CollectionTrack> tracks = playlist.getTracks();
        // Art ids are read before and after the swap; the art row is redrawn only if the swap
        // changed that list.
        List<Long> oldArtIds = playlist.getTrackArtIDs();

        // Both arguments are adapter positions, so 4 is subtracted to get list indices; a position
        // below 4 would give a negative index and Collections.swap would throw.
        Collections.swap(tracks, fromPosition - 4, toPosition - 4);

        List<Long> newArtIds = playlist.getTrackArtIDs();

        notifyItemMoved(fromPosition, toPosition);

        if (!oldArtIds.equals(newArtIds)) {
            notifyItemChanged(0);
        }

        // The same list object that was just reordered is passed on.
        editListener.onTracksChanged(tracks);
    }

    public class RemoveTrackClickListener implements View.OnClickListener {
        public final CollectionTrack track;

        public RemoveTrackClickListener(CollectionTrack track) {
            this.track = track;
        }

        @Override
        public void onClick(View v) {
            final List<CollectionTrack> tracks = getTracks();
            // The index is read before removal so that index + 4 names the row that disappeared.
            // The art and duration rows are refreshed because both depend on the track list.
            final int index = getTracks().indexOf(track);
            tracks.remove(track);

            notifyItemRemoved(index + 4);
            notifyItemChanged(0);
            notifyItemChanged(3);

            editListener.onTracksChanged(tracks);
        }
    }

    /**
     * Only an actual change triggers a redraw of the art row.
     */
    public void setUploading(boolean uploading) {
        if (uploadingImage != uploading) {
            uploadingImage = uploading;
            notifyItemChanged(0);
        }
    }

    /**
     * Storing the image and clearing the upload flag together means the redraw shows the new
     * custom image instead of the spinner.
     */
    public void onImageChanged(Long imageId, String href) {
        uploadingImage = false;
        playlist.setUserImageID(imageId, href);
        notifyItemChanged(0);
    }
}
