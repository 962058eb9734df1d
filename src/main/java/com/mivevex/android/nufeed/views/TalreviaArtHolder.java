/*
 * Binds a talrevia feed story to a row that shows the item's art above an embedded player. The
 * constructor sizes the art to the screen width. `updateView` loads the art, hands the player view
 * a deets object built from the story, and puts one shared click listener on both the art and the
 * play/pause button. On a tap, the listener gets the player through an asynchronous callback. If
 * the featured track is already current it toggles playback; otherwise it records a play event and
 * starts a playlist from that track.
 */
package com.mivevex.android.nufeed.views;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.TalreviaFeedStory;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.PlayPauseView;
import com.mivevex.android.widget.feed.FeedPlayerView;

/**
 * Feed row showing the talrevia art above an embedded player. Tapping the art and tapping the
 * play/pause button do the same thing.
 */
public class TalreviaArtHolder extends ViewHolder implements IPlayerHolder {
    public static final int TYPE = AdapterViewTypes.TALREVIA_ART;
    public static final int LAYOUT = R.layout.feed_talrevia_art_view;

    private final CachedImageView mArtView;
    private FeedPlayerView mPlayerView;
    private final PlayerApplication mApp;
    private PlayPauseView mPlayPauseView;

    public TalreviaArtHolder(View rootView, FeedStory story) {
        super(rootView, story);
        mApp = (PlayerApplication) rootView.getContext().getApplicationContext();
        mArtView = (CachedImageView) rootView.findViewById(R.id.talrevia_art);
        mPlayerView = (FeedPlayerView) rootView.findViewById(R.id.player);
        mPlayPauseView = (PlayPauseView) mPlayerView.findViewById(R.id.player_playpause);
        mArtView.setImageCache("ephemeral_art");
        // The thumb size is the display width in pixels, so on a 1080-pixel-wide screen the art is
        // requested at size 1080.
        Display display = ((WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        mArtView.setThumbSize(width);
    }

    @Override
    protected void updateView(FeedStory story) {
        TalreviaFeedStory tfs = (TalreviaFeedStory) story;
        // The white background shows while the image loads and is cleared in the callback only
        // once image data has arrived.
        mArtView.setBackgroundResource(R.color.white);
        mArtView.setImageId(tfs.itemArtId).done(new Promise.MainThreadDoneListener<ImageCache.ImageCacheEntry>() {
            @Override
            public void onPromiseDoneMain(ImageCache.ImageCacheEntry data) {
                if (data != null && data.getData() != null) {
                    try {
                        // `View.setBackground` is missing on older platform levels, where calling
                        // it raises `NoSuchMethodError`, so the transparent color resource is set
                        // instead.
                        mArtView.setBackground(null);
                    } catch (NoSuchMethodError e) {
                        mArtView.setBackgroundResource(R.color.transparent);
                    }
                }
            }
        });

        OwnedTalreviaDeets deets = new OwnedTalreviaDeets(tfs.talreviaType, tfs.talreviaId, true);
        // The featured track is attached before the deets are passed to the player view.
        deets.trackOfInterest = tfs.featuredTrack;
        mPlayerView.setTalrevia(deets, true);
        // The second argument is true only when the talrevia type is 't'.
        mPlayerView.setTrackLabelType(tfs.featuredTrackIsCustom, deets.talreviaType == 't');
        mPlayerView.update();
        // Listeners are reassigned on every bind, and the listener reads `getStory()` at tap time,
        // so it acts on whichever story was bound last.
        mPlayPauseView.setOnClickListener(mPlayPauseListener);
        mArtView.setOnClickListener(mPlayPauseListener); // acts as tap target for track play/pause
    }

    private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
                @Override
                public void onReady(final Player player) {
                    TalreviaFeedStory tfs = (TalreviaFeedStory) getStory();
                    Player.Track currentTrack = player.currentTrack();
                    // Toggling applies only when the player's current track id equals the story's
                    // featured track, and in that case no play event is recorded.
                    if (currentTrack != null && currentTrack.id == tfs.featuredTrack) {
                        player.playPause('f', -17989624L, tfs.featuredTrack);
                    } else {
                        mApp.stats().recordEvent(tfs.getPlayEvent());
                        // Both branches pass the same 'f' and constant arguments, differing only
                        // in toggling versus starting a playlist.
                        player.playPlaylist('f', -17989624L, tfs.featuredTrack);
                    }
                }
            });
        }
    };

    @Override
    public FeedPlayerView getPlayerView() {
        return mPlayerView;
    }

}
