/*
 * Lists fan playlists from an internal list that grows through addPlaylists. Each row shows the
 * playlist's art, title and a track-count and duration summary, and a tap opens the playlist by ID
 * and records a stats event. The attached RecyclerView is held through a weak reference that is
 * replaced on attach and cleared on detach.
 */
package app.fan.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.playlist.data.FanPlaylistData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import api.Controllers;
import app.stats.StatsController;

public class FanPlaylistAdapter extends RecyclerView.Adapter<FanPlaylistAdapter.PlaylistViewHolder> {

    public interface PlaylistListener {
    }

    /**
     * Held weakly, so the adapter does not keep the requester reachable.
     */
    private final WeakReference<PlaylistListener> listener;
    private final List<FanPlaylistData> playlists;
    /**
     * Starts as an empty reference and only points to a view while the adapter is attached to one.
     */
    private WeakReference<RecyclerView> recyclerView;

    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        SmartArtView artView;
        TextView titleView;
        TextView durationView;

        public PlaylistViewHolder (View container) {
            super(container);

            artView = container.findViewById(R.id.art);
            titleView = container.findViewById(R.id.title);
            durationView = container.findViewById(R.id.duration);
        }

        public void bind(FanPlaylistData playlist) {
            // A custom image takes precedence; otherwise the art view is built from the playlist's
            // track art IDs.
            if (playlist.getCustomImageID() != null) {
                artView.bindCustomImage(playlist.getCustomImageID());
            } else {
                artView.bindArtIds(playlist.getTrackArtIDs());
            }
            titleView.setText(playlist.getTitle());
            // The summary text comes from ViewUtils, built from the track count and duration.
            durationView.setText(
                    Controllers.getViewUtils().getTrackSummary(itemView.getContext(),
                            playlist.getTrackCount(), playlist.getDuration(), true));
        }
    }

    public FanPlaylistAdapter(PlaylistListener requestListener) {
        playlists = new ArrayList<>();
        listener = new WeakReference<>(requestListener);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Only the referent is cleared; the WeakReference object itself stays, so later get calls
        // return null.
        this.recyclerView.clear();
    }

    public void addPlaylists(List<FanPlaylistData> albumData) {
        // Appends after any playlists already held, so positions of existing rows are unchanged.
        playlists.addAll(albumData);
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(R.layout.fan_profile_playlist_item, parent, false);
        return new PlaylistViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        final FanPlaylistData playlist = playlists.get(position);
        holder.bind(playlist);
        // A new listener is set on each bind and captures this position's playlist, so recycled
        // rows open the right one.
        holder.itemView.setOnClickListener(v -> {
            TellaTo.getInstance().openPlaylistById(playlist.getID());
            StatsController.getInstance().recordEvent("unowned_playlist_view_via_profile");
        });

        if (position == playlists.size() - 1) {
            onLastItemBound();
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    private void onLastItemBound() {

    }

}
