/*
 * Lists playlist keys under a leading row and looks each key up as a PlaylistEntry when it is
 * bound. With playlists present, row 0 is the new-playlist row and the rest are playlists. With
 * none, the single row is either the new-playlist row or an empty-state row, chosen by
 * showNewPlaylistRow. setPlaylists replaces the keys and rebinds everything. The three holders
 * handle their own clicks: the new-playlist row checks the network at tap time, playlist rows
 * forward to the caller's listeners, and the empty row opens a sheet or the collection, depending
 * on the sign-in state when the holder was created.
 */
package app.collection;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.collection.view.DownloadStateBadge;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.PlaylistEntry;
import com.mivevex.shared.platform.Platform;

import api.Controllers;

import app.auth.LoginController;

import app.collection.state.CollectionSyncController;

import androidx.core.content.ContextCompat;

import ui.auth.LoginClickListener;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.talrevia.access.TalreviaAlerts;

import app.playlist2.AddToPlaylistSheet;

public class PlaylistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These instance constants still work as case labels below, because final int fields with
     * constant initializers are constant expressions.
     */
    public final int VIEW_TYPE_NEW = 0;
    public final int VIEW_TYPE_ITEM = 1;
    public final int VIEW_TYPE_EMPTY = 2;

    public final FragmentManager fragment;
    public final List<String> playlists;
    public final View.OnLongClickListener longClickListener;
    public final View.OnClickListener clickListener;
    public final View.OnClickListener newPlaylistClickListener;
    /**
     * Consulted only when there are no playlists; it then picks which single row appears.
     */
    public final boolean showNewPlaylistRow;

    public PlaylistListAdapter(FragmentManager fragment, boolean showMakePlaylistRow,
                               View.OnClickListener clickListener, View.OnLongClickListener longClickListener,
                               View.OnClickListener newPlaylistClickListener) {
        this.fragment = fragment;
        playlists = new ArrayList<>();
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;
        this.newPlaylistClickListener = newPlaylistClickListener;
        showNewPlaylistRow = showMakePlaylistRow;
    }

    @Override
    public int getItemCount() {
        // There is always one row: with 3 playlists the count is 4, the leading row plus three,
        // and with none it is 1.
        if (playlists.isEmpty()) {
            return 1;
        } else {
            return playlists.size() + 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ModelController modelController = ModelController.getInstance();

        switch (getItemViewType(position)) {
            case VIEW_TYPE_NEW:
                ((NewPlaylistViewHolder) holder).bindClick();
                break;
            // Positions shift by one for the leading row, so position 1 binds playlists.get(0) and
            // position 3 binds playlists.get(2).
            case VIEW_TYPE_ITEM:
                ((PlaylistViewHolder) holder).bind(
                        modelController.getPlaylistEntry(playlists.get(position - 1)));
                break;
            // Re-evaluated on each bind, so the login prompt follows the current sign-in state.
            case VIEW_TYPE_EMPTY:
                ((EmptyPlaylistViewHolder) holder).updateVisibility();
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType comes from getItemViewType; any value other than NEW or ITEM builds the
        // empty-state row.
        if (viewType == VIEW_TYPE_NEW) {
            return new NewPlaylistViewHolder(
                    inflater.inflate(R.layout.new_playlist_item_view, parent, false),
                    newPlaylistClickListener);
        } else if (viewType == VIEW_TYPE_ITEM) {
            return new PlaylistViewHolder(
                    inflater.inflate(R.layout.playlist_item_view, parent, false),
                    clickListener,
                    longClickListener);
        } else {
            return new EmptyPlaylistViewHolder(
                    inflater.inflate(R.layout.no_playlists_item_view, parent, false), fragment);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Worked cases: with playlists, position 0 is NEW; with no playlists and
        // showNewPlaylistRow false, the single row is NEW; with no playlists and
        // showNewPlaylistRow true, it is EMPTY; every other position is an ITEM.
        if ((position == 0 && !playlists.isEmpty())
             || (!showNewPlaylistRow && playlists.isEmpty())) {
            return VIEW_TYPE_NEW;
        } else if (playlists.isEmpty()) {
            return VIEW_TYPE_EMPTY;
        }
        return VIEW_TYPE_ITEM;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setPlaylists(List<String> items) {
        playlists.clear();
        playlists.addAll(items);
        notifyDataSetChanged();
    }

    public static final class NewPlaylistViewHolder extends RecyclerView.ViewHolder {
        public final Context context;
        public final LinearLayout container;
        public final View.OnClickListener listener;

        public NewPlaylistViewHolder(View view, View.OnClickListener clickListener) {
            super(view);
            context = view.getContext();
            container = view.findViewById(R.id.container);
            listener = clickListener;
        }

        /**
         * The listener is replaced on every bind, so the container never holds more than one.
         */
        public void bindClick() {
            container.setOnClickListener(view -> {
                // Connectivity is read when the row is tapped, not when it is bound, so a row
                // bound while offline works once the network returns.
                if (Platform.getNetwork().isConnected()) {
                    listener.onClick(view);
                } else {
                    Dialog failureDialog = TalreviaAlerts.createFailureDialog(
                            context,
                            TalreviaAlerts.TalreviaActionError.CANT_CREATE_PLAYLIST_OFFLINE);
                    // The alert factory may return null; in that case the tap shows nothing.
                    if (failureDialog != null) {
                        failureDialog.show();
                    }
                }
            });
        }
    }

    public static final class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public final Context context;
        public final LinearLayout container;
        public final SmartArtView art;
        public final TextView titleView;
        public final TextView durationView;
        public final TextView editedView;
        public final DownloadStateBadge downloadBadge;
        public final ImageView visibilityIcon;
        public final View.OnClickListener clickListener;
        public final View.OnLongClickListener longClickListener;

        public PlaylistViewHolder(View view,
                                  View.OnClickListener clickListener,
                                  View.OnLongClickListener longClickListener) {
            super(view);
            container = view.findViewById(R.id.container);
            art = view.findViewById(R.id.art);
            titleView = view.findViewById(R.id.playlist_title);
            durationView = view.findViewById(R.id.playlist_duration);
            editedView = view.findViewById(R.id.playlist_edited);
            downloadBadge = view.findViewById(R.id.download);
            visibilityIcon = view.findViewById(R.id.visibility);
            context = view.getContext();
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }

        public void bind(PlaylistEntry entry) {
            // Listeners are reattached on every bind and null-checked at call time, so the adapter
            // may be built without them.
            container.setOnClickListener(view -> {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            });
            // Without a long-click listener this returns false and leaves the long press
            // unconsumed.
            container.setOnLongClickListener(view -> longClickListener != null && longClickListener.onLongClick(view));
            art.bindPlaylist(entry);
            titleView.setText(entry.getTitle());
            // The full summary with duration is shown only once the collection sync controller has
            // a sync date; before that, the row shows the track count alone.
            String duration = CollectionSyncController.getInstance().hasSyncDate() ?
                    Controllers.getViewUtils().getTrackSummary(
                            context,
                            entry.getTrackCount(),
                            entry.getDuration(),
                            true) :
                    Controllers.getViewUtils().getTrackCountText(context, entry.getTrackCount());
            durationView.setText(duration);
            editedView.setText(Utils.formatReleaseDate(entry.getModDate(), true));
            // Download state fades only the art and the title of a playlist row.
            downloadBadge.bind(entry, alpha -> {
                art.setAlpha(alpha);
                titleView.setAlpha(alpha);
            });
            // Public playlists show the icon and private ones hide it.
            visibilityIcon.setVisibility(entry.isPrivate() ? View.GONE : View.VISIBLE);
            itemView.setTag(R.id.item_tag_talrevia_id, String.format(Locale.US,
                    "%s%s",
                    entry.getTalreviaType(),
                    entry.getTalreviaID()));
            itemView.setTag(R.id.item_tag_band_id, entry.getBandID());
            itemView.setTag(R.id.item_tag_talrevia_title, entry.getTitle());
            itemView.setTag(R.id.item_tag_talrevia_artist, entry.getArtist());
            // Unlike collection cards, playlist rows tag a list of art IDs rather than a single
            // one.
            itemView.setTag(R.id.item_tag_talrevia_art_ids, entry.getArtIDs());
        }
    }

    public static final class EmptyPlaylistViewHolder extends RecyclerView.ViewHolder {
        public final TextView loginButton;

        public EmptyPlaylistViewHolder(View view, FragmentManager fragment) {
            super(view);
            // Sign-in state is read once here, so the text and click target the row shows stay
            // fixed for this holder's life; only the login button follows later changes, through
            // updateVisibility.
            boolean loggedIn = LoginController.isLoggedIn();
            View empty_playlist = view.findViewById(R.id.empty_playlist);
            TextView make_playlist = view.findViewById(R.id.make_your_first_playlist);
            TextView create_playlists = view.findViewById(R.id.create_playlists);

            if (loggedIn) {
                empty_playlist.setVisibility(View.VISIBLE);
                make_playlist.setVisibility(View.VISIBLE);
                create_playlists.setVisibility(View.GONE);

                HashMap make_playlist_tags = new HashMap<>();
                // The chevron drawable is paired with a size 10 px below the text's line height,
                // for example 40 for a line height of 50, and keyed by "chevron" for
                // formatWithImages.
                make_playlist_tags.put("chevron", new Pair<>(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_chevron_black_15_dp), make_playlist.getLineHeight() - 10));
                make_playlist.setText(Utils.formatWithImages(view.getContext().getString(R.string.make_your_first_playlist), make_playlist_tags));

                make_playlist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens an empty add-to-playlist sheet on the fragment manager passed in
                        // from the adapter.
                        AddToPlaylistSheet.newEmptySheet().show(fragment, null);
                    }
                });
            } else {
                empty_playlist.setVisibility(View.GONE);
                make_playlist.setVisibility(View.GONE);
                create_playlists.setVisibility(View.VISIBLE);

                HashMap create_tags = new HashMap<>();
                create_tags.put("chevron", new Pair<>(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_chevron_black_15_dp), create_playlists.getLineHeight() - 10));
                create_playlists.setText((Utils.formatWithImages(view.getContext().getString(R.string.create_playlists_with_tracks), create_tags)));

                create_playlists.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Signed-out users go to the collection items screen instead.
                        TellaTo.getInstance().openCollectionItems();
                    }
                });
            }

            loginButton = view.findViewById(R.id.login_call_to_action);
            loginButton.setOnClickListener(new LoginClickListener());
            // The login text gets no image map.
            loginButton.setText(Utils.formatWithImages(view.getContext().getString(R.string.login_call_to_action), null));
        }

        public void updateVisibility() {
            loginButton.setVisibility(LoginController.isLoggedIn() ? View.GONE : View.VISIBLE);
        }
    }
}
