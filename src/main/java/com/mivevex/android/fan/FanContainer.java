/*
 * Shows one fan's profile as a collapsing app-bar header above a tabbed view pager. The fan id, an
 * optional tab index and an optional item token come from the fragment arguments, which are read
 * on every start and again by setArguments. A successful bio load runs bindBio, which fills the
 * header, loads the images and then calls setupTabs to create, reattach or refresh the pager
 * adapter and select the requested tab. While the fragment is resumed, onOffsetChanged turns the
 * app bar's scroll offset into the collapse animation and records appBarExpanded, which onResume
 * restores. Two nested static helpers open a profile from a deep-link URI or from a push bundle.
 */
package com.mivevex.android.fan;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthManager;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ScreenUtil;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.android.widget.ExpandableHeaderItem;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.android.widget.ImageViewerDialog;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import app.text2.AnimationEndListener;
import ui.TextFormatter;
import ui.ViewUtil;
import services.AppServices;

import java.io.IOException;

public class FanContainer extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {
	private Unbinder unbinder;
	@BindView(R.id.viewpager) ViewPager mViewPager;
	@BindView(R.id.toolbar) Toolbar mToolbar;
	@BindView(R.id.toolbar_name) TextView mToolbarName;
	@BindView(R.id.toolbar_follow) FollowButton mToolbarFollow;
	@BindView(R.id.toolbar_thats_you_label) TextView mToolbarThatsYou;
	@BindView(R.id.banner) ImageView mBanner;
	@BindView(R.id.banner_bio_container) View mBannerBioContainer;
	@BindView(R.id.status_bar_banner) ImageView mStatusBarBanner;
	@BindView(R.id.bio_image) ImageView mBioImage;
	@BindView(R.id.bio_name) TextView mBioName;
	@BindView(R.id.bio_thats_you_label) TextView mBioThatsYou;
	@BindView(R.id.bio_follow) FollowButton mBioFollow;
	@BindView(R.id.bio) TextView mBio;
	@BindView(R.id.location) TextView mLocation;
	@BindView(R.id.link) TextView mLink;
	@BindView(R.id.fav_genre) TextView mGenre;
	@BindView(R.id.items_in_common) TextView mItemsInCommon;
	@BindView(R.id.appbar_bio_container) View mAppbarBioContainer;
	@BindView(R.id.location_link_container) View mLocationLinkContainer;
	@BindView(R.id.genre_items_in_common_container) View mGenreItemsInCommonContainer;
	@BindView(R.id.appbar) AppBarLayout mAppBar;
	@BindView(R.id.toolbar_innards) View mToolbarInnards;
	@BindView(R.id.tabs) TabLayout mTabs;
	@BindView(R.id.progress) View spinny;
	@BindView(R.id.fan_loading_toolbar) Toolbar loadingToolbar;
	@BindView(R.id.fan_container_loading) View loadingView;
	@BindView(R.id.offline_message_container) View offlineMessage;
	@BindView(R.id.fan_coordinator) View rootMenuView;

	private static final BCLog LOG = BCLog.ui;
	private FanPagerAdapter pagerAdapter;
	/**
	 * -1 when the arguments carry no fan_id.
	 */
	private long fanId;
	private boolean viaSuggestion = false;
	/**
	 * False only when the last offset seen equals the total scroll range, meaning fully collapsed.
	 * onStart keeps it across its reset and onResume re-applies it.
	 */
	private boolean appBarExpanded = true;
	/**
	 * Null until the first successful load. setArguments compares its id with the new fan_id to
	 * decide between re-selecting tabs and reloading, and onOffsetChanged checks its image id to
	 * pick the toolbar slide formula.
	 */
	private FanBio fanBio;

	// base fragment overrides

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TellaTo app = (TellaTo)inflater.getContext().getApplicationContext();
		View view = inflater.inflate(R.layout.fan_container, container, false);
		unbinder = ButterKnife.bind(this, view);

		// The minimum height is where the collapsing header stops shrinking.
		mAppbarBioContainer.setMinimumHeight(ScreenUtil.getCollapsedHeaderHeight(inflater.getContext()));

