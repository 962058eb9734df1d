/*
 * Shows the player's current track in a now-playing panel, filling its views from
 * PlayerController's current track and ModelController's collection and wishlist state.
 * onCreateView inflates the layout and attaches the touch listeners. onResume subscribes to the
 * wishlist, player-state and theme notifiers and then binds the track and theme; onPause removes
 * those subscriptions. Notifications reach update, which reposts the work to the main looper:
 * track changes rebind the views, theme events recolor the album link and wishlist events refresh
 * the button. SwipeTouchListener turns vertical drags into dragTo, dismiss or expand on the
 * NowPlayingView, and its two subclasses add the artwork play/pause tap and plain taps on top of
 * that.
 */
package com.mivevex.android.nowplaying;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import api.Controllers;
import app.ui.common.BaseFragment;
import app.collection.menu.TalreviaActions;
import app.collection.menu.TalreviaMoreMenu;
import app.support2.QueueSpans;
import app.stats.StatsController;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.WishlistButton;
import com.mivevex.android.widget.ArtView;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;

import java.util.Observable;
import java.util.Observer;

public class NowPlayingFragment extends BaseFragment implements Observer {

    /**
     * Last theme applied, used by updateAlbumName for link colors; it stays null until setTheme
     * runs.
     */
    public NowPlayingTheme.Theme theme;
    public TrackInfo track;
    /**
     * Cached in bindTrack. The wishlist tap also flips wishlisted before its request finishes, and
     * a failure listener puts it back.
     */
    public boolean owned, wishlisted;
    /**
     * Non-null exactly while the art overlay is shown, so it doubles as the flag that
     * showArtOverlay, hideArtOverlay and ArtTouchListener test.
     */
    public ViewPropertyAnimator overlayAnimator;

    public LinearLayout nothingPlayingContainer;
    public ConstraintLayout playingTrackContainer;
    public ArtView artView;
    public ImageView playPauseButton;
    public TextView trackNameView, albumNameView, artistNameView;
    public NowPlayingSourceLink sourceLink;
    public WishlistButton wishlistButton;

    public ViewGroup artOverlay;

    public final View.OnTouchListener swipeListener = new SwipeTouchListener();
    public final View.OnTouchListener artTouchListener = new ArtTouchListener();
    /**
     * A tap on the metadata collapses the popup first, then opens the track's page.
     */
    public final View.OnTouchListener metadataTouchListener = new ClickTouchListener(v -> {
        if (this.track == null) {
            return;
        }

        // collapse popup window
        NowPlayingView nowPlayingView = Controllers.getNowPlayingController().getNowPlayingView();
        if (nowPlayingView != null) {
            nowPlayingView.collapse(false);
        }

        TellaTo.getInstance().navigateToTrack(this.track, true);
        StatsController.getInstance().recordEvent("nowplaying_metadata_tap");
    });
    public final View.OnTouchListener wishlistTouchListener = new ClickTouchListener(v -> {
        if (this.track == null) {
            return;
        }

        long bandId = this.track.getBandID();
        char talreviaType;
        long talreviaId;
        // Acts on the album when the track has one and the track itself is not wishlisted under
        // key "t" plus its ID; otherwise it acts on the track. For example, album 5 and track 9
        // with no "t9" entry give ('a', 5), while an existing "t9" entry gives ('t', 9).
        if (this.track.getAlbumID() != null
                && !ModelController.getInstance().hasWishlistEntry("t" + this.track.getTrackID())) {
            talreviaType = 'a';
            talreviaId = this.track.getAlbumID();
        } else {
            talreviaType = 't';
            talreviaId = this.track.getTrackID();
        }
        // Null when the track has no metadata; only the add request uses it.
        String refrer = this.track.getMetadata() == null ? null : this.track.getMetadata().getReferrer();

        // For an owned track the button opens the track's page instead of toggling the wishlist.
        if (owned) {
            // collapse popup window
            NowPlayingView nowPlayingView = Controllers.getNowPlayingController().getNowPlayingView();
            if (nowPlayingView != null) {
                nowPlayingView.collapse(false);
            }

            // navigate to the talrevia if it's owned
            TellaTo.getInstance().navigateToTrack(this.track, true);

        } else {
            // The flag and button change before the request is sent, so the tap shows at once. If
            // the request fails, the main-thread listener restores the previous state.
            if (wishlisted) {
                this.wishlisted = false;
                this.wishlistButton.setWishlistState(this.wishlisted, this.owned);
                Controllers.getWishlistController().removeFromWishlist(talreviaType, talreviaId, bandId)
                        .addFailureListener(new Promise.MainThreadFailureListener() {
                            @Override
                            public void onFailureOnMainThread(
                                    String message,
                                    Throwable t
                            ) {
                                wishlisted = true;
                                wishlistButton.setWishlistState(wishlisted, owned);
                            }
                        });
            } else {
                this.wishlisted = true;
                this.wishlistButton.setWishlistState(this.wishlisted, this.owned);
                Controllers.getWishlistController()
                        .addToWishlist(talreviaType, talreviaId, bandId, refrer)
                        .addFailureListener(new Promise.MainThreadFailureListener() {
                            @Override
                            public void onFailureOnMainThread(
                                    String message,
                                    Throwable t
                            ) {
                                wishlisted = false;
                                wishlistButton.setWishlistState(wishlisted, owned);
                            }
                        });
            }
        }
    });
    public final View.OnTouchListener moreTouchListener = new ClickTouchListener(v -> {
        if (track == null) {
            return;
        }

        // The request carries the NOW_PLAYING kind and a null second argument; the menu is shown
        // with no fragment tag.
        TalreviaActions.TalreviaRequest request = new TalreviaActions.TalreviaRequest(
                TalreviaActions.TalreviaKind.NOW_PLAYING,
                null
        );

        new TalreviaMoreMenu(track, request)
                .show(requireActivity().getSupportFragmentManager(), null);
    });

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Context context = inflater.getContext();
        // Without a context the view can't be built or sized, so no view is returned.
        if (context == null) {
            return null;
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.now_playing_fragment, container, false);

