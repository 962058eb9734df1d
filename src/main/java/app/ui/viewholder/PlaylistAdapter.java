/*
 * Shows one playlist as a list with a header row first, followed by one row per track or, when the
 * playlist has no tracks, a single message row. The playlist is loaded once in the constructor,
 * and every method reads that same object's track list. View types are 1 for the header, 2 for a
 * track and 3 for the message. Adapter position p > 0 maps to track index p - 1. Each track row is
 * handed a TrackRemoveCallback that holds this adapter and the shared list, so a later removal can
 * change both.
 */
package app.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.Playlist;

import java.util.List;

import app.playlist2.PlaylistActionListener;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final androidx.fragment.app.FragmentManager fragmentManager;
    public final long playlistId;
    public final Playlist playlist;
    public final PlaylistHeaderListener listener;
    public final PlaylistActionListener changeListener;

    public PlaylistAdapter(androidx.fragment.app.FragmentManager fragmentManager,
                           long id,
                           PlaylistHeaderListener listener,
                           PlaylistActionListener changeListener) {
        this.fragmentManager = fragmentManager;
        this.playlistId = id;
        // The second argument to getPlaylist is true here; the result is kept for the adapter's
        // lifetime, so later changes show up only through this same object.
        this.playlist = ModelController.getInstance().getPlaylist(id, true);
        this.listener = listener;
        this.changeListener = changeListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header binds by the playlist key, not by the numeric id given to the constructor.
        List<CollectionTrack> tracks = playlist.getTracks();

        if (position == 0) {
            PlaylistHeaderViewHolder header = (PlaylistHeaderViewHolder) holder;
            header.bind(playlist.getTalreviaKey());
        } else if (tracks.isEmpty()) {
            MessageViewHolder noTracksView = (MessageViewHolder) holder;
            noTracksView.bind();
        } else {
            TrackRowViewHolder trackRow = (TrackRowViewHolder) holder;
            // Header takes position 0, so position 3 reads tracks.get(2).
            CollectionTrack track = tracks.get(position - 1);

            // The callback keeps this holder so that, after a save, the row can be removed at the
            // holder's adapter position at that time.
            trackRow.bind(fragmentManager, track, new TrackRemoveCallback(this, track, holder, tracks));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 1:
                return new PlaylistHeaderViewHolder(inflater.inflate(R.layout.playlist_header_view, parent, false),
                    parent.getContext(),
                    playlistId,
                    listener);
            case 2:
                return new TrackRowViewHolder(inflater.inflate(R.layout.playlist_track_view, parent, false),
                    parent.getContext(),
                    playlistId);
            case 3:
            // Type 3 and any unknown type both produce the message row.
            default: // tutorial view
                return new MessageViewHolder(inflater.inflate(R.layout.playlist_tutorial_view, parent, false), parent.getContext());
        }
    }

    @Override
    public int getItemCount() {
        if(playlist == null){
            // With no playlist, nothing is shown, not even the header.
            return 0;
        }
        if (playlist.getTracks().isEmpty()) {
            // Header plus the single message row.
            return 2;
        } else {
            // Header plus one row per track, e.g. 5 tracks give 6 items.
            return playlist.getTracks().size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getItemCount and onBindViewHolder, which cast holders by these same
        // position rules.
        if (position == 0) {
            return 1;
        } else if (playlist.getTracks().isEmpty()) {
            return 3;
        } else {
            return 2;
        }
    }
}
