/*
 * Shows a band profile. onStart reads band_id from the arguments and fetches the band through the
 * follow controller, and main-thread callbacks then bind it, show an offline state with a retry
 * prompt on IOException, or show a load-error dialog. bindBand fills the header, image, links, bio
 * and both follow buttons, then sets up or refreshes the tab pager. onOffsetChanged turns the app
 * bar's scroll offset into an opacity that fades in the status bar background, the toolbar and the
 * mini header. notCollapsed carries the collapsed state across rebinds and restarts, and the tab
 * adapter outlives view recreation and is paused and resumed with the fragment.
 */
package app.band;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.AspectRatioImageView;
import com.mivevex.android.widget.FollowButton;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;

import api.Controllers;
import app.band.ui.BandSiteLinkSpan;
import app.ui.base.GalleryDialog;
import app.support2.LayoutMetrics;
import app.solrolor.SolroLorTabAdapter;
import app.stats.StatsController;
import app.ui.common.BaseFragment;

public class BandFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {
	/**
	 * Set from the band_id argument in onStart and read by fetchBand.
	 */
	public long bandId;
	public BandFull band;
	public SolroLorTabAdapter pagerAdapter;
	/**
	 * False only when the app bar is scrolled through its full range; bindBand uses it to restore
	 * the expanded state without animation.
	 */
	public boolean notCollapsed = true;
	/**
	 * True while a retry from the offline prompt is pending, so repeated taps start only one
	 * fetch; bindBand and showOfflineState clear it.
	 */
	public boolean reloading = false;

