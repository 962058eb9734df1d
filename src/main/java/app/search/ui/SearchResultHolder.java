/*
 * Shows one search result row whose layout holds a details group for each kind of result. bind
 * wires the click handlers, hides every group and resets shared views, then dispatches on the
 * result's type code to one type binder. Each binder shows its own group and picks either the
 * square art view or the profile image. It also decides, mostly from ownership, whether the
 * more-menu and long press stay available. highlightMatch turns the result's per-character match
 * flags into background spans, but only on the field whose type matches the result's match part.
 * Because holders are recycled, every view a binder touches is set on both branches of each
 * condition.
 */
package app.search.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.PlaylistEntry;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.shared.util.BCLog;

import java.util.List;

import util.StringUtils;

import app.search.SearchResultsAdapter;

/**
 *  Individual search result view holder.
 */
public class SearchResultHolder extends RecyclerView.ViewHolder {
    /**
     * Receives a debug line when bind meets a type code it has no binder for.
     */
    public static final BCLog LOG = BCLog.UI_LOG;

    /**
     * Whole-row click target; its listener reports the row's adapter position as read at click
     * time.
     */
    public final View container;

    /**
     * Square art shown for albums, tracks and playlists; profileImage is shown instead for artists
     * and fans, and each binder hides the other view.
     */
    public final SmartArtView artView;
    public final RoundedCornerImageView profileImage;
    /**
     * One details group per result kind; bind hides all five, and the matching type binder makes
     * its own group visible.
     */
    public final View bandDetails;
    public final TextView bandLabel;
    public final TextView bandName;
    public final TextView bandLocation;
    public final TextView bandFollowing;

    public final View albumDetails;
    public final TextView albumName;
    public final TextView albumBand;
    public final TextView albumOwnership;

    public final View trackDetails;
    public final TextView trackName;
    public final TextView trackBand;
    public final TextView trackOwnership;
    public final TextView trackAlbum;

    public final View fanDetails;
    public final TextView fanName;
    public final TextView fanLocation;
    public final TextView fanFollowing;

    public final View playlistDetails;
    public final TextView playlistTitle;
    public final TextView playlistOwnership;

    /**
     * moreMenu forwards to the listener's onResultLongPress; in recents mode removeRecent is shown
     * and forwards to onResultTapped.
     */
    public final ImageView moreMenu;
    public final ImageView removeRecent;
    public final TextView score;

    /**
     * Looks every child up once, so binding never searches the view tree; the casts require the
     * layout to use these widget classes for these ids.
     */
    public SearchResultHolder(View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.container);
        artView = (SmartArtView) itemView.findViewById(R.id.art_view);
        profileImage = (RoundedCornerImageView) itemView.findViewById(R.id.profile_image);
        bandDetails = itemView.findViewById(R.id.search_result_band_details);
        bandLabel = (TextView)itemView.findViewById(R.id.search_result_band_label);
        bandName = (TextView)itemView.findViewById(R.id.search_result_name_band);
        bandLocation = (TextView)itemView.findViewById(R.id.search_result_location_band);
        bandFollowing = (TextView)itemView.findViewById(R.id.search_result_following_band);

        albumDetails = itemView.findViewById(R.id.search_result_album_details);
        albumName = (TextView)itemView.findViewById(R.id.search_result_name_album);
        albumBand = (TextView)itemView.findViewById(R.id.search_result_band_album);
        albumOwnership = (TextView)itemView.findViewById(R.id.search_result_ownership_album);

        trackDetails = itemView.findViewById(R.id.search_result_track_details);
        trackName = (TextView)itemView.findViewById(R.id.search_result_name_track);
        trackBand = (TextView)itemView.findViewById(R.id.search_result_band_track);
        trackOwnership = (TextView)itemView.findViewById(R.id.search_result_ownership_track);
        trackAlbum = (TextView)itemView.findViewById(R.id.search_result_album_track);

        fanDetails = itemView.findViewById(R.id.search_result_fan_details);
        fanName = (TextView)itemView.findViewById(R.id.search_result_name_fan);
        fanLocation = (TextView)itemView.findViewById(R.id.search_result_location_fan);
        fanFollowing = (TextView)itemView.findViewById(R.id.search_result_following_fan);

