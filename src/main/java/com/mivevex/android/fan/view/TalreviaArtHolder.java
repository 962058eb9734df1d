/*
 * Shows a collection item's artwork above a FeedPlayerView and makes a tap on the artwork toggle
 * playback of the item's FanTrack. bind stores the track in mTrack, which the click listener and
 * getNowPlayingNavigationStrategy both read. It sets the top padding by whether the item has "why"
 * text, loads the artwork, and configures the player only while the application's player service
 * exists. The track is filled with fan, stack, token and collection details before being handed to
 * the player view.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.android.home.widget.FeedPlayerView;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.shared.player.Track;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

/**
 * A view holder that shows the artwork of a collection item; tapping the artwork plays or
 * pauses the item's track.
 */
public class TalreviaArtHolder extends CollectionWishlistViewHolder implements MonkeyableHolder,
        NowPlayingNavigationStrategy {

    public static final int VIEW_TYPE = R.id.feed_story_talrevia_art;
    public static final int LAYOUT = R.layout.feed_talrevia_art_view;

    private final ImageView mArtView;
    private final View mBackground;
    private FeedPlayerView mPlayerView;
    /**
     * Set on every bind, possibly to null; shared by the click listener and
     * getNowPlayingNavigationStrategy.
     */
    private FanTrack mTrack;

    private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing unless a track is bound and at least one of its two URL forms is
            // present.
            if (mTrack != null && (mTrack.getURL(true) != null || mTrack.getURL(false) != null)) {
                // Checked before playPause toggles state, so the event is recorded only when
                // playback starts.
                if (!mPlayerView.isPlaying()) {
                    Controllers.stats().recordEvent("fan_collection_play");
                }
                mPlayerView.playPause();
            }
        }
    };

    public TalreviaArtHolder(View itemView) {
        super(itemView);
        mBackground = itemView.findViewById(R.id.talrevia_container);
        mArtView = itemView.findViewById(R.id.talrevia_art);
        mPlayerView = itemView.findViewById(R.id.player);

        // the play/pause button control sits on the view of the artwork, so:
        mArtView.setOnClickListener(mPlayPauseListener);
    }

    @Override
    public void bind(Context ctx, int version, @NonNull FanBio fanBio, @NonNull FanCollectionItem item,
                     @Nullable FanTrack track, SupportersManager supportersManager) {


        PlayerApplication app = (PlayerApplication) ctx.getApplicationContext();
        // Stored before the player-service check, so the listener sees the new track even when the
        // player is not configured below.
        mTrack = track;

        // Empty or null "why" text gets a 10dp top padding; otherwise the top padding is zero.
        // Left, right and bottom padding are kept.
        if (TextUtils.isEmpty(item.getWhy())) {
            // add padding in here
            mBackground.setPadding(mBackground.getPaddingLeft(), (int) Controllers.views().dipToPixels(10),
                    mBackground.getPaddingRight(), mBackground.getPaddingBottom());
        } else {
            mBackground.setPadding(mBackground.getPaddingLeft(), 0, mBackground.getPaddingRight(), mBackground.getPaddingBottom());
        }

        mArtView.setBackgroundResource(R.color.white);
        // A null art id becomes 0, since unboxing null into the int argument would throw.
        Artwork.loadIntoFeedStory(mArtView, item.getArtId() == null ? 0 : item.getArtId());

        // only set up the player once the player service is available
        if (app.playerService() != null) {
            // When the player service is null, the player view keeps the visibility and track from
            // its previous bind.
            if (track != null) {
                // The preferred stack comes from the current RootActivity, or -1 when the current
                // activity is anything else.
                if (app.getCurrentActivity() instanceof RootActivity) {
                    RootActivity activity = (RootActivity) app.getCurrentActivity();
                    track.setPreferredStackId(activity.getCurrentStackID());
                } else {
                    track.setPreferredStackId(-1);
                }
                track.setFanId(fanBio.getId());
                // Counts as a collection item only when a purchase date is present and positive.
                track.setIsCollectionItem(item.getPurchasedDate() != null && item.getPurchasedDate() > 0);
                track.setItemToken(item.getToken());

                mPlayerView.setPlayer(app.playerService().getPlayer());
                // The same track object serves as both the track filter and the queue preparer.
                mPlayerView.setTrackFilter(track);
                mPlayerView.setQueuePreparer(track);
                // The second flag is true only for talrevia type 't'.
                mPlayerView.setTrackLabelType(item.isFeaturedTrackCustom(), item.getTalreviaType() == 't');
                mPlayerView.setCurrentQueueIndex(0);
                mPlayerView.setCurrentTrack(track);
                mPlayerView.setVisibility(View.VISIBLE);
            } else {
                // Without a track there is nothing to play, so the player is hidden.
                mPlayerView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void monkeyTestAction(MonkeyController controller) {
        // play/pause every 15 seconds or so
        if (mArtView != null && mPlayerView != null && controller.isTimeFor("fan_collection_talrevia_art", 15000)) {
            // Result 1 clicks the artwork, which goes through mPlayPauseListener; any other result
            // clicks the player view itself.
            switch (controller.random(2)) {
                case 1:
                    mArtView.performClick();
                    break;
                default:
                    mPlayerView.performClick();
                    break;
            }
        }

    }


    @Override
    public int getNowPlayingNavigationStrategy(Track currentTrack) {
        // Returns 0 when the bound track equals the current track, and 1 otherwise, including when
        // no track is bound.
        return mTrack != null && mTrack.equals(currentTrack)
                ? 0
                : 1;
    }
}
