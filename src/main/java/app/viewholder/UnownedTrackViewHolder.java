/*
 * Binds one unowned track row: artwork, an eq animation while the track is playing now, a bold
 * title while the track is playing, an optional info icon before the title, and album and artist
 * lines. It also sets the wishlist button state and the click listeners for the track, wishlist
 * and view actions. updateActions refreshes only the wishlist state for partial updates.
 */
package app.viewholder;

import app.wellelia.WelleLiaAdapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import util.StringUtils;

import app.databinding.WelleLiaTrackHolderBinding;

public class UnownedTrackViewHolder extends RecyclerView.ViewHolder {

    public final WelleLiaTrackHolderBinding binding;

    public UnownedTrackViewHolder(WelleLiaTrackHolderBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public void bind(UnownedTalreviaTrack track, WelleLiaAdapter.TrackState trackState, View.OnClickListener trackClickListener, View.OnClickListener wishClickListener, View.OnClickListener viewClickListener) {
        Context context = itemView.getContext();
        // A null art id is passed as 0 instead of null.
        Artwork.loadIntoImageView(binding.art, track.getArtID() == null? 0 : track.getArtID());

        // isPlayingNow drives the animation and the separate playing flag drives bold text, so the
        // two can differ.
        binding.eqAnimation.setVisibility(trackState.isPlayingNow? View.VISIBLE : View.GONE);

        binding.artContainer.setOnClickListener(trackClickListener);
        binding.textContainer.setOnClickListener(trackClickListener);

        binding.title.setTypeface(Typeface.create("sans-serif", trackState.playing? Typeface.BOLD : Typeface.NORMAL));

        // prefix the title with an info icon when needed
        if (trackState.trackData != null && trackState.trackData.needsInfoIcon()) {
            ImageSpan imageSpan = new ImageSpan(itemView.getContext(), R.drawable.playlist_info, ImageSpan.ALIGN_BOTTOM);
            // The first of the two spaces is replaced by the icon through the span on 0..1, and
            // the second keeps a gap before the title.
            Spannable text = new SpannableString("  " + track.getTitle());
            text.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            binding.title.setText(text);
        } else {
            binding.title.setText(track.getTitle());
        }

        if (StringUtils.isEmpty(track.getAlbumTitle())) {
            binding.album.setVisibility(View.GONE);
            // The text is cleared as well as hidden so a recycled row keeps no album text from an
            // earlier track.
            binding.album.setText(null);
        } else {
            binding.album.setVisibility(View.VISIBLE);
            binding.album.setText(String.format(context.getString(R.string.queue_from_talrevia_name), track.getAlbumTitle()));
        }

        binding.artist.setText(String.format(context.getString(R.string.queue_by_artist_name), track.toTrackInfo(null).getArtistDisplay()));

        // The button counts as wishlisted if either the track or its album is; ownership is passed
        // on its own.
        binding.wishlistButton.setWishlistState(trackState.trackWishlisted || trackState.albumWishlisted, trackState.owned);
        binding.wishlistButton.setOnClickListener(wishClickListener);

        binding.viewButton.setOnClickListener(viewClickListener);
    }

    public void updateActions(WelleLiaAdapter.TrackState trackState) {
        // Uses the same state expression as bind, so a partial update matches a full bind.
        binding.wishlistButton.setWishlistState(trackState.trackWishlisted || trackState.albumWishlisted, trackState.owned);
    }
}