	/**
	 * The tanh curve keeps opacity near 0 for most of the scroll: at offset 0 it is about
	 * 0.000001, at half range (4.71 − 7 = −2.29) about 0.01, it reaches 0.5 at about 74% of the
	 * range, and at full range (2.42) about 0.99.
	 */
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// value from 0.0 to 1.0 based on the perspective scroll over the mini header
		float headerOpacity = (float) ((Math.tanh(Math.abs((float) verticalOffset) / appBarLayout.getTotalScrollRange() * 9.42477796076938 - 7) + 1) / 2);
		View page = getView();
		if (page == null) {
			return;
		}
		View statusBar = page.findViewById(R.id.status_bar_background);
		statusBar.setAlpha(headerOpacity);
		Toolbar toolbar = page.findViewById(R.id.toolbar);
		View miniHeader = page.findViewById(R.id.actionbar_details);
		// Below 0.01, which by the curve is roughly the first half of the scroll, the mini header
		// is removed from layout instead of being drawn almost invisible.
		if (headerOpacity > .01) {
			miniHeader.setVisibility(View.VISIBLE);
			miniHeader.setAlpha(headerOpacity);
		} else {
			miniHeader.setVisibility(View.GONE);
		}
		// Switches to the dark arrow once the white background is more than half opaque.
		toolbar.setNavigationIcon(headerOpacity > 0.5 ? R.drawable.ic_arrow_back_black : R.drawable.ic_arrow_back_white_shadow);
		toolbar.setBackgroundColor(Color.argb((int) (255 * headerOpacity), 255, 255, 255));
		// Becomes false only when the offset equals the full scroll range.
		notCollapsed = Math.abs(verticalOffset) != appBarLayout.getTotalScrollRange();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View page = inflater.inflate(R.layout.band_container_fragment, container, false);
		// ensure existence of invisible toolbar-space:
		page.findViewById(R.id.band_details).setMinimumHeight(LayoutMetrics.getToolbarHeight(inflater.getContext()));
		return page;
	}

	public final void hideLoading() {
		final View page = getView();
		if (page == null) {
			return;
		}
		page.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
	}

	public final void setupPager(final BandFull band) {
		if (getView() == null) {
			return;
		}

		final TabLayout tabLayout = getView().findViewById(R.id.tabs);
		final ViewPager viewPager = getView().findViewById(R.id.viewpager);

		// reuse the existing pager adapter:
		if ((pagerAdapter != null) && (viewPager.getAdapter() == null)) {
			// A retained adapter meeting a fresh ViewPager without an adapter, as after view
			// recreation, is reattached instead of rebuilt.
			pagerAdapter.attach(tabLayout, viewPager);

			viewPager.setAdapter(pagerAdapter);
			tabLayout.setupWithViewPager(viewPager);
		} else if (!(viewPager.getAdapter() instanceof SolroLorTabAdapter)) {
			// create a new pager adapter:
			pagerAdapter = new SolroLorTabAdapter(getActivity(), getChildFragmentManager(), tabLayout, viewPager, band);
			viewPager.setAdapter(pagerAdapter);
			tabLayout.setupWithViewPager(viewPager);
		} else if (pagerAdapter != null) {
			// The pager already holds this adapter type, so it is only refreshed; the band
			// argument reaches the adapter only when it is created.
			pagerAdapter.refresh();
		}
	}

	public final void fetchBand() {
		// Both listeners run on the main thread and return early once the fragment has no Context,
		// so a response arriving after detachment changes nothing.
		Controllers.getBandFollowController().fetchBand(bandId)
				.addSuccessListener(new Promise.MainThreadSuccessListener<BandFull>() {
					@Override
					public void onSuccessOnMainThread(final BandFull bandFull) {
						if (getContext() == null) {
							return;
						}
						onBandLoaded(BandFragment.this, bandFull);
					}
				})
				.addFailureListener(new Promise.MainThreadFailureListener() {

					@Override
					public void onFailureOnMainThread(final String message, final Throwable t) {
						final Context context = getContext();
						if (context == null) {
							return;
						}

						// Only IOException failures count as offline and get the retry prompt;
						// every other failure gets the error dialog.
						if (t instanceof IOException) {
							onOfflineError(BandFragment.this);
						} else {
							onLoadError(BandFragment.this, context);
						}
					}
				});
	}

	public final void bindBand(final BandFull band) {
		final View page = getView();
		if (page == null) {
			return;
		}

		// Recorded on every bind, including a rebind after a retry.
		StatsController.getInstance().recordEvent("artist_profile_view");

		hideLoading();
		// Clears the retry guard so the offline prompt can be used again later.
		reloading = false;
		page.findViewById(R.id.offline_message_holder).setVisibility(View.GONE);
		page.findViewById(R.id.band_bio_wrapper).setVisibility(View.VISIBLE);

		this.band = band;
		final ImageView bandImage = page.findViewById(R.id.band_image);
		if (this.band.getImageId() != null) {
			final AspectRatioImageView imageView = (AspectRatioImageView) bandImage;
			bandImage.setOnClickListener(view -> {
				// Reads the image id when the click happens, from whichever band is bound at that
				// moment.
				final long imageId = this.band.getImageId();
				GalleryDialog dialog = new GalleryDialog(
						view.getContext(),
						new long[] { imageId },
						false,
						imageId
				);
				dialog.show();
			});


			// portrait and square images get a near-square aspect, wider ones 4:3
			final Context c = bandImage.getContext();
			// A width value of 1.0 or below gives 0.999 and a wider one gives 1.333, so 1.5 gives
			// 1.333. The main image loads only after its aspect is set, and only if the view still
			// exists.
			Image.preloadBandImageAndGetAspect(c, this.band.getImageId(), width -> {
				if (getView() == null) {
					return;
				}
				if (width <= 1.0) {
					imageView.setAspectRatio(.999f);
				} else {
					imageView.setAspectRatio(1.333f);
				}
				Image.loadMainBandImageInto(imageView, this.band.getImageId(), R.drawable.shared_gradient_purp_green);
			});

			final ImageView miniHeaderBandImage = page.findViewById(R.id.actionbar_band_image);
			Image.loadBandImageInto(miniHeaderBandImage, this.band.getImageId());
			miniHeaderBandImage.setVisibility(View.VISIBLE);
		} else {
			// Without an image the gradient fills the header at 4:3 and the mini header image is
			// hidden.
			bandImage.setImageDrawable(ContextCompat.getDrawable(page.getContext(), R.drawable.shared_gradient_purp_green));
			((AspectRatioImageView) bandImage).setAspectRatio(1.3333f);
			page.findViewById(R.id.actionbar_band_image).setVisibility(View.GONE);
		}

		((TextView) page.findViewById(R.id.band_name)).setText(this.band.getName());
		((TextView) page.findViewById(R.id.actionbar_band_name)).setText(this.band.getName());
		((TextView) page.findViewById(R.id.band_location)).setText(this.band.getLocation());

		final TextView links = page.findViewById(R.id.band_links);
		if (!this.band.getSites().isEmpty()) {
			links.setVisibility(View.VISIBLE);
			links.setText(BandSiteLinkSpan.siteLinksForFull(
					this.band,
					"\u200b\u00a0\u2022\u00a0",
					ContextCompat.getColor(page.getContext(), R.color.bcTextLight),
					true
			));
			// Without this movement method the link spans would not react to taps.
			links.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			links.setVisibility(View.GONE);
		}

		TextView bio = page.findViewById(R.id.band_description);
		if (TextUtils.isEmpty(this.band.getBio())) {
			bio.setVisibility(View.GONE);
		} else {
			bio.setText(this.band.getBio());
			bio.setVisibility(View.VISIBLE);
			// Link touches are handled first; other taps toggle the bio between 3 lines and
			// unlimited lines.
			bio.setOnTouchListener(expandOnTouchListener);
		}

		FollowButton mainFollow = page.findViewById(R.id.follow_button);
		mainFollow.setTrackingUrls("artist_page_follow", "artist_page_unfollow");
		mainFollow.setFollowable(this.band);

		FollowButton miniHeaderFollow = page.findViewById(R.id.actionbar_follow_button);
		miniHeaderFollow.setTrackingUrls("artist_page_follow", "artist_page_unfollow");
		miniHeaderFollow.setFollowable(this.band);
		// Shown again here because showOfflineState hides it.
		miniHeaderFollow.setVisibility(View.VISIBLE);

		setupPager(this.band);

		((AppBarLayout) page.findViewById(R.id.appbar)).setExpanded(notCollapsed, false);

		// Asks for a redraw of the whole page after all the view changes above.
		page.postInvalidate();
	}

	/**
	 * The text is wrapped in a new SpannableString for LinkMovementMethod, and a touch it handles
	 * is consumed. Only ACTION_UP toggles the bio; a non-null R.id.expanded tag means expanded.
	 */
	public final View.OnTouchListener expandOnTouchListener = (v, event) -> {
		final TextView textView = (TextView) v;
		if (LinkMovementMethod.getInstance().onTouchEvent(textView, new SpannableString(textView.getText()), event)) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			final Object expanded = textView.getTag(R.id.expanded);
			if (expanded != null) {
				textView.setTag(R.id.expanded, null);
				textView.setMaxLines(3);
			} else {
				textView.setTag(R.id.expanded, Boolean.TRUE);
				textView.setMaxLines(Integer.MAX_VALUE);
			}
			// Reports the click because the touch is consumed here.
			v.performClick();
			return true;
		}
		return false;
	};

	public final void showOfflineState() {
		final View page = getView();
		if (page == null) {
			return;
		}
		// Clearing the flag re-arms the reload prompt for this offline state.
		reloading = false;
		((ImageView) page.findViewById(R.id.band_image)).setImageDrawable(ContextCompat.getDrawable(page.getContext(), R.drawable.shared_gradient_purp_green));
		page.findViewById(R.id.actionbar_follow_button).setVisibility(View.GONE);
		page.findViewById(R.id.band_bio_wrapper).setVisibility(View.GONE);

		final View offlineMessageHolder = page.findViewById(R.id.offline_message_holder);
		offlineMessageHolder.setVisibility(View.VISIBLE);
		TextView reloadPrompt = page.findViewById(R.id.offline_message_reload_prompt);
		reloadPrompt.setOnClickListener(view -> {
			// Ignores taps while a retry is already pending.
			if (reloading) {
				return;
			}
			reloading = true;
			offlineMessageHolder.setVisibility(View.GONE);
			showLoading();
			// The fetch starts 500 ms after the spinner appears; reloading stays true until the
			// next bind or offline state.
			new Handler(Looper.getMainLooper()).postDelayed(BandFragment.this::fetchBand, 500);
		});

		hideLoading();
	}

	public final void showLoadError(final Context context) {
		// When isResumed() returns false the host is told to close without a dialog; otherwise it is told
		// when the dialog is dismissed.
		if (!isResumed()) {
			notifyHostClosed();
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		builder.setMessage(R.string.artist_profile_load_error);
		builder.setPositiveButton(R.string.dismiss_capitalized, null);
		builder.setOnDismissListener(dialog -> notifyHostClosed());
		builder.create().show();
	}

	public final void showLoading() {
		View page = getView();
		if (page == null) {
			return;
		}
		page.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
	}

	/**
	 * Forwards to bindBand; the fetch listener calls this after its Context check.
	 */
	public static void onBandLoaded(final BandFragment fragment, final BandFull bandFull) {
		fragment.bindBand(bandFull);
	}

	public static void onLoadError(final BandFragment fragment, final Context context) {
		fragment.showLoadError(context);
	}

	public static void onOfflineError(final BandFragment fragment) {
		fragment.showOfflineState();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (pagerAdapter != null) {
			// Pauses the retained tab adapter along with the fragment.
			pagerAdapter.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final View page = getView();
		if (page != null) {
			// clear the toolbar title and install the toolbar as action bar:
			Toolbar toolbar = page.findViewById(R.id.toolbar);
			toolbar.setTitle(null);
			getHostActivity().setSupportActionBar(toolbar);
			getHostActivity().setTitle(null);

			if (pagerAdapter != null) {
				pagerAdapter.resume();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		final View page = getView();
		if (page != null) {
			AppBarLayout appBarLayout = page.findViewById(R.id.appbar);
			// Added here and removed in onStop, so offset callbacks arrive only while the fragment
			// is started.
			appBarLayout.addOnOffsetChangedListener(this);
			// Applies the current offset once to set the header visuals, then restores
			// notCollapsed, which that call overwrites from the live offset.
			boolean wasExpanded = this.notCollapsed;
			onOffsetChanged(appBarLayout, appBarLayout.getTop());
			this.notCollapsed = wasExpanded;
		}

		final Bundle arguments = getArguments();
		if (arguments != null) {
			bandId = arguments.getLong("band_id");
			// Runs on every start, so returning to the fragment reloads the band.
			fetchBand();
		}
	}

	@Override
	public void onStop() {
		final View page = getView();
		if (page != null) {
			AppBarLayout appBarLayout = page.findViewById(R.id.appbar);
			appBarLayout.removeOnOffsetChangedListener(this);
		}
		super.onStop();
	}
}
