/*
 * Hosts the now-playing bar, a PlayerView that inflates its own layout and binds its views with
 * ButterKnife. The constructor inflates and binds once. Each attach re-binds if needed, then
 * subscribes to the queue manager and cast manager observables; each detach unbinds and
 * unsubscribes. The current track drives several things: the connectivity requirement, the
 * playback rate, the title and artist text, which buttons are visible and the navigation button.
 * MasterTrack positions turn prev/next into seeks within the track, and cast state changes slide
 * the cast button in or out.
 */
package com.mivevex.android.nowplaying.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;
import com.mivevex.android.cast.CastManager;
import com.mivevex.android.cast.PlayerCastButton;
import com.mivevex.android.nowplaying.NowPlayingListener;
import com.mivevex.android.nowplaying.SwitcherButton;
import com.mivevex.android.playback.PlaybackMode;
import com.mivevex.android.playback.model.FindableTrack;
import com.mivevex.android.playback.model.MasterTrack;
import com.mivevex.android.playback.widget.LoopToggleButton;
import com.mivevex.android.playback.widget.ShuffleToggleButton;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.PlaybackRate;
import com.mivevex.android.shared.player.SeekableTrack;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.shared.util.StringUtil;

import playbackmode.ModeEvent;
import textformat.MathUtils;
import analytics.Analytics;
import services.AppServices;

import java.util.Observable;
import java.util.Observer;

public class NowPlayingBar extends PlayerView implements NavigationAware, PlayerView.TrackFilter, Observer {

    /**
     * Set to null on detach; onAttachedToWindow checks for null to know it must bind again.
     */
    private Unbinder unbinder;
    /**
     * Makes bindViews run its body at most once, so the layout is never inflated twice into this
     * bar.
     */
    private boolean inflated;

    /**
     * Captured once when the bar is constructed and used for position reads and seeks in prev/next
     * handling.
     */
    private PlaybackController player = PlaybackController.getInstance();

    private PlayerApplication application;
    /**
     * The cast state seen before the latest StatusChange; update compares it with castState to
     * detect a transition.
     */
    private int previousCastState;
    private int castState;

    public NowPlayingBar(Context context) {
        super(context);
        // Inflation and binding happen here, after the superclass constructor, so the bound fields
        // exist before the bar is attached.
        bindViews();
    }

    @BindView(R.id.playerview_artist) TextView mArtistName;
    @BindView(R.id.playerview_controls_container) View mControlsContainer;
    @BindView(R.id.playerview_title_container) View mTitleContainer;
    @BindView(R.id.playerview_looptoggle) LoopToggleButton mLoopToggleButton;
    @BindView(R.id.playerview_shuffletoggle) ShuffleToggleButton mShuffleToggleButton;
    @BindView(R.id.playing_via_bcweekly) TextView mPlayingViaBCWeekly;
    @BindView(R.id.now_playing_navigation_button) TextView mNavigationButton;
    @BindView(R.id.now_playing_cast_button) PlayerCastButton mCastButton;

    @Override
    protected void bindViews() {
        if (inflated) {
            return;
        }
        inflated = true;
        // attachToRoot is true, so the inflated children become children of this bar before
        // ButterKnife.bind looks them up by id.
        LayoutInflater.from(getContext()).inflate(R.layout.nowplaying_bar_contents, this, true);
        unbinder = ButterKnife.bind(this);
        setOrientation(LinearLayout.VERTICAL);
        setSeekButtonHiddenVisibility(GONE);
        application = (PlayerApplication) getContext().getApplicationContext();

        // Both values start at the current status, so the first StatusChange is compared with the
        // state that actually held when the bar was built.
        previousCastState = CastManager.getInstance().getStatus().state;
        castState = CastManager.getInstance().getStatus().state;

        // A starting cast state of 1 hides the cast button; update slides it back in once the
        // state leaves 1.
        if (castState == 1) {
            mCastButton.setVisibility(GONE);
        }

        // The superclass step runs after this bar's own views are bound.
        super.bindViews();

    }

