/*
 * Plays an animation, one at a time, of an item's art flying from a tapped button to the
 * now-playing switcher in the nav bar. playAddAnimation places an origin copy over the button and
 * a target copy over the switcher button. It then runs a 500 ms scale-and-move of the origin while
 * a shorter ValueAnimator shrinks the origin's top clip. AddAnimationListener ends the sequence
 * and resets the animating flag on the single shared instance; calls that arrive while the flag is
 * set are dropped.
 */
package app.ui.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import api.Controllers;
import com.airbnb.lottie.LottieAnimationView;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.root.RootActivity;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.shared.util.BCLog;
import player.queue.TrackQueue;

import java.util.concurrent.atomic.AtomicBoolean;

public class NowPlayingAnimator {
	public static final BCLog log = BCLog.BANDCAMP_LOG;

	public static final NowPlayingAnimator instance = new NowPlayingAnimator();
	public static NowPlayingAnimator getInstance() { return instance; }

	/**
	 * Set at the start of playAddAnimation and cleared by AddAnimationListener after the flight
	 * ends.
	 */
	public AtomicBoolean animating = new AtomicBoolean(false);

	public boolean isAnimating() { return animating.get(); }

	public void playAddAnimation(final RootActivity rootActivity, View startButton, final long artId, final boolean artChangeOnCompletion) {
		// A second call while a flight is running is ignored, not queued.
		if (animating.get()) {
			return;
		}

		animating.set(true);

		int[] startLoc      = new int[2];
		startButton.getLocationInWindow(startLoc);
		final int startX    = startLoc[0];
		final int startY    = startLoc[1];
		final int width     = startButton.getWidth();
		final int height    = startButton.getHeight();

		final Point windowSize = new Point();

		WindowManager wm = (WindowManager) rootActivity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(windowSize);

		ImageView originImageView = (ImageView)rootActivity.findViewById(R.id.add_to_now_playing_animation_origin);
		ImageView targetImageView = (ImageView)rootActivity.findViewById(R.id.add_to_now_playing_animation_target);

		LottieAnimationView targetEqOverlay;
		targetEqOverlay = (LottieAnimationView)rootActivity
			.findViewById(R.id.add_now_playing_animation_target_eq_overlay);

		targetEqOverlay.setAlpha(0.8f);

		// Set up origin (view that is in the talrevia)

		originImageView.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		originImageView.setLayoutParams(lp);
		Artwork.loadIntoOwnedTalreviaView(originImageView, artId, windowSize.x);

		// Set up target (view in the nav bar)

		View switcherView = rootActivity.findViewById(R.id.switcher_now_playing);
		View switchButtonView = switcherView.findViewById(R.id.button);
		int[] endLoc = new int[2];
		switchButtonView.getLocationInWindow(endLoc);
		final int endX = endLoc[0];
		final int endY = endLoc[1];

		// Load the current track's art into the target, if there is any
		TrackQueue trackQueue = PlayerController.getInstance().getQueue();
		// -1 means there is no current track, and then no art is loaded into the target below.
		Long currentTrackArtId = -1L;
		if (trackQueue != null && trackQueue.getCurrentTrack() != null) {
			currentTrackArtId = trackQueue.getCurrentTrack().getArtID();
		}

		// Without an art change, the target copy and its playing equalizer overlay stand over the
		// switcher during the flight. With an art change, the switcher's own equalizer is hidden
		// until the listener shows it again.
		if (artChangeOnCompletion == false) {
			// Make the target view visible
			targetImageView.setVisibility(View.VISIBLE);
			// Unhide the eq overlay - but hide it below in onAnimationEnd()
			targetEqOverlay.setVisibility(View.VISIBLE);
			targetEqOverlay.playAnimation();
		}

		if (artChangeOnCompletion == true) {
			// Hide the equalizer; it gets shown again in onAnimationEnd()
			switcherView.findViewById(R.id.eq_animation).setVisibility(View.GONE);
		}

		if (currentTrackArtId != null && currentTrackArtId != -1L) {
			Artwork.loadIntoImageView(targetImageView, currentTrackArtId);
		}

		targetImageView.setX(endX);
		targetImageView.setY(endY);
		targetImageView.setBackgroundColor(rootActivity.getResources().getColor(R.color.transparent, null));
		targetEqOverlay.setX(endX);
		targetEqOverlay.setY(endY);

		final int endWidth = switchButtonView.getWidth();
		final int endHeight = switchButtonView.getHeight();

		// These factors map the button size to the switcher size; for example, a 120 px button
		// landing on a 48 px switcher button scales by 0.4.
		final float widthScale  = (float)endWidth / width;
		final float heightScale = (float)endHeight / height;

		AnimationSet moveAnimation  = new AnimationSet(false);
		TranslateAnimation positionAnimation = new TranslateAnimation(startX, endX, startY, endY);
		ScaleAnimation scaleAnimation = new ScaleAnimation(
				1, widthScale,
				1, heightScale,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0
		);
		moveAnimation.addAnimation(scaleAnimation);
		moveAnimation.addAnimation(positionAnimation);
		moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		// Clip view to avoid it going outside of the content view

		final int[] offsets = new int[2];
		TypedValue typedValue = new TypedValue();

		int[] actionBarSizeAttr = new int[] { android.R.attr.actionBarSize };
		TypedArray ta = rootActivity.obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
		// -1 when the theme gives no action bar size.
		final int actionBarHeight = ta.getDimensionPixelSize(0, -1);
		ta.recycle();

		Rect contentFrame = new Rect();
		Window rootWindow = rootActivity.getWindow();

		rootWindow.getDecorView().getWindowVisibleDisplayFrame(contentFrame);
		int statusBarHeight = contentFrame.top;
		int contentHeight = rootWindow.findViewById(android.R.id.content).getTop();
		// Distance between the top of the visible display frame and the top of the content view.
		int topBarHeight = contentHeight - statusBarHeight;

		// Clip top in pixels of the origin copy. For example, an action bar of 168, startY of 150,
		// a top bar of 0 and 4 dp as 12 px give 168 - 150 - 0 + 12 = 30, hiding the copy's top 30
		// px at the start.
		int yOffset = actionBarHeight - startY - topBarHeight;
		yOffset += (int)Controllers.getViewUtils().dpToPx(4);

		offsets[0] = yOffset;
		offsets[1] = 0;

		Rect clipRect = new Rect(0, yOffset, width, height);
		originImageView.setClipBounds(clipRect);

		// Run move animation

		moveAnimation.setDuration(500);
		moveAnimation.setAnimationListener(
				new AddAnimationListener(
						this,
						artChangeOnCompletion,
						switcherView,
						artId,
						originImageView,
						targetImageView,
						targetEqOverlay
				)
		);
		originImageView.startAnimation(moveAnimation);

		// Run clipped copy animation

		ValueAnimator valueAnimator = ValueAnimator.ofInt(offsets);
		valueAnimator.setDuration((int)((500) * 0.75));
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int yOffset = (Integer)animation.getAnimatedValue();
				originImageView.setClipBounds(new Rect(0, yOffset, width, height));
			}
		});

		valueAnimator.start();
	}
}
