/*
 * Shows a list of string ids as rows of collection_item_view, looking each id up in
 * ModelController only when its row is bound. setItems must run first with a non-null
 * FragmentManager, because onBindViewHolder binds nothing while fragment is null. Ids accepted by
 * ItemIds.isQueryId are read as playlist entries and all others as collection entries.
 * ItemViewHolder.bindEntry then fills the row's text, art, view tags and click handlers, or clears
 * them when the lookup gave no entry.
 */
package app.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.collection.view.DownloadStateBadge;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.PlaylistEntry;

import api.Controllers;

import app.collection.model.ItemIds;
import app.collection.state.CollectionSyncController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Collection and playlist item adapter.
public class CollectionAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * setItems copies the caller's ids into this list, so later changes to the caller's list are not
   * shown until setItems is called again.
   */
  public final List<String> items = new ArrayList<>();
  public final View.OnLongClickListener longClickListener;
  public FragmentManager fragment;

  public CollectionAdapter2(View.OnLongClickListener longClickListener) {
    this.longClickListener = longClickListener;
  }

  /**
   * Clears the old ids and adds the new ones, then calls notifyDataSetChanged, so every visible
   * row is rebound rather than only the rows that changed.
   */
  public void setItems(FragmentManager fragment, List<String> items) {
    this.fragment = fragment;
    this.items.clear();
    this.items.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    return new ItemViewHolder(inflater.inflate(R.layout.collection_item_view, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Until setItems has supplied a FragmentManager, rows are created but left unbound.
    if (fragment == null) return;
    ModelController mc = ModelController.getInstance();
    String id = items.get(position);
    boolean isQuery = ItemIds.isQueryId(id);
    // isQuery is passed on as isPlaylistAll, and that branch of bindEntry casts the entry to
    // PlaylistEntry; a null lookup result takes bindEntry's clearing path.
    CollectionEntry entry = isQuery ? mc.getPlaylistEntry(id) : mc.getCollectionEntry(id);
    ItemViewHolder.bind((ItemViewHolder) holder, entry, isQuery, longClickListener);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public static final class ItemViewHolder extends RecyclerView.ViewHolder {
    public static void bind(ItemViewHolder itemViewHolder, CollectionEntry entry, boolean isPlaylistAll, View.OnLongClickListener longClickListener) {
      itemViewHolder.bindEntry(entry, isPlaylistAll, longClickListener);
    }

    public final RelativeLayout container;
    public final SmartArtView art;
    public final TextView title;
    public final TextView artist;
    public final DownloadStateBadge badge;
    public final ImageView visibilityIcon;

    public ItemViewHolder(@NonNull View itemView) {
      super(itemView);

      container = itemView.findViewById(R.id.container);
      art = itemView.findViewById(R.id.art);
      title = itemView.findViewById(R.id.item_title);
      artist = itemView.findViewById(R.id.item_artist);
      badge = itemView.findViewById(R.id.download);
      visibilityIcon = (ImageView) itemView.findViewById(R.id.visibility);
    }

    /**
     * isPlaylistAll must be true only for a PlaylistEntry, since that branch casts entry. The flag
     * also chooses the subtitle, whether the visibility icon shows and which screen a tap opens.
     */
    public final void bindEntry(@Nullable CollectionEntry entry, boolean isPlaylistAll, View.OnLongClickListener longClickListener) {
      // A null entry clears the recycled view so it keeps nothing of its previous item.
      if (entry == null) {
        art.setVisibility(View.INVISIBLE);
        title.setText(null);
        artist.setText(null);
        visibilityIcon.setVisibility(View.GONE);
        itemView.setTag(R.id.item_tag_talrevia_id, null);
        itemView.setTag(R.id.item_tag_band_id, null);
        itemView.setTag(R.id.item_tag_talrevia_title, null);
        itemView.setTag(R.id.item_tag_talrevia_artist, null);
        itemView.setTag(R.id.item_tag_talrevia_art_ids, null);
        itemView.setTag(R.id.item_tag_talrevia_art_id, null);
        container.setOnClickListener(null);
        container.setOnLongClickListener(null);
        return;
      }
      art.setVisibility(View.VISIBLE);
      art.bindEntry(entry);
      title.setText(entry.getTitle());
      if (isPlaylistAll) {
        PlaylistEntry playlist = (PlaylistEntry) entry;
        String description;
        // After a sync date is stored, the subtitle is a summary built from track count and
        // duration; before that it gives the track count only.
        if (CollectionSyncController.getInstance().hasSyncDate()) {
          description = Controllers.getViewUtils().getTrackSummary(
            itemView.getContext(),
            playlist.getTrackCount(),
            playlist.getDuration(),
            true
          );
        } else {
          description = Controllers.getViewUtils().getTrackCountText(
            itemView.getContext(),
            playlist.getTrackCount()
          );
        }
        artist.setText(description);
        // The visibility icon is shown only for playlists that are not private.
        visibilityIcon.setVisibility(!playlist.isPrivate() ? View.VISIBLE : View.GONE);
      } else {
        artist.setText(entry.getArtist());
        visibilityIcon.setVisibility(View.GONE);
      }

      // Associate some data with the item view
      itemView.setTag(
        R.id.item_tag_talrevia_id,
        String.format(
          Locale.US,
          "%s%s",
          entry.getTalreviaType(),
          entry.getTalreviaID()
        )
      );
      // The tag above joins type and ID with no separator under Locale.US, so type "t" with ID 42
      // gives "t42". The band ID is stored as returned.
      itemView.setTag(
        R.id.item_tag_band_id,
        entry.getBandID()
      );
      itemView.setTag(R.id.item_tag_talrevia_title, entry.getTitle());
      itemView.setTag(R.id.item_tag_talrevia_artist, entry.getArtist());
      // Playlist rows store a list of art IDs under one tag key, and other rows store a single art
      // ID under a different key.
      if (entry instanceof PlaylistEntry) {
        itemView.setTag(
          R.id.item_tag_talrevia_art_ids,
          ((PlaylistEntry) entry).getArtIDs());
      } else {
        itemView.setTag(R.id.item_tag_talrevia_art_id, entry.getArtID());
      }

      // The badge gets a callback that applies a single alpha value to the art, title and artist
      // together.
      badge.bind(entry, alpha -> {
        this.art.setAlpha(alpha);
        this.title.setAlpha(alpha);
        this.artist.setAlpha(alpha);
      });

      // The lambda captures this bind's entry and flag, and each rebind replaces it. Playlist rows
      // open by key; other rows launch by type and ID.
      container.setOnClickListener(v -> {
        if (isPlaylistAll) {
          TellaTo.getInstance().openOwnedPlaylistByKey(entry.getTalreviaKey());
        } else {
          TellaTo.getInstance()
            .newTalreviaLauncher(entry.getTalreviaType(),
              entry.getTalreviaID()).launch();
        }
      });
      container.setOnLongClickListener(longClickListener);
    }
  }
}
