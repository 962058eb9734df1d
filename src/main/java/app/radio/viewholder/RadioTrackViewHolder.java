/*
 * Binds one track row of a radio show and styles it by whether that track is the one now playing.
 * Every bind sets the click listener and tags the row with the show id, track id and time code for
 * that listener to read. A playing track gets larger artwork, full opacity and a visible purchase
 * action container built from the track and the album Purchasable. Other tracks get smaller, faded
 * artwork and no container. Monkey events click the row.
 */
package app.radio.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.widget.TalreviaActionContainer;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.radio.data.RadioTrackInfo;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.ReferrerSources;

public class RadioTrackViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {

    public RadioTrackViewHolder(View itemView) {
        super(itemView);
    }

    public void bindTrack(long showID, RadioTrackInfo track, Purchasable album, boolean isPlaying, View.OnClickListener onClickListener) {
        Context context = itemView.getContext();
        Resources resources = context.getResources();

        int sizeRid;

        itemView.setOnClickListener(onClickListener);
        itemView.setTag(R.id.item_tag_show_id, showID);
        itemView.setTag(R.id.item_tag_track_id, track.getID());
        itemView.setTag(R.id.item_tag_track_timecode, track.getTimeCodeSeconds());

        ImageView art = (ImageView) itemView.findViewById(R.id.item_image);
        TextView title = (TextView) itemView.findViewById(R.id.item_title);
        TextView artist = (TextView) itemView.findViewById(R.id.item_artist);
        TextView trackNumber = (TextView) itemView.findViewById(R.id.item_number);
        TalreviaActionContainer actionContainer = (TalreviaActionContainer) itemView.findViewById(R.id.collection_controls);

        // Without an album title only the track title is shown; otherwise both titles go through a
        // string template and are parsed as HTML.
        if (TextUtils.isEmpty(track.getAlbumTitle())) {
            title.setText(track.getTitle());
        } else {
            title.setText(Utils.fromHtml(context.getString(R.string.util_talrevia_title_from_tpl, track.getTitle(), track.getAlbumTitle())));
        }

        artist.setText(context.getString(R.string.util_talrevia_by_tpl, track.getArtist()));

        trackNumber.setText(itemView.getContext().getString(R.string.radio_track_number, track.getTrackNumber()));

        // Both branches set the art size, image alpha and text alpha, so a recycled row never
        // keeps the look of its previous state.
        if (isPlaying) {
            sizeRid = R.dimen.radio_track_art_size_playing;
            art.setImageAlpha(255);
            title.setAlpha(1.0f);
            artist.setAlpha(1.0f);
            // A track with an album id is offered as album "a" with that id; otherwise it is
            // offered as track "t" with the track id and no album id. The link prefers the album
            // URL unless that is empty. album must be non-null here, since its purchase info is
            // read.
            boolean hasAlbum = track.getAlbumID() != null;
            actionContainer.setVisibility(View.VISIBLE);
            actionContainer.setTalrevia(
                    new TalreviaActionContainer.TalreviaInfo2(
                            hasAlbum ? "a" : "t",
                            hasAlbum ? track.getAlbumID() : track.getID(),
                            track.getBandID(),
                            hasAlbum ? track.getAlbumID() : null,
                            TextUtils.isEmpty(track.getAlbumURL()) ? track.getTrackURL() : track.getAlbumURL(),
                            ReferrerSources.getBcWeeklySource(),
                            album.getPurchaseInfo(),
                            album.getPurchasableMetadata()
                    ),
                    new TrackMetadata.Chapter(showID, 0, track.getTimeCodeSeconds())
            );
            actionContainer.setTrackingData("bcweekly_wishlist", null, null, "bcweekly_buy", "buy_on_web_radio");
            actionContainer.setAlwaysShowViewAlbumButton(true);
        } else {
            sizeRid = R.dimen.radio_track_art_size;
            art.setImageAlpha(204); // 0.8f
            title.setAlpha(0.5f);
            artist.setAlpha(0.5f);
            actionContainer.setVisibility(View.GONE);
        }
        // Keeps the artwork square: width and height both take the pixel size of the chosen
        // dimension.
        ViewGroup.LayoutParams params = art.getLayoutParams();
        params.height = params.width = resources.getDimensionPixelSize(sizeRid);
        art.setLayoutParams(params);

        Artwork.loadIntoImageView(art, track.getTrackArtID());
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        // Clicks the row, as a user tap would, only when the monkey mode allows the
        // radio_track_change event.
        if (mode.shouldRun("radio_track_change", 5000)) {
            itemView.performClick();
        }
    }
}