		int statusBarHeight = ScreenUtil.getStatusBarHeight(inflater.getContext());

		int bannerSize = app.getResources().getDimensionPixelSize(R.dimen.fan_profile_banner_img_size);
		ViewGroup.MarginLayoutParams barLP = (ViewGroup.MarginLayoutParams)mStatusBarBanner.getLayoutParams();
		// A negative top margin equal to the banner size shifts the status-bar copy of the banner
		// up by its full height.
		barLP.topMargin = -bannerSize;
		mStatusBarBanner.setLayoutParams(barLP);

		ViewGroup.LayoutParams bannerLP = mBanner.getLayoutParams();
		// The banner grows by the status bar height so it reaches the top of the screen, e.g. 24 +
		// 200 = 224 px.
		bannerLP.height = (statusBarHeight + bannerSize);
		mBanner.setLayoutParams(bannerLP);

		CoordinatorLayout.LayoutParams imageLP = (CoordinatorLayout.LayoutParams)mBioImage.getLayoutParams();
		imageLP.topMargin += ScreenUtil.getStatusBarHeight(inflater.getContext());
		mBioImage.setLayoutParams(imageLP);
		// The expanded width and left margin are stored as Integer tags. onOffsetChanged casts
		// them back as the bounds it interpolates the icon between, so they must be set before any
		// offset callback runs.
		mBioImage.setTag(R.id.item_tag_original_width, imageLP.width);
		mBioImage.setTag(R.id.item_tag_original_leftMargin, imageLP.leftMargin);

		mBannerBioContainer.setMinimumHeight(ScreenUtil.getCollapsedHeaderHeight(container.getContext()));

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After unbinding, the bound views are no longer usable. That is why every asynchronous
		// callback below checks getView() or the view field before touching them.
		unbinder.unbind();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so when the view exists each start begins a fresh bio load and
		// shows the spinner.
		readArguments(getArguments());

		if (getView() != null) {
			// onOffsetChanged overwrites appBarExpanded, so keep the current state
			boolean wasExpanded = this.appBarExpanded;
			// Offset zero puts the toolbar innards, backgrounds, icon size and navigation icon
			// into their expanded state. onResume then re-applies the remembered state through
			// setExpanded.
			onOffsetChanged(mAppBar, 0);
			this.appBarExpanded = wasExpanded;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getView() == null)
			return;

		aT().setTitle(null);
		// The loading toolbar is the action bar only until bindBio installs mToolbar.
		aT().setSupportActionBar(loadingToolbar);

		// The listener is registered only while resumed. onPause removes it, so collapse effects
		// stop when the fragment is not in the foreground.
		mAppBar.addOnOffsetChangedListener(this);
		this.mAppBar.setExpanded(this.appBarExpanded, false);