        // The root view gets the plain swipe listener, so drags anywhere on the panel can move or
        // dismiss it.
        view.setOnTouchListener(swipeListener);

        nothingPlayingContainer = view.findViewById(R.id.nothing_playing_container);
        playingTrackContainer = view.findViewById(R.id.playing_track_container);

        artView = view.findViewById(R.id.art);
        artView.setOnTouchListener(artTouchListener);

        artOverlay = view.findViewById(R.id.talrevia_art_overlay);
        playPauseButton = view.findViewById(R.id.talrevia_art_play_pause);

        LinearLayout trackMetadataContainer = view.findViewById(R.id.now_playing_track_metadata_container);
        trackMetadataContainer.setOnTouchListener(metadataTouchListener);

        sourceLink = view.findViewById(R.id.now_playing_source_link);
        wishlistButton = view.findViewById(R.id.wishlist_button);
        wishlistButton.setOnTouchListener(wishlistTouchListener);

        ImageView moreButton = view.findViewById(R.id.more_button);
        moreButton.setOnTouchListener(moreTouchListener);

        // on standard aspect screens, inset the empty art horizontally
        ImageView nothingPlayingArtView = nothingPlayingContainer.findViewById(R.id.empty_art);
        // The 75 is in dp and is converted with the display density; at density 2.0 each side gets
        // 150 px.
        if (TellaTo.getInstance().isStandardAspectScreen()) {
            float scale = context.getResources().getDisplayMetrics().density;

            ViewGroup.MarginLayoutParams layoutParams
                    = (ViewGroup.MarginLayoutParams) nothingPlayingArtView.getLayoutParams();
            int margin = (int) (75 * scale);
            layoutParams.setMargins(margin, 0, margin, 0);
        }

        trackNameView = view.findViewById(R.id.now_playing_track_name);

        albumNameView = view.findViewById(R.id.now_playing_album_name);
        // A transparent highlight keeps the clickable album span from flashing a background when
        // tapped.
        albumNameView.setHighlightColor(context.getColor(R.color.transparent));

        artistNameView = view.findViewById(R.id.now_playing_artist_name);

        // Tall screens raise all three metadata lines to 23 sp.
        if (TellaTo.getInstance().isTallScreen()) {
            trackNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            albumNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            artistNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        }