        playlistDetails = itemView.findViewById(R.id.search_result_playlist_details);
        playlistTitle = (TextView)itemView.findViewById(R.id.search_result_playlist_title);
        playlistOwnership = (TextView)itemView.findViewById(R.id.search_result_playlist_ownership);

        moreMenu = (ImageView)itemView.findViewById(R.id.more_menu);
        removeRecent = (ImageView)itemView.findViewById(R.id.remove_recent);

        score = (TextView)itemView.findViewById(R.id.score);
    }

    /**
     * Runs on each use of the holder; listeners are replaced rather than added, so a recycled row
     * never reports an earlier result. suggestionPosition goes to the listener unchanged.
     */
    public void bind(final SearchResult result, final boolean isRecents, final SearchResultsAdapter.SearchResultListener listener, final int suggestionPosition) {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than bind time, so inserts or removals above this row
                // since binding are reflected; RecyclerView returns NO_POSITION (-1) when the
                // holder is no longer bound.
                int position = getBindingAdapterPosition();
                listener.onResultClicked(result, isRecents, position, suggestionPosition);
            }
        });

        moreMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResultLongPress(result, artView);
            }
        });

        removeRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResultTapped(result);
            }
        });

        // Set before the type dispatch on purpose: the artist and fan binders, and the album,
        // track and playlist binders for unowned results, clear it, so setting it afterwards would
        // re-enable long press for them. Returning true consumes the event, so no click follows
        // the long press.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onResultMenuRequested(result, artView);
                return true;
            }
        });

        // hide all details by default; only show the one we need.
        albumDetails.setVisibility(View.GONE);
        trackDetails.setVisibility(View.GONE);
        fanDetails.setVisibility(View.GONE);
        bandDetails.setVisibility(View.GONE);
        playlistDetails.setVisibility(View.GONE);

        // Reset on every bind so that no earlier crop setting carries over to a recycled row.
        profileImage.setAspect(1);
        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        profileImage.setCropType(0);

        // Hidden on every bind; none of the binders here shows it.
        score.setVisibility(View.GONE);

        // The type binders below set moreMenu again, so this INVISIBLE only holds where the binder
        // also hides the menu.
        if (isRecents) {
            moreMenu.setVisibility(View.INVISIBLE);
            removeRecent.setVisibility(View.VISIBLE);
        } else {
            // Outside recents the remove icon takes no space; moreMenu is left for the type binder
            // to set.
            removeRecent.setVisibility(View.GONE);
        }

        String type = result.getType();

        // Dispatch on the one-letter type code; an unknown code leaves every details group hidden
        // and only logs.
        switch (type) {
            case "a":
                bindAlbum(result);
                break;
            case "b":
                bindArtist(result);
                break;
            case "f":
                bindFan(result);
                break;
            case "q":
                bindPlaylist(result);
                break;
            case "t":
                bindTrack(result);
                break;
            default:
                LOG.debug("SearchResultHolder - unknown SearchResult type: " + type);
        }
    }

    /**
     * Returns text unchanged unless elemType equals matchType. Otherwise character i gets its own
     * span, tinted when toMatch.get(i) is positive and with a zero-alpha color when it is not.
     * toMatch therefore needs at least text.length() entries. Example: text "Abba" with flags
     * [1,1,0,0] and equal types gives "Ab" tinted and "ba" untinted.
     */
    public final CharSequence highlightMatch(String text, List<Integer> toMatch, String matchType, String elemType) {
        // Every binder passes a non-null literal as elemType, so a null matchType simply yields
        // the plain text.
        if (!elemType.equals(matchType)) {
            return text;
        } else {
            SpannableString ss = new SpannableString(text);
            for (int i = 0; i < text.length(); i++) {
                if (toMatch.get(i) > 0) {
                    ss.setSpan(new BackgroundColorSpan(0x26619AA9), i, i + 1,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    ss.setSpan(new BackgroundColorSpan(0x00FFFFFF), i, i + 1,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            return ss;
        }
    }

    /**
     * Albums offer the menu and long press only when owned; the name is highlighted under match
     * type "t" and the band under "b".
     */
    public final void bindAlbum(final SearchResult result) {
        albumDetails.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the icon's space, so the row lays out the same whether
        // or not the menu shows.
        moreMenu.setVisibility(result.isOwned() ? View.VISIBLE : View.INVISIBLE);
        if (!result.isOwned()) {
            itemView.setOnLongClickListener(null);
        }

        profileImage.setVisibility(View.GONE);

        artView.setVisibility(View.VISIBLE);
        artView.bindCollectionArt(result.getArtID());

        albumName.setText(highlightMatch(result.getName(), result.getMatchDetails(), result.getMatchPart(), "t"));

        albumBand.setText(highlightMatch(result.getBandName(), result.getMatchDetails(), result.getMatchPart(), "b"));

        Context ctx = itemView.getContext();

        // Ownership takes precedence over the wishlist: an album that is both owned and wishlisted
        // shows only the collection label.
        if (result.isOwned()) {
            albumOwnership.setVisibility(View.VISIBLE);
            albumOwnership.setText(ctx.getResources().getString(R.string.in_collection));
            albumOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_collection, 0, 0, 0);
        } else if (result.isWishlisted()) {
            albumOwnership.setVisibility(View.VISIBLE);
            albumOwnership.setText(ctx.getResources().getString(R.string.in_wishlist));
            albumOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_wishlist, 0, 0, 0);
        } else {
            albumOwnership.setVisibility(View.GONE);
        }
    }

    /**
     * Artists never offer the menu or long press, and show a profile image in place of collection
     * art.
     */
    public final void bindArtist(final SearchResult result) {
        bandDetails.setVisibility(View.VISIBLE);
        moreMenu.setVisibility(View.INVISIBLE);
        itemView.setOnLongClickListener(null);

        artView.setVisibility(View.GONE);

        profileImage.setVisibility(View.VISIBLE);

        Context ctx = itemView.getContext();

        // A null image id is passed on to the loader as 0.
        Long imageId = result.getImageID();
        if (imageId == null) { imageId = 0L; }

        Image.loadBandImageIntoSearchResult(profileImage, imageId);

        // The same details group serves labels and artists; only this caption differs.
        bandLabel.setText(ctx.getString(result.isLabel() ? R.string.search_result_type_label : R.string.search_result_type_artist));

        // The artist name is highlighted under match type "n".
        bandName.setText(highlightMatch(result.getName(), result.getMatchDetails(), result.getMatchPart(), "n"));

        // Only null hides the location; an empty string is shown as an empty, visible line.
        if (result.getLocation() == null) {
            bandLocation.setVisibility(View.GONE);
        } else {
            bandLocation.setText(result.getLocation());
            bandLocation.setVisibility(View.VISIBLE);
        }

        if (result.isFollowing()) {
            bandFollowing.setVisibility(View.VISIBLE);
        } else {
            bandFollowing.setVisibility(View.GONE);
        }
    }

    /**
     * Works like bindArtist, but uses the username (match type "u") and the fan image loader.
     */
    public final void bindFan(final SearchResult result) {
        moreMenu.setVisibility(View.INVISIBLE);
        itemView.setOnLongClickListener(null);

        artView.setVisibility(View.GONE);

        profileImage.setVisibility(View.VISIBLE);

        Long imageId = result.getImageID();
        if (imageId == null) { imageId = 0L; }

        Image.loadFanImageInto(profileImage, imageId);

        fanDetails.setVisibility(View.VISIBLE);

        fanName.setText(highlightMatch(result.getUsername(), result.getMatchDetails(), result.getMatchPart(), "u"));

        if (result.getLocation() != null) {
            fanLocation.setText(result.getLocation());
            fanLocation.setVisibility(View.VISIBLE);
        } else {
            fanLocation.setVisibility(View.GONE);
        }

        if (result.isFollowing()) {
            fanFollowing.setVisibility(View.VISIBLE);
        } else {
            fanFollowing.setVisibility(View.GONE);
        }
    }

    /**
     * Menus are offered only for owned playlists. Art comes from the playlist entry looked up by
     * talrevia key, not from an art id.
     */
    public final void bindPlaylist(final SearchResult result) {
        playlistDetails.setVisibility(View.VISIBLE);
        moreMenu.setVisibility(result.isOwned() ? View.VISIBLE : View.INVISIBLE);
        if (!result.isOwned()) {
            itemView.setOnLongClickListener(null);
        }

        profileImage.setVisibility(View.GONE);

        artView.setVisibility(View.VISIBLE);
        // The entry is looked up in the model controller at bind time by the result's key, and
        // whatever comes back is passed straight to the art view.
        final PlaylistEntry playlistEntry = ModelController.getInstance().getPlaylistEntry(result.getTralbumkey());
        artView.bindPlaylist(playlistEntry);

        // Playlist titles share match type "t" with album and track names.
        playlistTitle.setText(highlightMatch(result.getName(), result.getMatchDetails(), result.getMatchPart(), "t"));

        Context ctx = itemView.getContext();

        // Unlike albums and tracks, playlists have no wishlist label; anything not owned hides the
        // line.
        if (result.isOwned()) {
            playlistOwnership.setVisibility(View.VISIBLE);
            playlistOwnership.setText(ctx.getResources().getString(R.string.in_collection));
            playlistOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_collection, 0, 0, 0);
        } else {
            playlistOwnership.setVisibility(View.GONE);
        }
    }

    /**
     * Tracks follow albums for menu, art and ownership, and add an album line and a by-line.
     */
    public final void bindTrack(final SearchResult result) {
        trackDetails.setVisibility(View.VISIBLE);

        moreMenu.setVisibility(result.isOwned() ? View.VISIBLE : View.INVISIBLE);
        if (!result.isOwned()) {
            itemView.setOnLongClickListener(null);
        }

        profileImage.setVisibility(View.GONE);

        artView.setVisibility(View.VISIBLE);
        artView.bindCollectionArt(result.getArtID());

        // The track name is highlighted under match type "t", while the band by-line below uses
        // "a", unlike the album binder's "b".
        trackName.setText(highlightMatch(result.getName(), result.getMatchDetails(), result.getMatchPart(), "t"));

        Context ctx = itemView.getContext();

        // The album line is hidden whenever StringUtils.isEmpty reports the album name empty;
        // otherwise the name is formatted into the from-template.
        if (StringUtils.isEmpty(result.getAlbumName())) {
            trackAlbum.setVisibility(View.GONE);
        } else {
            trackAlbum.setText(
                    ctx.getResources().getString(R.string.util_talrevia_from_tpl, result.getAlbumName())
            );
            trackAlbum.setVisibility(View.VISIBLE);
        }

        // Format with a placeholder, then put the highlighted band name in its place so its spans
        // survive.
        CharSequence band = highlightMatch(result.getBandName(), result.getMatchDetails(), result.getMatchPart(), "a");
        String byLine = ctx.getResources().getString(R.string.util_talrevia_by_tpl, "\uFFFC");
        int at = byLine.indexOf('\uFFFC');
        // Falls back to plain formatting, which drops the highlight spans, when the formatted
        // template has no placeholder or band is null; band is null only when getBandName() is
        // null and the match types differ.
        trackBand.setText(at < 0 || band == null
                ? ctx.getResources().getString(R.string.util_talrevia_by_tpl, band)
                : new SpannableStringBuilder(byLine).replace(at, at + 1, band));

        // Same precedence as for albums: the collection label takes priority over the wishlist
        // label.
        if (result.isOwned()) {
            trackOwnership.setVisibility(View.VISIBLE);
            trackOwnership.setText(ctx.getResources().getString(R.string.in_collection));
            trackOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_collection, 0, 0, 0);
        } else if (result.isWishlisted()) {
            trackOwnership.setVisibility(View.VISIBLE);
            trackOwnership.setText(ctx.getResources().getString(R.string.in_wishlist));
            trackOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_wishlist, 0, 0, 0);
        } else {
            trackOwnership.setVisibility(View.GONE);
        }
    }
}