		if (pagerAdapter != null) pagerAdapter.resume();
	}

	@Override
	public void onPause() {
		if (getView() != null) {
			mAppBar.removeOnOffsetChangedListener(this);
			// A null tag is neither TRUE nor FALSE, so the next offset callback sets the
			// navigation icon again without changing the icon's anchor.
			this.mToolbar.setTag(R.id.item_tag_toolbar_dark_navicon, null);
		}

		if (pagerAdapter != null) pagerAdapter.pause();
		super.onPause();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@OnClick(R.id.toolbar_innards) void onToolbarInnardsClick() {
		// A tap on the collapsed toolbar asks the current page to expand the header, if the page
		// implements ExpandableHeaderItem. While expanded the tap is ignored.
		if (this.appBarExpanded) return;

		Object currentPage = this.pagerAdapter.getCurrentPage();
		if (currentPage instanceof ExpandableHeaderItem) {
			((ExpandableHeaderItem)currentPage).expandHeader(false);
		}
	}

	// container-specific methods

	public long getFanId() {
		return this.fanId;
	}

	/**
	 * Moves the view pager to the given tab.
	 * @param initialTab FanProfileTab, the initial tab to show
	 * @param itemToken String, token of the item to show in that tab, or null
	 */
	public void selectTab(final FanController.FanProfileTab initialTab, final String itemToken) {
		if (initialTab == null) {
			return;
		}

		// Posted to the pager's queue so it runs after the adapter and tabs just set up have been
		// applied. It re-checks the view because the fragment may have lost it by then.
		this.mViewPager.post(new Runnable() {
			public void run() {
				if (FanContainer.this.getView() == null) return;

				if (itemToken != null) {
					// When an item is requested, the app bar collapses with animation before the
					// adapter selects the tab and item, leaving the list visible.
					mAppBar.setExpanded(false, true);
					pagerAdapter.selectTabWithItem(initialTab, itemToken);
				}
				else {
					pagerAdapter.selectTab(initialTab);
				}
			}
		});
	}

	protected void readArguments(final Bundle bundle) {
		this.fanId = bundle.getLong("fan_id", -1L);
		this.viaSuggestion = bundle.getBoolean("via_suggestion", false);
		// -1 means no initial tab, so initialTab stays null and selectTab later does nothing.
		int showTab = bundle.getInt("show_tab", -1);
		final FanController.FanProfileTab initialTab = showTab == -1 ? null :
				FanController.FanProfileTab.fromIndex(showTab);
		final String itemToken = bundle.getString("item_token");
		LOG.debug("FanContainer.onCreate: got fan id ", this.fanId);

		View v = getView();
		// Without a view, only the fields are updated and no load starts. onStart repeats this
		// once the view exists.
		if (v == null) return;

		TextView reloadMessage = v.findViewById(R.id.offline_message_reload_prompt);
		// The reload prompt captures this reading's tab and item token, and each call replaces the
		// previous listener. A reload hides the offline message, shows the spinner and repeats the
		// same load.
		reloadMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FanContainer.this.offlineMessage.setVisibility(View.GONE);
				FanContainer.this.spinny.setVisibility(View.VISIBLE);

				FanContainer.this.loadFanBio(fanId, initialTab, itemToken);

				OfflineMessageView.notifyReload();
			}
		});

		// The spinner stays visible until bindBio's fan image load completes and fades it out.
		this.spinny.setVisibility(View.VISIBLE);
		loadFanBio(this.fanId, initialTab, itemToken);
	}

	private void loadFanBio(long fanId, final FanController.FanProfileTab initialTab, final String itemToken) {
		// On success the bio is bound. An IOException failure swaps the spinner for the offline
		// message and notifies navigation. Any other failure only shows a toast.
		AppServices.fans().loadFanBio(fanId)
			.addSuccessListener(new Promise.SuccessListener<FanBio>() {
				public void onSuccess(FanBio fanBio) {
					bindBio(fanBio, initialTab, itemToken);
				}
			})
			.addFailureListener(new Promise.FailureListener() {
				public void onFailure(String message, Throwable reason) {
					LOG.error(reason, message);
					View v = getView();
					// The request may finish after the view is destroyed, in which case the
					// failure is only logged.
					if (v == null) return;

					if (reason instanceof IOException) {
						spinny.setVisibility(View.GONE);
						offlineMessage.setVisibility(View.VISIBLE);

						AppServices.navigation().handleOffline(aT());
					}
					else {
						Toast.makeText(v.getContext(), R.string.fan_bio_load_error, Toast.LENGTH_LONG).show();
					}
				}
			});
	}

	@Override
	public void setArguments(Bundle outState) {
		super.setArguments(outState);

		// Parses the same keys with the same defaults as readArguments.
		this.fanId = outState.getLong("fan_id", -1L);
		this.viaSuggestion = outState.getBoolean("via_suggestion", false);
		int showTab = outState.getInt("show_tab", -1);
		FanController.FanProfileTab initialTab = showTab == -1 ? null :
				FanController.FanProfileTab.fromIndex(showTab);
		String itemToken = outState.getString("item_token");

		// If the loaded bio already belongs to this fan (e.g. both id 42), only the tabs are set
		// up again with the new tab and item. For a different id (e.g. 43) or no bio yet,
		// readArguments loads again.
		if (this.fanBio != null && this.fanBio.getID() == this.fanId) {
			// just restore tab list
			setupTabs(this.fanBio, initialTab, itemToken);
		}
		else {
			// reload the fan bio
			readArguments(outState);
		}
	}

	@OnClick(R.id.link)
	void onLinkClicked(View view) {
		// The URL tag is set by bindBio only when the website URL is non-empty, since the link
		// view is otherwise hidden.
		String url = (String)view.getTag(R.id.item_tag_url);
		AppServices.navigation().openUrl(view.getContext(), url);
	}

	@OnClick(R.id.bio_image)
	void onBioImageClick(View view) {
		Object tag = view.getTag(R.id.item_tag_image_id);
		// bindBio stores the icon id as a boxed long, which is 0 when the fan has no image. The
		// tag check only rejects a missing or non-Long tag.
		if (tag == null || !(tag instanceof Long)) return;

		long imageID = (Long)tag;
		// The viewer receives a one-element id array and starts at that same image.
		ImageViewerDialog dialog = new ImageViewerDialog(view.getContext(),
			new long[] { imageID }, false, imageID);
		dialog.show();
	}

	@OnTouch(R.id.bio)
	boolean onBioTouched(TextView view, MotionEvent event) {
		// Link spans get the touch first. Otherwise each ACTION_UP toggles between two lines and
		// unlimited lines, using a null expanded tag to mean collapsed. Other actions return
		// false.
		if (LinkMovementMethod.getInstance().onTouchEvent(view, new SpannableString(view.getText()), event)) {
			// link interaction
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (view.getTag(R.id.expanded) != null) {
				view.setTag(R.id.expanded, null);
				ViewUtil.setMaxLines(view, 2, ViewUtil.linkColor(ContextCompat.getColor(getContext(), R.color.shared_bc_aqua)));
			}
			else {
				view.setTag(R.id.expanded, true);
				ViewUtil.setMaxLines(view, Integer.MAX_VALUE, ViewUtil.linkColor(ContextCompat.getColor(getContext(), R.color.shared_bc_aqua)));
			}
			return true;
		}
		return false;
	}

	private void bindBio(FanBio fanBio, FanController.FanProfileTab initialTab, String itemToken) {
		View v = getView();
		if (v == null) return;

		// The loading placeholder and its toolbar give way to the real coordinator layout and
		// toolbar.
		this.loadingView.setVisibility(View.GONE);

		aT().setSupportActionBar(this.mToolbar);
		rootMenuView.setVisibility(View.VISIBLE);

		this.fanBio = fanBio;
		// Follows started from a suggestion get a different tracking key. Unfollows use the same
		// key either way.
		this.mToolbarFollow.setTrackingKeys(this.viaSuggestion ? "feed_sf_follow" : "fan_collection_follow", "fan_collection_unfollow");
		this.mBioFollow.setTrackingKeys(this.viaSuggestion ? "feed_sf_follow" : "fan_collection_follow", "fan_collection_unfollow");

		mToolbarFollow.setFollowable(fanBio);
		mBioFollow.setFollowable(fanBio);

		// On the logged-in fan's own profile, follow buttons give way to the "that's you" labels.
		// The bio button becomes INVISIBLE rather than GONE because other views are laid out
		// relative to bio_follow.
		if (AuthManager.isLoggedIn() && fanBio.getID() == AppServices.session().getFanId()) {
			mToolbarFollow.setVisibility(View.GONE);
			mBioFollow.setVisibility(View.INVISIBLE);
			mBioThatsYou.setVisibility(View.VISIBLE);
			mToolbarThatsYou.setVisibility(View.VISIBLE);
		}
		else {
			mToolbarFollow.setVisibility(View.VISIBLE);
			mBioFollow.setVisibility(View.VISIBLE);
			mBioThatsYou.setVisibility(View.GONE);
			mToolbarThatsYou.setVisibility(View.GONE);
		}

		mToolbarName.setText(fanBio.getDisplayName());
		mBioName.setText(fanBio.getDisplayName());

		// location
		// link
		// genre
		// items in common

		Drawable dotDrawable = ContextCompat.getDrawable(v.getContext(), R.drawable.dot);
		// setCompoundDrawables draws nothing without bounds, so the dot gets its intrinsic size
		// here.
		dotDrawable.setBounds(0, 0, dotDrawable.getIntrinsicWidth(), dotDrawable.getIntrinsicHeight());
		mLocationLinkContainer.setVisibility(View.VISIBLE);
		// The row hides only when both location and URL are empty. Otherwise each child is hidden
		// first, then shown if it has text. The dot appears before the link only when a location
		// precedes it, e.g. "City • site".
		if (TextUtils.isEmpty(fanBio.getLocation()) && TextUtils.isEmpty(fanBio.getWebsiteUrl())) {
			mLocationLinkContainer.setVisibility(View.GONE);
		}
		else {
			mLocation.setVisibility(View.GONE);
			mLink.setVisibility(View.GONE);

			if (TextUtils.isEmpty(fanBio.getLocation())) {
				// With no location, the link drops the dot and its padding so it starts flush
				// left.
				mLink.setCompoundDrawables(null, null, null, null);
				mLink.setCompoundDrawablePadding(0);
			}
			else {
				mLocation.setVisibility(View.VISIBLE);
				mLocation.setText(fanBio.getLocation());
				mLink.setCompoundDrawables(dotDrawable, null, null, null);
			}

			if (!TextUtils.isEmpty(fanBio.getWebsiteUrl())) {
				mLink.setVisibility(View.VISIBLE);
				mLink.setText(fanBio.getWebsiteUrl());
				mLink.setPaintFlags(mLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				mLink.setTag(R.id.item_tag_url, fanBio.getWebsiteUrl());
			}
		}

		mGenreItemsInCommonContainer.setVisibility(View.VISIBLE);
		// A favourite genre id below 1 counts as no genre. The row hides only when there is also
		// nothing in common.
		if (fanBio.getFavGenreID() < 1 && fanBio.getItemsInCommon() == 0) {
			mGenreItemsInCommonContainer.setVisibility(View.GONE);
		}
		else {
			mGenre.setVisibility(View.GONE);
			mItemsInCommon.setVisibility(View.GONE);

			Genre genre = Genre.getGenre(fanBio.getFavGenreID());
			// Genre.getGenre may return null for an unknown id, in which case the genre stays
			// hidden and items-in-common loses its dot.
			if (fanBio.getFavGenreID() >= 1 && genre != null) {
				mGenre.setVisibility(View.VISIBLE);
				mGenre.setText(genre.displayName);
				mItemsInCommon.setCompoundDrawables(dotDrawable, null, null, null);
			}
			else {
				mItemsInCommon.setCompoundDrawables(null, null, null, null);
				mItemsInCommon.setCompoundDrawablePadding(0);
			}

			if (fanBio.getItemsInCommon() > 0) {
				// hidden on the logged-in fan's own profile
				mItemsInCommon.setVisibility(AuthManager.isLoggedIn() && fanBio.getID() == AppServices.session().getFanId() ? View.GONE : View.VISIBLE);
				// The count both picks the plural form and is formatted into the text.
				mItemsInCommon.setText(getResources().getQuantityString(R.plurals.items_in_common, fanBio.getItemsInCommon(), fanBio.getItemsInCommon()));
			}
		}

		if (TextUtils.isEmpty(fanBio.getBio())) {
			mBio.setVisibility(View.GONE);
		}
		else {
			mBio.setVisibility(View.VISIBLE);
			ViewUtil.setLinkifiedText(mBio, TextFormatter.format(fanBio.getBio()), ViewUtil.linkColor(ContextCompat.getColor(getContext(), R.color.shared_bc_aqua)));
		}

		// A null image id maps to 0. The load is still started, because its promise drives the
		// spinner fade below.
		long fanIconID = fanBio.getImageID() == null ? 0 : fanBio.getImageID().id;
		Promise<Drawable> fanImageLoad = Image.loadFanImageInto(this.mBioImage, fanIconID);
		// With no icon, the image is hidden, the toolbar name loses its left margin and the bio
		// name moves onto the follow button's baseline to its left. The two info rows are also
		// kept left of that button.
		if (fanIconID <= 0) {
			// tweak layout accordingly
			this.mBioImage.setVisibility(View.GONE);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mToolbarName.getLayoutParams();
			lp.leftMargin = 0;
			mToolbarName.setLayoutParams(lp);

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mBioName.getLayoutParams();
			// An anchor of 0 clears the BELOW rule.
			rlp.addRule(RelativeLayout.BELOW, 0);
			rlp.addRule(RelativeLayout.ALIGN_BASELINE, R.id.bio_follow);
			rlp.addRule(RelativeLayout.LEFT_OF, R.id.bio_follow);
			mBioName.setLayoutParams(rlp);

			rlp = (RelativeLayout.LayoutParams)mLocationLinkContainer.getLayoutParams();
			rlp.addRule(RelativeLayout.LEFT_OF, R.id.bio_follow);
			mLocationLinkContainer.setLayoutParams(rlp);

			rlp = (RelativeLayout.LayoutParams)mGenreItemsInCommonContainer.getLayoutParams();
			rlp.addRule(RelativeLayout.LEFT_OF, R.id.bio_follow);
			mGenreItemsInCommonContainer.setLayoutParams(rlp);

			// If any of the three rows is hidden, the header container is given the banner's
			// height (status bar plus banner size).
			if (mLocationLinkContainer.getVisibility() == View.GONE || mGenreItemsInCommonContainer.getVisibility() == View.GONE || mBio.getVisibility() == View.GONE) {
				// reset height of appbar container
				ViewGroup.LayoutParams alp = this.mAppbarBioContainer.getLayoutParams();
				alp.height = this.mBanner.getLayoutParams().height;
				this.mAppbarBioContainer.setLayoutParams(alp);
			}
		}

		// Read back by onBioImageClick to open the viewer.
		this.mBioImage.setTag(R.id.item_tag_image_id, fanIconID);

		// Both banner views get the same header image. Without a header image id, neither is
		// loaded.
		if (fanBio.getHeaderImageID() != null) {
			long bannerID = fanBio.getHeaderImageID().id;
			Image.loadBannerImageInto(this.mBanner, bannerID, fanBio.isHeaderImageCustom());
			Image.loadBannerImageInto(this.mStatusBarBanner, bannerID, fanBio.isHeaderImageCustom());
		}

		// The completion listener fades the spinner to alpha 0 and then removes it, whether or not
		// the image load succeeded.
		new Promise.AllPromise<>(new Promise[] { fanImageLoad }).addCompletionListener(new Promise.CompletionListener() {
			public void onComplete() {
				View v = getView();
				if (v == null) return;

				spinny.animate().alpha(0).setListener(new AnimationEndListener() {
					public void onAnimationEnd(Animator animation) {
						// After unbinding, the bound spinner field may be null by the time the
						// animation ends.
						if (spinny == null) return;

						spinny.setVisibility(View.GONE);
					}
				}).start();
			}
		});

		// Tabs are set up last, once the header is populated.
		this.setupTabs(fanBio, initialTab, itemToken);

	}

	private void setupTabs(FanBio fanBio, FanController.FanProfileTab initialTab, String itemToken) {
		if (getView() == null) return;

		// An adapter without a pager adapter means the pager view was recreated. The existing
		// adapter is attached to the new tabs and pager instead of being rebuilt. An adapter
		// already attached is only refreshed, and a missing adapter is created below.
		if (this.pagerAdapter != null && this.mViewPager.getAdapter() == null) {
			// the adapter exists but is no longer attached to the pager; re-attach it
			this.pagerAdapter.attach(this.mTabs, this.mViewPager);
			mViewPager.setAdapter(this.pagerAdapter);
			mTabs.setupWithViewPager(mViewPager);
		}
		else if (this.pagerAdapter != null && this.mViewPager.getAdapter() instanceof FanPagerAdapter) {
			// the adapter is attached; just refresh it
			this.pagerAdapter.refresh();
		}
		else {
			// First setup: the adapter is built from this bio and the suggestion flag.
			this.pagerAdapter = new FanPagerAdapter(this.getActivity(), this.getChildFragmentManager(), mTabs, mViewPager, fanBio, this.viaSuggestion);
			mViewPager.setAdapter(this.pagerAdapter);
			mTabs.setupWithViewPager(mViewPager);
		}

		// Does nothing when initialTab is null.
		selectTab(initialTab, itemToken);
	}

	// AppBarLayout.OnOffsetChangedListener implementation

	/**
	 * Offset event handler for AppBarLayout.
	 * @param appBarLayout AppBarLayout, the layout element.
	 */
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		View v = getView();
		if (v == null) return;

		int toolbarHeight = ScreenUtil.getToolbarHeight(v.getContext());
		// verticalOffset is 0 when expanded and grows negative while collapsing.
		int offset = Math.abs(verticalOffset);
		// Background fade: white alpha ramps from 0 to 255 over the first 30 px past the banner,
		// e.g. 15 px gives 127. The bio container fades out over the first two thirds of the
		// scroll range.
		int size = appBarLayout.getContext().getResources().getDimensionPixelSize(R.dimen.fan_profile_banner_img_size);

		// slide in the toolbar innards
		int offsetOverBanner = (offset - size);
		// offsetOverBanner is negative until the banner has scrolled past. With an icon, the
		// innards slide in over the next toolbar-height pixels, e.g. toolbar 56, banner 200,
		// offset 220 gives translation 36. Without an icon they slide in proportionally over the
		// whole range, e.g. range 400, offset 200 gives 28.
		if (this.fanBio != null && this.fanBio.getImageID() != null) {
			this.mToolbarInnards.setTranslationY(TextFormatter.clamp(toolbarHeight - offsetOverBanner, 0, toolbarHeight));
		}
		else {
			this.mToolbarInnards.setTranslationY(TextFormatter.clamp(toolbarHeight - (offset * 1f * toolbarHeight / appBarLayout.getTotalScrollRange()), 0, toolbarHeight));
		}

		// fade in the toolbar background
		this.mToolbar.setBackgroundColor(Color.argb((int)(TextFormatter.clamp(offsetOverBanner / 30f, 0, 1) * 255), 255, 255, 255));

		// fade out the appbar content
		this.mAppbarBioContainer.setAlpha(TextFormatter.clamp(1 - (offset * 1.5f / appBarLayout.getTotalScrollRange()), 0, 1));

		// move and resize the fan icon
		int[] innardsLoc = new int[2];
		// The innards' window x is the icon's collapsed left margin.
		this.mToolbarInnards.getLocationInWindow(innardsLoc);
		CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) this.mBioImage.getLayoutParams();
		int originalLeftMargin = (Integer)this.mBioImage.getTag(R.id.item_tag_original_leftMargin);
		int originalWidth = (Integer)this.mBioImage.getTag(R.id.item_tag_original_width);
		int startingLeftMargin = innardsLoc[0];
		// The collapsed icon size is the toolbar height minus twice the icon's bottom margin, and
		// the variable is reused below as the interpolated size.
		int startingTopMargin = ScreenUtil.getToolbarHeight(this.mBioImage.getContext()) - (clp.bottomMargin * 2);
		int endingWidth = startingTopMargin;

		// Size and margin move linearly through the last banner-size of scroll before the banner
		// passes. They start at the expanded size and position at offsetOverBanner -size and reach
		// the collapsed ones at 0. For example, with collapsed 40, original 100 and banner 200,
		// -100 gives size 70. With original margin 16 and collapsed margin 72, it gives margin 44.
		startingTopMargin += ((endingWidth - originalWidth) / (size * 1f)) * (offsetOverBanner);
		int endingLeftMargin = (int) ((startingLeftMargin - originalLeftMargin) / (size * 1f) * offsetOverBanner + startingLeftMargin);

		int startingWidth = clp.width;
		int startingMargin = clp.leftMargin;

		clp.width = TextFormatter.clamp(startingTopMargin, endingWidth, originalWidth);
		clp.height = TextFormatter.clamp(startingTopMargin, endingWidth, originalWidth);
		clp.leftMargin = TextFormatter.clamp(endingLeftMargin, originalLeftMargin, startingLeftMargin);

		// Layout params are re-applied only when width, margin or anchor changed, avoiding a
		// relayout on every scroll event.
		boolean isChanged = clp.width != startingWidth || clp.leftMargin != startingMargin;
		// The navigation icon tag records which icon is set: FALSE for the white shadowed one over
		// the banner, TRUE for the black one past it, and null when unknown. Switching from TRUE
		// back to over the banner anchors the icon to bio_name, and switching from FALSE past it
		// clears the anchor.
		if (offsetOverBanner < 0) {
			this.mStatusBarBanner.setAlpha(0);
			if (mToolbar.getTag(R.id.item_tag_toolbar_dark_navicon) == Boolean.TRUE) {
				int anchorId = R.id.bio_name;
				clp.setAnchorId(anchorId);
				isChanged = true;
			}
			if (this.mToolbar.getTag(R.id.item_tag_toolbar_dark_navicon) != Boolean.FALSE) {
				this.mToolbar.setNavigationIcon(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_arrow_back_white_shadow));
				mToolbar.setTag(R.id.item_tag_toolbar_dark_navicon, false);
			}
		}
		else {
			this.mStatusBarBanner.setAlpha(1);
			if (mToolbar.getTag(R.id.item_tag_toolbar_dark_navicon) == Boolean.FALSE) {
				int anchorId = View.NO_ID;
				clp.setAnchorId(anchorId);
				isChanged = true;
			}
			if (mToolbar.getTag(R.id.item_tag_toolbar_dark_navicon) != Boolean.TRUE) {
				this.mToolbar.setNavigationIcon(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_arrow_back_black));
				mToolbar.setTag(R.id.item_tag_toolbar_dark_navicon, true);
			}
		}

		if (isChanged) {
			this.mBioImage.setLayoutParams(clp);
		}

		// Any offset short of the full scroll range counts as expanded.
		this.appBarExpanded = offset != appBarLayout.getTotalScrollRange();
	}

	// fan deeplinks

	public static class FanDeepLinkHandler {
		public static boolean isFanProfileUri(Uri uri) {
			// Accepts one scheme with either of two authorities.
			return "x-bandcamp".equals(uri.getScheme()) && ("show_fan".equals(uri.getAuthority()) || "fan_profile".equals(uri.getAuthority()));
		}

		public static void openFanFromUri(Context context, Uri uri) {
			try {
				// A missing fan_id gives parseLong(null), which throws NumberFormatException and
				// is logged like a non-numeric id.
				long fanID = Long.parseLong(uri.getQueryParameter("fan_id"));
				TellaTo.getInstance().openFanProfile(fanID);
			}
			catch (NumberFormatException e) {
				BCLog.general.error(e, "Invalid show fan deep link:", uri.toString());
			}
		}
	}

	public static class FanPushHandler {
		public static boolean isNewFollowerPush(String rawPushType) {
			PushNotifications.PushType type = PushNotifications.PushType.fromRawType(rawPushType);
			return type == PushNotifications.PushType.FanNewFollower;
		}

		/**
		 * Returns true only after navigating. It returns false when fan_id is absent, null (read
		 * as "0"), non-numeric, or not positive.
		 */
		public static boolean openFanFromBundle(Context context, Bundle pushBundle) {			// check for the fan_id parameter
			if (!pushBundle.containsKey("fan_id")) {
				return false;
			}

			try {
				long fanID = Long.parseLong(pushBundle.getString("fan_id", "0"));
				if (fanID <= 0) return false;

				// Fan data is refreshed before the profile is opened.
				AppServices.fans().refresh();

				// and navigate there
				TellaTo.getInstance().openFanProfile(fanID);
			}
			catch (NumberFormatException e) {
				return false;
			}

			return true;
		}
	}
}