    @Override
    protected void onAttachedToWindow() {
        // After a detach the bindings were cleared, so the views are bound again before anything
        // touches them.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
        }

        // Edit mode skips the app singletons, which layout previews cannot provide.
        if (!isInEditMode()) {
            // Set queue index and track filter
            setCurrentQueueIndex(player.getQueueIndex());
            setTrackFilter(this);
            refreshViews();

            // These two subscriptions pair with the deleteObserver calls in onDetachedFromWindow.
            AppServices.getQueueManager().getObservable().addObserver(this);
            CastManager.getInstance().getObservable().addObserver(this);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // unbind nulls the bound view fields, which is why later code checks the toggle buttons
        // and navigation button for null.
        unbinder.unbind();
        unbinder = null;

        CastManager.getInstance().getObservable().deleteObserver(this);
        AppServices.getQueueManager().getObservable().deleteObserver(this);
    }

    @Override
    public boolean shouldTrackThisTrack(Track track) {
        // Every track is accepted by this filter.
        return true;
    }

    @Override
    protected boolean shouldClearTrack() {
        // The bar keeps its last track rather than clearing it.
        return false;
    }

    @Override
    public void setCurrentTrack(Track track) {
        // Only local tracks change the connectivity requirement, and only uncached ones need it;
        // other track types leave the previous setting as it was.
        if (track instanceof OwnedTalreviaTrack) {
            // If this is playing from local disk, dont require connectivity to flip tracks
            setRequiresConnectivity(!((OwnedTalreviaTrack)track).cached);
        }

        super.setCurrentTrack(track);

        // Tracks that allow variable rate get the default rate from playback settings; all others
        // are reset to PlaybackRate.DEFAULT.
        if (track instanceof SeekableTrack && ((SeekableTrack) track).isVariableRateAllowed()) {
            // Restore the persisted default playback rate
            setPlaybackRate(AppServices.getPlaybackSettings().getDefaultRate());
        } else {
            setPlaybackRate(PlaybackRate.DEFAULT);
        }

        // The null checks cover calls that arrive while the views are unbound.
        if (mLoopToggleButton != null) mLoopToggleButton.setCurrentTrack(track);
        if (mShuffleToggleButton != null) mShuffleToggleButton.setCurrentTrack(track);
    }

    @OnClick(R.id.playerview_looptoggle)
    void onLoopToggleClicked() {
        // Asks the queue manager for the loop mode tied to the current track and applies it
        // through setMode.
        AppServices.getQueueManager().setMode(AppServices.getQueueManager().getLoopMode(getCurrentTrack()));
    }

    @OnClick(R.id.playerview_shuffletoggle)
    void onShuffleToggleClicked() {
        AppServices.getQueueManager().setMode(AppServices.getQueueManager().getShuffleMode(getCurrentTrack()));
    }

    @OnClick(R.id.now_playing_cast_button)
    void onCastButtonClicked() {
        // Hands the click to the cast button's own click handling.
        mCastButton.onClick(mCastButton);
    }

