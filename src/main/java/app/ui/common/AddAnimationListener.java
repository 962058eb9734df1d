/*
 * Finishes the add-to-now-playing flight that NowPlayingAnimator starts. When the move animation
 * ends, it can load the new art onto the now-playing switcher button. It then shows the switcher's
 * equalizer and hides the flying copy. After a further 200 ms it hides the target copy and its
 * overlay and clears the animator's animating flag, which lets the next playAddAnimation call run.
 */
package app.ui.common;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;

public class AddAnimationListener implements Animation.AnimationListener {
	public final NowPlayingAnimator animator;
	public final boolean replaceCurrentArt;
	public final View switcherView;
	public final long artId;
	public final ImageView originView;
	public final ImageView targetView;
	public final LottieAnimationView eqOverlay;

	public AddAnimationListener(
		NowPlayingAnimator animator,
		boolean replaceCurrentArt,
		View switcherView,
		long artId,
		ImageView originView,
		ImageView targetView,
		LottieAnimationView eqOverlay
	) {
		super();

		this.animator = animator;
		this.replaceCurrentArt = replaceCurrentArt;
		this.switcherView = switcherView;
		this.artId = artId;
		this.originView = originView;
		this.targetView = targetView;
		this.eqOverlay = eqOverlay;
	}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		// replaceCurrentArt carries the animator's artChangeOnCompletion, and only then does the
		// switcher button get the added item's art.
		if (replaceCurrentArt == true) {
			// Load the new album art
			ImageView pendingIconView = (ImageView)switcherView.findViewById(R.id.button);
			Artwork.loadIntoImageView(pendingIconView, artId);
		}

		switcherView.findViewById(R.id.eq_animation).setVisibility(View.VISIBLE);
		originView.setVisibility(View.GONE);

		targetView.postDelayed(() -> {
			targetView.setVisibility(View.GONE);
			eqOverlay.pauseAnimation();
			// Make sure it's hidden again
			eqOverlay.setVisibility(View.GONE);
			// Until this runs, playAddAnimation returns at once, so an add made during the flight
			// or the 200 ms after it plays no animation.
			animator.animating.set(false);
		}, 200);
	}
}