        return view;
    }

    public final void showArtOverlay() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // If the overlay is already shown, nothing happens, so the play/pause icon reflects the
        // state at the moment the overlay first appeared.
        if (overlayAnimator == null) {
            int playPauseResId = PlayerController.getInstance().isPlaying() ? R.drawable.shared_ic_pause : R.drawable.shared_ic_play;
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, playPauseResId));

            // animate
            overlayAnimator = artOverlay.animate().alpha(1.f);
            artView.animate().alpha(.8f);
        }
    }

    public final void hideArtOverlay() {
        // Returns early when the overlay isn't shown, which makes repeated calls from touch events
        // harmless.
        if (overlayAnimator == null) {
            return;
        }

        artOverlay.animate().alpha(0);
        artView.animate().alpha(1);
        overlayAnimator = null;
    }

    public final void updateAlbumName() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // QueueSpans builds the album text with a click handler that collapses the popup and opens
        // the album track's page. A null result hides the view.
        SpannableString albumName = QueueSpans.createQueueSpan(
                context,
                track,
                albumTrackInfo -> {
                    NowPlayingView nowPlayingView = Controllers.getNowPlayingController().getNowPlayingView();

                    if (nowPlayingView != null) {
                        nowPlayingView.collapse(false);
                    }

                    TellaTo.getInstance().navigateToTrack(albumTrackInfo, true);
                },
                null
        );

        if (albumName == null) {
            albumNameView.setVisibility(View.GONE);
        } else {
            albumNameView.setVisibility(View.VISIBLE);
            albumNameView.setText(albumName);
            // LinkMovementMethod is what lets the clickable span receive taps.
            albumNameView.setMovementMethod(LinkMovementMethod.getInstance());
            // Before the first theme arrives the view keeps its default link colors.
            if (theme != null) {
                albumNameView.setLinkTextColor(theme.getTextColors());
            }
        }
    }

    public final void bindTrack() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        track = PlayerController.getInstance().getCurrentTrack();

        ModelController modelController = ModelController.getInstance();
        // Both flags are queried before the null check, so they are set even when nothing is
        // playing.
        owned = modelController.isInCollection(track);
        wishlisted = modelController.isInWishlist(track);

        if (track == null) {
            nothingPlayingContainer.setVisibility(View.VISIBLE);
            playingTrackContainer.setVisibility(View.GONE);
        } else {
            nothingPlayingContainer.setVisibility(View.GONE);
            playingTrackContainer.setVisibility(View.VISIBLE);

            // A track with no art ID loads art ID 0.
            Artwork.loadIntoImageView(artView, track.getArtID() != null ? track.getArtID() : 0);

            Integer trackNumber = track.getTrackNumber();
            // A number is shown only when it is 1 or more. Track 3 is formatted with
            // queue_numbered_track_name; 0 or null shows the bare title.
            if (trackNumber != null && trackNumber >= 1) {
                trackNameView.setText(String.format(
                        context.getString(R.string.queue_numbered_track_name),
                        trackNumber,
                        track.getTitle()
                ));
            } else {
                trackNameView.setText(track.getTitle());
            }

            updateAlbumName();

            String artistText = String.format(
                    context.getString(R.string.queue_by_artist_name),
                    track.getArtistDisplay()
            );
            artistNameView.setText(artistText);
            sourceLink.setTrack(track);
            wishlistButton.setWishlistState(wishlisted, owned);
        }
    }

    /**
     * Removes this fragment from the three notifiers that onResume subscribes it to.
     */
    @Override
    public void onPause() {
        super.onPause();

        ModelController.getInstance().getWishlistUpdates().deleteObserver(this);
        PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
        NowPlayingTheme.getInstance().getObservable().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The handling is posted to the main looper so the view changes run on the UI thread
        // whatever thread sent the notification.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(() -> {
            if (data instanceof PlayerStateNotifier.NotificationType) {
                PlayerStateNotifier.NotificationType notificationType = (PlayerStateNotifier.NotificationType) data;

                // Only TRACK_CHANGED is acted on; other player notifications are ignored.
                switch (notificationType) {
                    case TRACK_CHANGED:
                        bindTrack();
                        break;
                }
            } else if (data instanceof NowPlayingTheme.ThemeEvent) {
                NowPlayingTheme.ThemeEvent event = (NowPlayingTheme.ThemeEvent) data;
                setTheme(event.getTheme());
            } else if (data instanceof ModelController.WishlistUpdateEvent) {
                boolean newWishlisted = ModelController.getInstance().isInWishlist(track);
                // The button is redrawn only when the wishlist state actually differs from the
                // cached flag.
                if (newWishlisted != wishlisted) {
                    wishlisted = newWishlisted;
                    wishlistButton.setWishlistState(wishlisted, owned);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribing before binding means a change that lands just after bindTrack still arrives
        // through update.
        ModelController.getInstance().getWishlistUpdates().subscribe(this);
        PlayerStateNotifier.getInstance().getObservable().subscribe(this);
        NowPlayingTheme.getInstance().getObservable().subscribe(this);

        bindTrack();
        // The current theme can still be null if NowPlayingTheme has not computed one yet.
        setTheme(NowPlayingTheme.getInstance().getCurrentTheme());
    }

    /**
     * A theme change only re-renders the album name, because its link colors are the only thing
     * the theme drives here.
     */
    private void setTheme(NowPlayingTheme.Theme newTheme) {
        this.theme = newTheme;

        updateAlbumName();
    }

    /**
     * Holds per-gesture state in fields; each listener instance tracks one gesture at a time.
     */
    public static class SwipeTouchListener implements View.OnTouchListener {

        public NowPlayingView nowPlayingView;

        public float downX = 0;
        public float downY = 0;
        public float lastY = 0;
        public float deltaX = 0;
        public float deltaY = 0;
        public float touchSlop = 0;
        public boolean dragging = false;
        public boolean draggingDown = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getRawX();
            float y = event.getRawY();

            // Looked up again on every event; with no view the event is left unconsumed.
            nowPlayingView = Controllers.getNowPlayingController().getNowPlayingView();
            if (nowPlayingView == null) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    downX = x;
                    downY = y;
                    lastY = y;
                    dragging = false;

                    touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();

                    // Queue scrolling stays off for the whole gesture until a horizontal swipe is
                    // detected or the finger lifts.
                    nowPlayingView.setScrollEnabled(false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    deltaX = x - downX;
                    // deltaX is measured from the touch-down point, but deltaY from the previous
                    // handled move. So draggingDown reflects the latest direction: moving from 300
                    // to 280 gives deltaY of -20 and clears it.
                    deltaY = y - lastY;

                    // Before a drag starts, a move is ignored unless deltaX or deltaY reaches
                    // the slop. After that, every move is handled.
                    if (!dragging && (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop)) {
                        break;
                    }

                    dragging = true;

                    // pullY is the total vertical travel since touch-down, and it decides how far
                    // the panel follows.
                    float pullY = y - downY;

                    lastY = y;
                    draggingDown = deltaY > 0;

                    // horizontal swipe - swipe queue
                    if (nowPlayingView.canScrollQueue() && Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                        nowPlayingView.setScrollEnabled(true);
                        break;
                    }

                    // Only downward pulls past the slop move the panel. With a slop of 16, a pullY
                    // of 10 is ignored and 40 calls dragTo(40).
                    if (pullY <= touchSlop) {
                        break;
                    }

                    nowPlayingView.dragTo(Math.max(0, pullY));
                    break;

                case MotionEvent.ACTION_UP:
                    nowPlayingView.setScrollEnabled(true);

                    if (!dragging) {
                        break;
                    }

                    // The release direction comes from the last move: a downward finish dismisses
                    // the panel, and anything else snaps it back expanded.
                    if (draggingDown) {
                        nowPlayingView.dismiss();
                    } else {
                        nowPlayingView.expand(false);
                    }

                    break;
            }

            // All events are consumed while a NowPlayingView exists.
            return true;
        }
    }

    /**
     * An inner class, so it can reach the fragment's overlay methods and overlayAnimator.
     */
    public class ArtTouchListener extends SwipeTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            super.onTouch(v, event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    showArtOverlay();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Once the movement becomes a drag, the overlay is hidden and the release can
                    // no longer count as a tap.
                    if (dragging) {
                        hideArtOverlay();
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    // A tap is a release with no drag while the overlay is still up; it toggles
                    // playback.
                    if (!dragging && overlayAnimator != null) {
                        PlayerController.getInstance().playPause();
                        StatsController.getInstance().recordEvent("nowplaying_artwork_tap");
                        hideArtOverlay();
                        v.performClick();
                    } else {
                        hideArtOverlay();
                    }

                    // The base listener clears dragging only at the next touch-down, so it is also
                    // reset here for the next gesture.
                    dragging = false;

                    break;

                case MotionEvent.ACTION_CANCEL:
                    hideArtOverlay();
                    break;
            }

            return true;
        }
    }

    /**
     * Reports a tap through clickListener while still letting the base class drag the panel.
     */
    public static class ClickTouchListener extends SwipeTouchListener {
        public View.OnClickListener clickListener;

        public ClickTouchListener(View.OnClickListener clickListener) {
            super();
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            super.onTouch(v, event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (!dragging && this.clickListener != null) {
                        this.clickListener.onClick(v);
                        v.performClick();
                    }

                    dragging = false;
                    break;
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling also
            // runs.
            return false;
        }
    }
}
