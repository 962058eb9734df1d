/*
 * Shows the current track's cover art on the now-playing tab button and animates the art when the
 * track changes. The view listens to the player state notifier: a track change passes the current
 * track to setTrack, and an empty or null queue clears it. setTrack chooses between a fade and a
 * slide and hands the art id to setCoverArt, which starts the loads; the animation listeners then
 * copy the loaded art onto the button and reveal the shadow. Attaching to a window resyncs with
 * the current track, and the observer stays registered until unregisterEvents is called.
 */
package com.mivevex.android.nowplaying;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.shared.ui.SelectableButton;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import app.support2.LayoutMetrics;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;

import api.Controllers;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public class SwitcherButton extends FrameLayout implements SelectableButton, Observer {

	private ImageView button;
	private ImageView coverArtIn;
	private ImageView coverArtOut;
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private View shadowView;
	private TrackInfo track;
	private GestureDetector gestureDetector;
	private OnDoubleTapListener doubleTapListener;
	/**
	 * Art id currently shown on the button, or null when the off icon is showing; setCoverArt
	 * compares against it to skip reloading the same art.
	 */
	private Long coverArtId;

	public SwitcherButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	protected void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.nowplaying_switcherbutton, this, true);

        // Skipped in layout preview mode, where the player notifier is not used.
        if (!this.isInEditMode()) {
            PlayerStateNotifier.getInstance().getObservable().addObserver(this);
        }

		shadowView = this.findViewById(R.id.shadow);
		shadowView.setVisibility(View.GONE);
		slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.nowplaying_switcher_art_slide_in);
		slideInAnimation.setAnimationListener(artInListener);
		slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.nowplaying_switcher_art_slide_out);
        slideOutAnimation.setAnimationListener(artOutListener);
		fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeInAnimation.setAnimationListener(artInListener);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(artOutListener);

		button = (ImageView)findViewById(R.id.button);
		coverArtIn = (ImageView)findViewById(R.id.anim_cover_art_in);
		coverArtOut = (ImageView)findViewById(R.id.anim_cover_art_out);

		// The detector is fed from onTouchEvent; a double tap is reported to the listener when one
		// is set, and otherwise it is not consumed.
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleTapListener != null) {
					BCLog.UI_LOG.debug("onDoubleTap firing for id ", getId());
					return doubleTapListener.onDoubleTap(SwitcherButton.this);
				}
				return false;
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Catches up with a track change that arrived while detached, since setCoverArt loads
		// nothing without a window.
		TrackInfo track = PlayerController.getInstance().getCurrentTrack();
		setTrack(track);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		updateTranslations();
	}

	private void updateTranslations() {
		// The cover art views shift up and left by 0.75dp whenever the button is selected or art
		// is set; otherwise the shadow hides and every view returns to its resting position.
		boolean selected = isSelected();
		float shadowOffset = Controllers.getViewUtils().dpToPx(0.75f);
		boolean doShowShadow = selected || coverArtId != null;
		if (doShowShadow) {
			coverArtIn.setTranslationX(-shadowOffset);
			coverArtIn.setTranslationY(-shadowOffset);
			coverArtOut.setTranslationX(-shadowOffset);
			coverArtOut.setTranslationY(-shadowOffset);
		} else {
			shadowView.setVisibility(View.GONE);
			shadowView.setTranslationX(0);
			shadowView.setTranslationY(0);
			button.setTranslationX(0);
			button.setTranslationY(0);
			coverArtIn.setTranslationX(0);
			coverArtIn.setTranslationY(0);
			coverArtOut.setTranslationX(0);
			coverArtOut.setTranslationY(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the detector consumes the event, the framework's own handling is skipped.
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

    @Override
	public void setOnDoubleTapListener(OnDoubleTapListener listener) {
		doubleTapListener = listener;
	}

	/**
	 * A tap on this tab shows or hides the now playing view.
	 */
	public void handleClick() {
		Controllers.getNowPlayingController().nowPlayingSwitcherClicked();
	}

	@Override
	public void update(Observable o, Object arg) {
		if (arg == PlayerStateNotifier.NotificationType.TRACK_CHANGED) {
			TrackInfo incoming = PlayerController.getInstance().getCurrentTrack();
			// A null current track is ignored here, so the art clears only through the empty-queue
			// branch below.
			if (incoming != null) {
				setTrack(incoming);
			}
		}

		if (arg == PlayerStateNotifier.NotificationType.QUEUE_CHANGED) {
			// A null queue and an empty queue both clear the button.
			if (PlayerController.getInstance().getQueue() == null || PlayerController.getInstance().getQueue().size() == 0) {
				setTrack(null);
			}
		}
	}

	public void setTrack(TrackInfo track) {
		TrackInfo oldTrack = this.track;
		final boolean hadTrack = oldTrack != null;
		// The now-playing panel opens only while there is a track to show.
		Controllers.getNowPlayingController().setHasCurrentTrack(track != null);
		if (track == null) {
			this.track = null;
			setCoverArt(null, false, hadTrack);
		} else {
			this.track = track;
			// A fade is chosen only when a track was already shown and the new one differs but
			// keeps the album and changes the art; for example album 5 with art 10 to album 5 with
			// art 11 fades, while a move to album 6 slides the old art out and the new art in.
			boolean doUseAnimation = hadTrack && !track.equals(oldTrack) && Objects.equals(oldTrack.getAlbumID(), this.track.getAlbumID()) && !Objects.equals(oldTrack.getArtID(), this.track.getArtID());
			setCoverArt(this.track.getArtID(), doUseAnimation, hadTrack);
		}

	}

    protected void setCoverArt(Long coverArtId, boolean animateCoverArt, boolean oldCoverArtIsVisible) {

        if (coverArtId == null) {
            this.coverArtId = null;
            button.setImageResource(R.drawable.ic_tabbar_nowplaying_off);
            button.setBackground(null);
            coverArtIn.setVisibility(View.GONE);
            coverArtOut.setVisibility(View.GONE);
            setSelected(false);
            return;
        }

        // The same art again does nothing, so repeated track notifications do not restart the
        // animations.
        if (coverArtId.equals(this.coverArtId)) {
            return;
        }

        Long oldCoverArtIdObject = this.coverArtId;
        // A missing previous id becomes 0 for the loader; it is only used when old art was
        // visible.
        long oldCoverArtId = oldCoverArtIdObject == null ? 0 : oldCoverArtIdObject;
        this.coverArtId = coverArtId;
        long newCoverArtId = this.coverArtId != null ? this.coverArtId : 0;

        // Selecting first applies the shadow offsets to both art views before any load starts, and
        // the resets stop earlier runs of the shared animations.
        setSelected(true);
        slideInAnimation.reset();
        slideOutAnimation.reset();
        fadeInAnimation.reset();
        fadeOutAnimation.reset();

        // When detached, nothing is loaded and the previous id is kept, so the resync on attach
        // loads the new art.
        boolean isDetached = getWindowToken() == null;
		if (!isDetached) {
			if (animateCoverArt) {
				Artwork.loadIntoNowPlayingSwitcherWithAnimation(coverArtIn, newCoverArtId, fadeInAnimation);
			} else {
				if (oldCoverArtIsVisible) {
					// The old art slides out over the button, which gets the on icon, while the
					// new art slides in on top.
					Artwork.loadIntoNowPlayingSwitcherWithAnimation(coverArtOut, oldCoverArtId, slideOutAnimation, button, R.drawable.ic_tabbar_nowplaying_on);
				}
				Artwork.loadIntoNowPlayingSwitcherWithAnimation(coverArtIn, newCoverArtId, slideInAnimation);
			}
        } else {
            this.coverArtId = oldCoverArtIdObject;
        }

    }

	public void unregisterEvents() {
		PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
	}

	public int getDistanceFromRight() {
		int[] loc = new int[2];
		button.getLocationInWindow(loc);
		// Screen width minus the button's left edge, its translation and half its width: with
		// width 1080, left 900, translation -2 and width 100, the result is 1080 - 900 + 2 - 50 =
		// 132.
		return (int)(LayoutMetrics.getScreenWidth(getContext()) - loc[0] - button.getTranslationX() - (button.getLayoutParams().width / 2));
	}

	private final Animation.AnimationListener artInListener = new Animation.AnimationListener() {
	    // Computed once, the same 0.75dp as the offset in updateTranslations, so the button and
	    // shadow line up with the shifted art.
	    private final float offset = Controllers.getViewUtils().dpToPx(0.75f);

		@Override
		public void onAnimationStart(Animation animation) {
			// Do nothing
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The art that has just animated in becomes the button's own image, and the animating
			// copy is hidden; the shadow fades in only the first time, while it is still hidden.
			Drawable bm = coverArtIn.getDrawable();
			button.setImageDrawable(bm);
			button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.image_border_thin, getContext().getTheme()));
			button.setTranslationX(-offset);
			button.setTranslationY(-offset);
			coverArtIn.setVisibility(View.GONE);
			if (shadowView.getVisibility() == View.GONE) {
				shadowView.setAlpha(0);
				shadowView.setVisibility(View.VISIBLE);
				shadowView.animate()
					.translationX(offset)
					.translationY(offset)
					.alpha(1)
					.start();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Do nothing
		}
	};

	private final Animation.AnimationListener artOutListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// Do nothing
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Once the old art has slid away, its view is hidden so it no longer covers the
			// button.
			coverArtOut.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Do nothing
		}
	};

}