    @Override
    protected void updateTrackTitle(TextView titleView, SeekableTrack track, long timecode) {
        // Returns without touching the views when there is no root view.
        if (getRootView() == null) return;

        Resources resources = getResources();

        // A title takes one of three forms: a show title, a track-with-album title or a standalone
        // title. Whether the album name at this timecode is empty picks between the last two.
        boolean isShow = track instanceof BCWeeklyShow;

        CharSequence title, trackTitle;
        if (isShow) {
            trackTitle = buildShowTitle((BCWeeklyShow) track, timecode);
            title = trackTitle;
        } else {
            boolean hasAlbum = !StringUtil.isEmpty(track.getAlbumName(timecode));
            trackTitle = hasAlbum ? buildTrackTitle(track, timecode) : buildStandaloneTitle(track, timecode);
            title = trackTitle;
        }

        titleView.setText(title);

        // The artist line appears only for a non-empty artist and is formatted through the
        // template. Any exception in this block is caught, so the visibility changes after the
        // failing call are not made.
        try {
            if (!StringUtil.isEmpty(track.getArtist(timecode))) {
                mArtistName.setVisibility(VISIBLE);
                mArtistName.setText(resources.getString(R.string.util_talrevia_by_tpl, track.getArtist(timecode)));
            } else {
                mArtistName.setVisibility(GONE);
            }

            // Shows display the label and hide prev, next and rate; every other track shows those
            // three and hides the label.
            if (track instanceof BCWeeklyShow) {
                mPlayingViaBCWeekly.setVisibility(VISIBLE);
                mPrevButton.setVisibility(GONE);
                mNextButton.setVisibility(GONE);
                mRateButton.setVisibility(GONE);
            } else {
                mPlayingViaBCWeekly.setVisibility(GONE);
                mPrevButton.setVisibility(VISIBLE);
                mNextButton.setVisibility(VISIBLE);
                mRateButton.setVisibility(VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks one of four templates by whether the track number is -1 and whether the artist is
     * empty. For example, track number 3 with a non-empty artist uses the with-tracknum-by-artist
     * template with (3, title, artist).
     */
    CharSequence buildShowTitle(BCWeeklyShow show, long timecode) {
        Resources resources = getResources();

        CharSequence trackName;
        int trackNumber = show.getTrackNumber(timecode);

        if (trackNumber != -1) {
            trackName = !StringUtil.isEmpty(show.getArtist(timecode)) ?
                    resources.getString(R.string.nowplaying_bar_title_track_by_artist_with_tracknum, trackNumber, show.getTitle(timecode), show.getArtist(timecode)) :
                    resources.getString(R.string.nowplaying_bar_title_track_standalone_with_tracknum, trackNumber, show.getTitle(timecode));
        } else {
            trackName = !StringUtil.isEmpty(show.getArtist(timecode)) ?
                    resources.getString(R.string.nowplaying_bar_title_track_by_artist, show.getTitle(timecode), show.getArtist(timecode)) :
                    resources.getString(R.string.nowplaying_bar_title_track_standalone, show.getTitle(timecode));
        }
        // getString returns a String, so the cast holds for every branch.
        return MathUtils.formatText((String) trackName);
    }

    /**
     * Uses the with-tracknum template unless the track number at this timecode is -1; both
     * templates take title and album name.
     */
    CharSequence buildTrackTitle(SeekableTrack track, long timecode) {
        Resources resources = getResources();

        CharSequence trackName;
        if (track.getTrackNumber(timecode) != -1) {
            trackName = resources.getString(R.string.nowplaying_bar_title_track_from_album_with_tracknum,
                    track.getTrackNumber(timecode), track.getTitle(timecode), track.getAlbumName(timecode));
        } else {
            trackName = resources.getString(R.string.nowplaying_bar_title_track_from_album, track.getTitle(timecode), track.getAlbumName(timecode));
        }

        return MathUtils.formatText((String) trackName);
    }

    CharSequence buildStandaloneTitle(SeekableTrack track, long timecode) {
        Resources resources = getResources();
        return MathUtils.formatText(resources.getString(R.string.nowplaying_bar_title_track_standalone, track.getTitle(timecode)));
    }

    @Override
    protected void updateSeekButtons(View prevSeek, View nextSeek, Track track, long timecode) {
        super.updateSeekButtons(prevSeek, nextSeek, track, timecode);

        // The toggles show unless both seek buttons are visible. For example, prev visible and
        // next gone leaves shuffle and loop visible.
        boolean showSeek = prevSeek.getVisibility() == VISIBLE && nextSeek.getVisibility() == VISIBLE;
        setShuffleVisibility(showSeek ? GONE : VISIBLE);
        setLoopVisibility(showSeek ? GONE : VISIBLE);
    }

    /**
     * Skips the change while the views are unbound.
     */
    private void setShuffleVisibility(int visibility) {
        if (mShuffleToggleButton != null) {
            mShuffleToggleButton.setVisibility(visibility);
        }
    }

    private void setLoopVisibility(int visibility) {
        if (mLoopToggleButton != null) {
            mLoopToggleButton.setVisibility(visibility);
        }
    }

    /**
     * For a MasterTrack, a previous position exists when getPreviousTrackTimecode at the current
     * player position is not -1; other tracks defer to the superclass.
     */
    @Override
    protected boolean hasPreviousTrack() {
        Track track = getCurrentTrack();
        if (track != null && track instanceof MasterTrack) {
            long timecode = player.getPosition();
            return ((MasterTrack) track).getPreviousTrackTimecode(timecode) != -1L;
        }

        return super.hasPreviousTrack();
    }

    /**
     * A MasterTrack with an earlier position seeks within the same media; when the timecode is -1,
     * or the track is not a MasterTrack, the superclass handles it.
     */
    @Override
    protected void prevTrack() {
        Track track = getCurrentTrack();
        if (track != null && track instanceof MasterTrack) {
            long timecode = player.getPosition();
            long prevTimecode = ((MasterTrack) track).getPreviousTrackTimecode(timecode);
            if (prevTimecode != -1L) {
                // seekTo takes an int, so the long timecode is narrowed.
                player.seekTo((int)prevTimecode);
                return;
            }
        }

        super.prevTrack();
    }

    /**
     * Mirrors prevTrack, using getNextTrackTimecode: it seeks within a MasterTrack and otherwise
     * falls back to the superclass.
     */
    @Override
    protected void nextTrack() {
        Track track = getCurrentTrack();
        if (track != null && track instanceof MasterTrack) {
            long timecode = player.getPosition();
            long nextTimecode = ((MasterTrack) track).getNextTrackTimecode(timecode);
            if (nextTimecode != -1L) {
                player.seekTo((int)nextTimecode);
                return;
            }
        }

        super.nextTrack();
    }

    @Override
    public void onRateChanged(PlaybackRate rate) {
        super.onRateChanged(rate);
        // Each rate change is saved to playback settings, the same settings setCurrentTrack reads
        // its default rate from.
        AppServices.getPlaybackSettings().saveRate(rate);
    }

    @Override
    public void update(Observable observable, Object o) {
        // The superclass handles the event first; this override then reacts to mode and cast
        // events.
        super.update(observable, o);

        if (o instanceof ModeEvent) {
            ModeEvent event = (ModeEvent) o;
            setPlaybackMode(event.getMode());
        }

        if (o instanceof CastManager.StatusChange) {
            // The previous state is shifted before castState is overwritten, so both values
            // describe this transition.
            previousCastState = castState;
            CastManager.StatusChange event = (CastManager.StatusChange)o;
            castState = event.state;

            // Leaving state 1 fades the button in over 250 ms while it slides from -500 px to 0.
            // Entering state 1 slides it back to -500 px, and its visibility stays as it was.
            if (previousCastState != castState && previousCastState == 1) {
                mCastButton.setAlpha(0f);
                mCastButton.setVisibility(VISIBLE);
                mCastButton.setTranslationX(-500);
                mCastButton.animate().translationX(0).alpha(1).setDuration(250).start();
            } else if (previousCastState != castState && castState == 1) {
                mCastButton.animate().translationX(-500).setDuration(250).start();
            }

        }
    }

    @OnClick(R.id.now_playing_navigation_button)
    void onNavClicked() {
        // Only FindableTrack instances can open a track page; taps on other tracks do nothing.
        Track track = getCurrentTrack();
        if (track instanceof FindableTrack) {
            AppServices.getNavigation().openTrackPage(getContext(), (FindableTrack) track);
        }
    }

    @Override
    public void setNavigationStrategy(NowPlayingListener strategy) {
        // Called before binding or after unbind, when the button field is null.
        if (mNavigationButton == null) {
            return;// views not bound yet
        }

        try {
            Track track = getCurrentTrack();
            // Tracks that cannot be found hide the button, and no padding or drawable is applied.
            if (!(track instanceof FindableTrack)) {
                mNavigationButton.setVisibility(GONE);
                return;
            }
            mNavigationButton.setVisibility(VISIBLE);
            //set padding and drawable
            int padding = getSamePagePadding();
            int padding2 = getResources().getDimensionPixelSize(R.dimen.now_playing_nav_button_padding_different_page);
            // Left, top and bottom padding are kept, and only the right padding changes per
            // navigation type.
            int left = mNavigationButton.getPaddingLeft();
            int top = mNavigationButton.getPaddingTop();
            int bottom = mNavigationButton.getPaddingBottom();

            // Type 0 shows only the up-arrow icon, with right padding that lines up with the
            // switcher. Type 1 shows a text label and the next-arrow, with the fixed
            // different-page padding. Any other value leaves the text, icon and padding as they
            // were.
            int navType = strategy.getNavigationType(track);
            if (navType == 0) {
                mNavigationButton.setText(null);
                mNavigationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_bclink, 0);
                mNavigationButton.setPadding(left, top, padding, bottom);
            } else if (navType == 1) {
                mNavigationButton.setText(isTrackAllowed(track));
                mNavigationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_next_bclink, 0);
                mNavigationButton.setPadding(left, top, padding2, bottom);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Defaults to the same-page dimension. When a switcher button exists, the value is its
     * distance from the right minus 12 dp, truncated to int. For example, 100 px minus 36 px at 3x
     * density gives 64.
     */
    private int getSamePagePadding() {
        int padding = getResources().getDimensionPixelSize(R.dimen.now_playing_nav_button_padding_same_page);
        SwitcherButton switcherButton = AppServices.getNavigation().getSwitcherButton();
        if (switcherButton != null) {
            // Line up with the switcher button
            padding = (int) (switcherButton.getDistanceFromRight() - AppServices.getDisplayUtil().dpToPx(12));
        }
        return padding;
    }

    /**
     * Returns the navigation label. Shows are checked first and get the show label. A
     * SeekableTrack whose album name at timecode 0 is non-empty gets the album label. Everything
     * else gets the track label.
     */
    private CharSequence isTrackAllowed(Track track) {
        if (track instanceof BCWeeklyShow) {
            return getResources().getString(R.string.nowplaying_nav_go_to_show);
        }
        if (track instanceof SeekableTrack) {
            if (!StringUtil.isEmpty(((SeekableTrack) track).getAlbumName(0))) {
                return getResources().getString(R.string.nowplaying_nav_go_to_album);
            }
        }
        return getResources().getString(R.string.nowplaying_nav_go_to_track);
    }

    private void setPlaybackMode(PlaybackMode mode) {
    }

    /**
     * Each tap hook below logs one fixed analytics event name.
     */
    @Override
    protected void trackPrevTap() {
        Analytics.getInstance().logEvent("tap_play_control_prev_np");
    }

    @Override
    protected void trackPlayPauseTap() {
        Analytics.getInstance().logEvent("tap_play_control_playpause_np");
    }

    @Override
    protected void trackNextTap() {
        Analytics.getInstance().logEvent("tap_play_control_next_np");
    }

    @Override
    protected void trackScrubTap() {
        Analytics.getInstance().logEvent("tap_play_control_scrub_np");
    }

    @Override
    protected void trackRateTap() {
        Analytics.getInstance().logEvent("tap_play_control_rate_np");
    }

    @Override
    protected void trackSeekBackTap() {
        Analytics.getInstance().logEvent("tap_play_control_seek_back_np");
    }

    @Override
    protected void trackSeekForwardTap() {
        Analytics.getInstance().logEvent("tap_play_control_seek_forward_np");
    }

}
