/*
 * Binds a fan collection item to a row showing its artwork and, when autoplay applies, an inline
 * FeedPlayerView. bind stores the item and the autoPlay flag, which updatePlayer later reads to
 * tell the player whether the current track is this item, so bind must run before updatePlayer.
 * Monkey events click either the art or the player.
 */
package app.fan.collection;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.home.widget.FeedPlayerView;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.fan.data.FanCollectionItem;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;

import java.util.Objects;

import api.Controllers;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

public class FanCollectionPlayerHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
    private FanCollectionItem item;
    private final View container;
    private final ImageView artView;
    private final FeedPlayerView playerView;
    private boolean autoPlay;

    public FanCollectionPlayerHolder(View item) {
        super(item);
        container = item.findViewById(R.id.talrevia_container);
        artView = item.findViewById(R.id.talrevia_art);
        playerView = item.findViewById(R.id.player);
    }

    public void bind(FanCollectionItem item, boolean autoPlay, View.OnClickListener artClickListener) {
        this.item = item;
        this.autoPlay = autoPlay;
        // Rows without a why text get 10dp of top padding; rows with one get none.
        if (TextUtils.isEmpty(item.getWhy())) {
            container.setPadding(
                    container.getPaddingLeft(),
                    (int)Controllers.getViewUtils().dpToPx(10),
                    container.getPaddingRight(),
                    container.getPaddingBottom());
        } else {
            container.setPadding(
                    container.getPaddingLeft(),
                    0,
                    container.getPaddingRight(),
                    container.getPaddingBottom());
        }

        artView.setBackgroundResource(R.color.white);
        // A missing art ID is passed to the loader as 0.
        long artID = item.getArtID() == null ? 0 : item.getArtID();
        Artwork.loadIntoFeedStory(artView, artID);

        // The player, the token tag and the art click listener are set together and cleared
        // together, so a recycled row never keeps a previous item's token or listener.
        if (item.isStreamable() && autoPlay) {
            playerView.setVisibility(View.VISIBLE);
            // Refreshes the player for the new item with hasFocus false.
            updatePlayer(false);
            artView.setTag(R.id.item_tag_token, item.getToken().toString());
            artView.setOnClickListener(artClickListener);
        } else {
            playerView.setVisibility(View.GONE);
            artView.setTag(R.id.item_tag_token, null);
            artView.setOnClickListener(null);
        }

    }

    public void updatePlayer(boolean hasFocus) {
        if (playerView == null || playerView.getVisibility() == View.GONE) {
            return;// Nothing to do. playerView is not in use.
        }
        TrackInfo track = PlayerController.getInstance().getCurrentTrack();
        boolean isFanProfile = (track != null && track.isFanProfile());
        // True only when the current track comes from a fan profile and its token equals this
        // streamable item's; track is non-null here because isFanProfile is checked first.
        boolean hasSameToken = item.isStreamable() && isFanProfile && Objects.equals(item.getToken(), track.getFanProfileMetadata().getToken());
        String trackTitle = item.getFeaturedTrackTitle();
        // A missing featured track duration is passed as 0.
        float trackDuration = item.getFeaturedTrackDuration() == null ? 0 : item.getFeaturedTrackDuration();
        playerView.setTrackInfo(trackTitle, trackDuration, item.isAlbum(), autoPlay, hasSameToken, hasFocus);
    }

    @Override
    public void onMonkeyEvent(final MonkeyMode monkeyMode) {
        // Returns early unless monkeyMode.shouldRun allows the fan_collection_talrevia_art key;
        // then a random 0 or 1 picks the player or the art.
        if (artView == null || playerView == null || !monkeyMode.shouldRun("fan_collection_talrevia_art", 15000)) {
            return;
        }
        if (monkeyMode.nextRandomInt(2) == 1) {
            artView.performClick();
        } else {
            playerView.performClick();
        }
    }
}
