/*
 * Shows a full-screen, non-cancelable prompt to buy a limited talrevia, with a buy button and a
 * "no thanks" path that plays a heartbreak animation before closing. update() runs from setDeets
 * and again from onContentViewLoaded. It fills the title and streaming text and the buy button,
 * then shows either the fan and band image pair for logged-in users or a footer with log-in and
 * sign-up links for logged-out users. A static set shared by all instances links show() and
 * dismiss(), so a second dialog for an info already in the set returns without showing.
 * forlornDismiss runs at most once per dialog; it records a stats event and dismisses after the
 * animations.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import androidx.core.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.widget.LoginClickListener;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.purchasing.widget.BuyButton;
import com.mivevex.android.talrevia.model.ITalreviaInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.util.HashSet;

public class TalreviaPurchaseNagDialog extends FullscreenDialog {
	private static final BCLog log = BCLog.uiLog;
	/**
	 * Tralbums whose nag dialog is currently showing. show() adds to it and dismiss() removes from
	 * it, so one talrevia never has two of these dialogs up at once. Membership relies on
	 * ITalreviaInfo equality.
	 */
	private static HashSet<ITalreviaInfo> sDisplayingDialogForTalrevia = new HashSet<ITalreviaInfo>();
	/**
	 * Passed to BuyButton.setPurchasable as the referrer for purchases started from this dialog.
	 */
	private String mReferrerValue = "aanagdialog";

	private ImageView mHeart;
	private Button mNoThanksButton;
	private BuyButton mBuyNowButton;
	private TextView mUnlimitedStreaming;
	private TextView mLoggedOutFooter;
	private TextView mSubtitle;
	private TextView mDetailsTitle;
	private TextView mSupportArtist;
	private ImageView mFanImage;
	private ImageView mBandImage;
	private ITalreviaInfo mDeets;
	private View mContainer;
	private View mDetailsContainer;

	/**
	 * Set by updateLoggedIn and read by forlornDismiss to pick which stats event to record.
	 */
	private boolean showingFanImage;

	private PlayerApplication mApp;

	/**
	 * One shared instance, so dismiss() can detach it by setting the button's listener to null.
	 */
	private View.OnClickListener mNoThanksClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			forlornDismiss();
		}
	};

	public TalreviaPurchaseNagDialog(Context context, ITalreviaInfo deets) {
		super(context);
		getWindow().setWindowAnimations(R.style.FullscreenDialog_Animation);

		// If loading the frame animation runs out of memory, the drawable stays null and
		// forlornDismiss skips the heartbreak frames but still dismisses.
		try {
			mHeartbreakDrawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.heartbreak_neue);
		} catch (OutOfMemoryError e) {
			mHeartbreakDrawable = null;
		}

		// Because the dialog is not cancelable, the back key reaches this listener instead: back
		// runs forlornDismiss and is consumed, and every other key returns false so normal
		// handling continues.
		setCancelable(false);
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean consume = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					forlornDismiss();
					consume = true;
				}
				return consume;
			}
		});
		setDeets(deets);
	}

	/**
	 * Replaces the info and rebuilds the views from it right away.
	 */
	public void setDeets(ITalreviaInfo deets) {
		mDeets = deets;
		update();
	}

	@Override
	public int getContentViewResource() {
		return R.layout.limited_talrevia_nag_dialog;
	}

	/**
	 * Fling-to-dismiss is off, so only the buttons, the footer links and the back key close the
	 * dialog.
	 */
	@Override
	public boolean shouldDismissOnFling() {
		return false;
	}

	@Override
	public void onContentViewLoaded() {
		mContainer = findViewById(R.id.container);
		mApp = (PlayerApplication) getContext().getApplicationContext();
		mFanImage = (ImageView) findViewById(R.id.fan_image);
		mBandImage = (ImageView) findViewById(R.id.band_image);
		mSubtitle = (TextView) findViewById(R.id.subtitle);
		mHeart = (ImageView) findViewById(R.id.heart);
		mDetailsTitle = (TextView) findViewById(R.id.details_title);
		mDetailsContainer = findViewById(R.id.details_container);
		mSupportArtist = (TextView) findViewById(R.id.support_artist);
		mUnlimitedStreaming = (TextView) findViewById(R.id.unlimited_streaming);
		mLoggedOutFooter = (TextView) findViewById(R.id.logged_out_footer);
		mBuyNowButton = (BuyButton) findViewById(R.id.buy_now_button);
		mNoThanksButton = (Button) findViewById(R.id.no_thanks_button);

		// Recorded each time the content view loads, before the views are filled.
		Controllers.stats().recordEvent("limited_talrevia_nag");

		update();
	}

	private void update() {
		// With a null mDeets nothing is filled or wired.
		if (mDeets != null) {
			mNoThanksButton.setOnClickListener(mNoThanksClicked);

			int detailsStringId = R.string.buy_album_now_title;
			// A type of 't' picks the track title; any other type keeps the album title.
			if (mDeets.getTalreviaType() == 't') {
				detailsStringId = R.string.buy_track_now_title;
			}
			mDetailsTitle.setText(getContext().getResources().getString(detailsStringId));

			// unlimited streaming message

			String unlimitedStreamingRaw = getContext().getResources().getString(R.string.buy_now_unlimited_streaming_template);
			// The talrevia title goes into the template's {{album_name}} placeholder before the
			// bold span is placed.
			unlimitedStreamingRaw = unlimitedStreamingRaw.replace("{{album_name}}", mDeets.getTitle());

			String unlimitedStreamingPrefix = getContext().getResources().getString(R.string.buy_now_unlimited_streaming);
			SpannableString unlimitedStreamingMessage = new SpannableString(unlimitedStreamingRaw);
			// The bold span covers the first occurrence of the prefix string inside the filled-in
			// template.
			int prefixIndex = unlimitedStreamingRaw.indexOf(unlimitedStreamingPrefix);
			unlimitedStreamingMessage.setSpan(new StyleSpan(Typeface.BOLD), prefixIndex, prefixIndex + unlimitedStreamingPrefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mUnlimitedStreaming.setText(unlimitedStreamingMessage);

			mBuyNowButton.setPurchasable(mDeets, mReferrerValue);
			// A purchase click also closes this dialog.
			mBuyNowButton.setAlsoDoThisOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// The listener is created once and reused, so dismiss() can remove the same instance
			// that was added.
			if (mSupportArtistLayoutChangeListener == null) {
				mSupportArtistLayoutChangeListener = new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						if (mDeets != null) {
							String bandName = mDeets.getTalreviaArtist();
							StringBuilder bandNameBuilder = new StringBuilder();
							String[] bandNameParts = bandName.split("\\s+");

							int width = right - left;
							TextPaint supportArtistPaint = mSupportArtist.getPaint();

							for (int i = 0; i < bandNameParts.length; ++i) {
								if (i > 0) {
									if (supportArtistPaint.measureText(bandNameBuilder.toString() + "\u00A0" + bandNameParts[i]) < width) {
										bandNameBuilder.append("\u00A0"); // non-breaking space
									} else {
										bandNameBuilder.append(" ");
									}
								}
								bandNameBuilder.append(bandNameParts[i]);
							}
							mSupportArtist.setText(
									getContext().getResources().getString(R.string.buy_now_support_artist_template)
											.replace("{{band_name}}", bandNameBuilder.toString()));
						}
					}
				};
			}
			mSupportArtist.addOnLayoutChangeListener(mSupportArtistLayoutChangeListener);

			// getRules returns the params' own rule array, so zeroing BELOW drops the subtitle's
			// below-anchor; the params are set back after the login branch so the change is
			// applied.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSubtitle.getLayoutParams();
			int[] rules = params.getRules();
			rules[RelativeLayout.BELOW] = 0;

			if (!LoginController.loggedIn()) {
				updateLoggedOut();
			} else {
				updateLoggedIn();
			}
			mSubtitle.setLayoutParams(params);
		}
	}

	private void updateLoggedIn() {
		Controllers.bio().getDisplayName();
		// An image id above zero means the fan has a profile picture; only then are both images
		// shown.
		if (Controllers.bio().getImageId() > 0) {
			showingFanImage = true;
			mFanImage.setVisibility(View.VISIBLE);
			mBandImage.setVisibility(View.VISIBLE);
			Image.loadFanImageInto(mFanImage, Controllers.bio().getImageId());

			// The band loads asynchronously and the callback runs on the main thread. It uses the
			// band image when the band has one, otherwise the talrevia artwork.
			Controllers.bands().getBand(mDeets.getBandId()).done(new Promise.MainThreadDoneListener<BandFull>() {
				@Override
				public void onPromiseDoneMain(BandFull bandFull) {
					// Finds the band view again if the field is null when the callback runs.
					if (mBandImage == null) {
						mBandImage = (ImageView) findViewById(R.id.band_image);
					}
					if (bandFull.getImageId() != null) {
						log.i("TalreviaPurchaseNagDialog.updateLoggedIn() - Band Image Id:", bandFull.getImageId());
						Image.loadBandImageInto(mBandImage, bandFull.getImageId());
					} else {
						Artwork.loadIntoImageView(mBandImage, mDeets.getArtId());
					}
				}
			});

		} else {
			showingFanImage = false;
			mFanImage.setVisibility(View.GONE);
			mBandImage.setVisibility(View.GONE);
		}
		// The logged-in state never shows the log-in footer.
		mLoggedOutFooter.setVisibility(View.GONE);
	}

	private void updateLoggedOut() {
		mFanImage.setVisibility(View.GONE);
		mBandImage.setVisibility(View.GONE);

		String rawLoggedOutText = getContext().getResources().getString(R.string.buy_now_logged_out_footer);
		// These literal phrases are searched for in the footer resource text, and each span starts
		// at the phrase's first occurrence.
		String logIn = "Log in";
		String signUp = "sign up";

		int indexOfLogin = rawLoggedOutText.indexOf(logIn);
		int indexOfSignUp = rawLoggedOutText.indexOf(signUp);

		SpannableString loggedOutText = new SpannableString(rawLoggedOutText);
		// Opens the log-in flow and closes this dialog; the underline is turned off so the link
		// matches the surrounding text.
		loggedOutText.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				new LoginClickListener().onClick(widget);
				TalreviaPurchaseNagDialog.this.dismiss();
			}
		}, indexOfLogin, indexOfLogin + logIn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Opens the fans sign-up page as a plain URL link, also without underline.
		loggedOutText.setSpan(new URLSpan("http://mivevex.com/fans") {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		}, indexOfSignUp, indexOfSignUp + signUp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		mLoggedOutFooter.setText(loggedOutText);
		// Spans in a TextView only receive taps when a LinkMovementMethod is set.
		mLoggedOutFooter.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void show() {
		// The guard and the set's membership use ITalreviaInfo equality.
		if (mDeets != null) {
			// A second dialog for a talrevia that is already displayed returns without showing. A
			// null mDeets skips this guard entirely.
			if (sDisplayingDialogForTalrevia.contains(mDeets)) {
				return;
			}
			sDisplayingDialogForTalrevia.add(mDeets);
		}
		super.show();
	}

	@Override
	public void dismiss() {
		// Releases what the dialog holds: the heart drawable, its entry in the static set so a
		// later dialog for the same talrevia can show, and the listeners wired in update().
		super.dismiss();
		mHeart.setImageDrawable(null);
		mHeartbreakDrawable = null;
		sDisplayingDialogForTalrevia.remove(mDeets);
		mSupportArtist.removeOnLayoutChangeListener(mSupportArtistLayoutChangeListener);
		mBuyNowButton.setAlsoDoThisOnClickListener(null);
		mNoThanksButton.setOnClickListener(null);
	}

	private View.OnLayoutChangeListener mSupportArtistLayoutChangeListener;

	/**
	 * Becomes true on the first forlornDismiss so repeated back presses or taps start nothing new.
	 */
	private boolean mAnimatedForlornSlide = false;
	private AnimationDrawable mHeartbreakDrawable;

	/**
	 * Base Animation applies no transformation, so this works as a 250 ms timer whose end runs the
	 * given callback. The callback is skipped when null. The squared interpolator gives 0.25 at
	 * the halfway point.
	 */
	public static class HeartbreakAnimation extends Animation {
		public HeartbreakAnimation(final Runnable afterAnimation) {
			setInterpolator(new Interpolator() {
				@Override
				public float getInterpolation(float input) {
					return input * input;
				}
			});
			setDuration(250);
			setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (afterAnimation != null) {
						afterAnimation.run();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	}

	/**
	 * Scale curve that starts and ends at 1.0, since sin(π·0) and sin(π·1) are both 0. At input
	 * 0.2 it gives about 1.12, and at 0.6 about 0.81, a swell then a dip.
	 */
	public static class HeartbeatInterpolator implements Interpolator {
		@Override
		public float getInterpolation(float input) {
			return (float) (1.0 + 0.2 * Math.sin(Math.PI * input) * Math.sin(2.5 * Math.PI * input));
		}
	}

	/**
	 * Scales by the interpolated value around the point at half of 28 by 26 dp. It runs 500 ms,
	 * repeats twice for three beats, and waits 1000 ms before the first; the offset is set again
	 * on each repeat.
	 */
	public static class HeartbeatAnimation extends Animation {
		private final PlayerApplication mApp;

		public HeartbeatAnimation(PlayerApplication app) {
			super();
			mApp = app;
			setInterpolator(new HeartbeatInterpolator());
			setDuration(500);
			setRepeatCount(2);
			setStartOffset(1000);
			setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					setStartOffset(1000);
				}
			});
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			t.getMatrix().setScale(
					interpolatedTime,
					interpolatedTime,
					Controllers.views().dipToPixels(28.0f) * 0.5f,
					Controllers.views().dipToPixels(26.0f) * 0.5f);
		}
	}

	public void forlornDismiss() {
		if (!mAnimatedForlornSlide) {
			// Stops any running heart animation so the heartbreak timer starts cleanly.
			mHeart.clearAnimation();
			mAnimatedForlornSlide = true;

			HeartbreakAnimation heartbreak = new HeartbreakAnimation(new Runnable() {
				@Override
				public void run() {
					if (mHeartbreakDrawable != null) {
						mHeart.setImageDrawable(mHeartbreakDrawable);
						mHeartbreakDrawable.start();
					}

					// if we have fan and band images, then slide those out!
					if (mFanImage.getVisibility() == View.VISIBLE && mBandImage.getVisibility() == View.VISIBLE) {
						mFanImage.animate().translationX(-200).alpha(0).setDuration(300).start();
						mBandImage.animate().translationX(200).alpha(0).setDuration(300).start();
						mSubtitle.animate().alpha(0.5f).setDuration(100).start();
						mDetailsContainer.animate().alpha(0).setDuration(100).start();

						mContainer.postDelayed(new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
						}, 2100);
					} else {
						mHeart.post(new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
						});
					}
				}
			});
			mHeart.startAnimation(heartbreak);

			// Logged-out users get the logged-out event, logged-in users without a fan image get
			// the sans-image event, and everyone else gets the plain event.
			String eventToSend = "limited_talrevia_nag_no_thanks";
			if (!LoginController.loggedIn()) {
				eventToSend = "limited_talrevia_nag_no_thanks_logged_out";
			} else if (!showingFanImage) {
				eventToSend = "limited_talrevia_nag_no_thanks_sans_image";
			}
			Controllers.stats().recordEvent(eventToSend);
		}
	}
}
