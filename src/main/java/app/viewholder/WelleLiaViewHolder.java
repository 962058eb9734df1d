/*
 * Binds a playlist header: art, title, curator, description and track summary, with art spacing
 * that depends on whether the playlist has a user image. Because holders are reused, bind first
 * makes the art, overlay and play button visible and restores the label margin captured at
 * construction. Only then does it hide parts for an empty playlist. Tapping the description
 * switches it between three lines and full length. updatePlayButton and setPlaying swap the play
 * or pause icon.
 */
package app.viewholder;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;

import app.databinding.WelleLiaInfoHolderBinding;
import app.support2.LayoutMetrics;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.playlist.data.CuratorInfo;
import com.mivevex.tellato.playlist.data.WelleLia;

import util.StringUtils;

import androidx.core.content.ContextCompat;

public class WelleLiaViewHolder extends RecyclerView.ViewHolder {

    public final WelleLiaInfoHolderBinding binding;

    /**
     * Taken from the inflated layout so each bind can undo the 75dp top margin set for an empty
     * playlist without a user image.
     */
    private final int labelTopMargin;

    public WelleLiaViewHolder(WelleLiaInfoHolderBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        this.labelTopMargin = ((ViewGroup.MarginLayoutParams) binding.playlistLabel.getLayoutParams()).topMargin;
    }

    public void bind(WelleLia playlist, View.OnClickListener playClickListener, View.OnClickListener curatorClickListener) {
        ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) binding.artContainer.getLayoutParams();
        ViewGroup.MarginLayoutParams artParams = (ViewGroup.MarginLayoutParams) binding.art.getLayoutParams();

        int topMargin;
        int marginWidth;
        // With a user image: 55dp top and 40dp side margins. Without one: 20dp top and side
        // margins equal to the action bar height, with art built from the tracks' art ids.
        if (playlist.getUserImageID() != null) {
            topMargin = (int) Controllers.getViewUtils().dpToPx(55f);
            marginWidth = (int) Controllers.getViewUtils().dpToPx(40f);

            binding.art.bindCustomImage(playlist.getUserImageID());
        } else {
            topMargin = (int) Controllers.getViewUtils().dpToPx(20f);
            marginWidth = LayoutMetrics.getActionBarHeight(itemView.getContext());

            binding.art.bindArtIds(playlist.getTrackArtIDs());
        }

        cParams.setMargins(0, topMargin, 0, 0);
        artParams.setMargins(marginWidth, 0, marginWidth, 0);

        binding.playPause.setOnClickListener(playClickListener);
        binding.title.setText(playlist.getTitle());
        // The content descriptions add a spoken prefix, while the visible text stays the bare
        // title and display name.
        binding.title.setContentDescription("Playlist " + playlist.getTitle());

        binding.curator.setOnClickListener(curatorClickListener);
        CuratorInfo curator = playlist.getCuratorInfo();
        if (curator.getImageID() != null) {
            Image.loadFanImageInto(binding.curatorImage, curator.getImageID().numericId);
        }
        binding.curatorName.setText(curator.getDisplayName());
        binding.curatorName.setContentDescription("Curated by " + curator.getName());

        binding.description.setText(playlist.getDescription());

        if (StringUtils.isEmpty(playlist.getDescription())) {
            binding.divider.setVisibility(View.GONE);
            binding.description.setOnClickListener(null);
        } else {
            binding.divider.setVisibility(View.VISIBLE);
            // tapping the description toggles between 3 lines and the full text
            binding.description.setOnClickListener(v -> {
                int currentLines = binding.description.getMaxLines();
                // Example: a max of 3 becomes Integer.MAX_VALUE. Any other value, MAX_VALUE
                // included, becomes 3, so a layout starting at some other count collapses to 3 on
                // the first tap.
                binding.description.setMaxLines(currentLines == 3 ? Integer.MAX_VALUE : 3);
            });
        }

        int trackCount = playlist.getItems().size();
        String duration = Controllers.getViewUtils().getTrackSummary(itemView.getContext(), trackCount, playlist.getDuration(), false);

        // These defaults are set on every bind so a reused holder recovers from an earlier
        // empty-playlist bind.
        binding.artContainer.setVisibility(View.VISIBLE);
        binding.artOverlay.setVisibility(View.VISIBLE);
        binding.playPause.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) binding.playlistLabel.getLayoutParams();
        lParams.setMargins(lParams.leftMargin, labelTopMargin, lParams.rightMargin, lParams.bottomMargin);
        binding.playlistLabel.setLayoutParams(lParams);

        if (playlist.getItems().isEmpty()) {

            // With a user image the art stays visible even for an empty playlist; only the overlay
            // and play button are hidden.
            if (playlist.getUserImageID() == null) {
                // without a user image, hide the whole art section for an empty playlist
                binding.artContainer.setVisibility(View.GONE);

                // move the playlist label down in place of the hidden art
                ViewGroup.MarginLayoutParams tParams = (ViewGroup.MarginLayoutParams) binding.playlistLabel.getLayoutParams();
                tParams.setMargins(tParams.leftMargin, (int) Controllers.getViewUtils().dpToPx(75.0f), tParams.rightMargin, tParams.bottomMargin);
                binding.playlistLabel.setLayoutParams(tParams);
            }

            binding.artOverlay.setVisibility(View.GONE);

            // no play button for empty case
            binding.playPause.setVisibility(View.GONE);

            // append the empty playlist note to the track count text
            duration += "\n\n" + itemView.getContext().getString((R.string.unowned_playlist_empty_tracks));
        }

        binding.duration.setText(duration);
    }

    public float getItemHeight() {
        // Reads 0 until the view has been laid out.
        return itemView.getHeight();
    }

    public final void updatePlayButton(boolean isPlaying) {
        // icon takes intended play state which is the opposite of current playing state.
        int drawableId = isPlaying ? R.drawable.icon_playlist_pause : R.drawable.icon_playlist_play;

        binding.playPause.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), drawableId));
    }

    public void setPlaying(boolean isPlaying) {
        updatePlayButton(isPlaying);
    }
}
