/*
 * Shows the fan's collection as a tab pager under a collapsible header with the fan's name,
 * picture, location, link, bio and banner. onCreateView binds the views, restores the expanded or
 * collapsed header from the "collection_container" preferences, and fills the header. onResume
 * registers the observers, the event bus, the offset listener and a deferred tab setup, and
 * onPause undoes each registration. update() moves each notification onto the main executor, where
 * it shows the content, rebinds the header or restores the tab. onOffsetChanged turns each scroll
 * step of the app bar into fades, a slide, a banner swap and a resize of the profile picture, and
 * it stores whether the header is closed.
 */
package com.mivevex.android.collection;

import compat.ViewCompatHelper;

import events.CollectionChangedEvent;

import fandata.FanDataEvent;
import fandata.FanStateEvent;

import profile.ProfileUpdatedEvent;

import services.ServiceLocator;

import ui.ColorManager;
import ui.FormatUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthCallbacks;
import com.mivevex.android.auth.AuthManager;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.cast.CastBaseFragment;
import com.mivevex.android.cast.CastManager;
import com.mivevex.android.collection.behavior.CollectionContainerAppBarLayoutBehavior;
import com.mivevex.android.controller.IntentExtras;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.nowplaying.NowPlayingListener;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.shared.RefreshListener;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.util.DisplayUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BaseActivity;
import com.mivevex.android.view.ScrollableListener;
import com.mivevex.android.widget.ArtView;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.android.widget.TabPagerLink;
import com.mivevex.android.widget.WindowInsetsListener;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.LinkFormatter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Hosts the fan's collection tabs beneath a collapsible profile header.
 */
public class CollectionContainer extends CastBaseFragment
  implements NowPlayingListener, ScrollableListener, AppBarLayout.OnOffsetChangedListener, Observer {

  private static final BCLog LOG = BCLog.INSTANCE;
  @BindView(R.id.tabs)
  TabLayout mTabLayout;
  @BindView(R.id.viewpager)
  ViewPager mViewPager;
  @BindView(R.id.toolbar)
  Toolbar mToolbar;
  @BindView(R.id.appbar)
  AppBarLayout mAppBar;
  @BindView(R.id.toolbar_innards)
  View mToolbarInnards;
  @BindView(R.id.collection_progress)
  View mCollectionProgress;
  @BindView(R.id.header_details_inner)
  View mHeaderDetailsInner;
  @BindView(R.id.header_details)
  View mHeaderDetails;
  @BindView(R.id.toolbar_name)
  TextView mToolbarName;
  @BindView(R.id.bio_name)
  TextView mBioName;
  @BindView(R.id.large_profile_image)
  RoundedCornerImageView mBioImage;
  @BindView(R.id.bio)
  TextView mBio;
  @BindView(R.id.location)
  TextView mLocation;
  @BindView(R.id.link)
  TextView mLink;
  @BindView(R.id.location_link_divider)
  View mLocationLinkDivider;
  @BindView(R.id.location_link_container)
  View mLocationLinkContainer;
  @BindView(R.id.divider)
  View mDivider;
  @BindView(R.id.status_bar_banner)
  ArtView mStatusBarBannerImg;
  @BindView(R.id.fan_banner_img)
  ArtView mFanBannerImg;
  @BindView(R.id.edit_profile_button)
  Button mEditProfileButton;
  /**
   * Starts empty. setupTabs creates the adapter here or rebinds a live one, and every other use
   * checks get() for null first. While the pager holds the adapter through setAdapter, it stays
   * reachable.
   */
  private WeakReference<CollectionPagerAdapter> collectionAdapterRef = new WeakReference<>(null);
  /**
   * Holds the last bundle given to setArguments. setupTabs reads its one-shot keys from here
   * before it falls back to getArguments().
   */
  private Bundle savedState;
  private Unbinder unbinder;
  private CollectionContainerAppBarLayoutBehavior appBarBehavior;
  private SharedPreferences preferences;
  /**
   * Zero means not yet measured. bindHeader stores the range, and onOffsetChanged fetches it again
   * while it is still zero, which it is before the app bar has been laid out.
   */
  private int totalScrollRange;
  /**
   * Both flags can be false at the same time while the header sits between its ends.
   * promptDownloadsIntro stays silent in that case.
   */
  private boolean appBarExpanded;
  private boolean appBarCollapsed;
  /**
   * These location buffers are reused on every offset callback, so scrolling does not allocate a
   * new array each frame.
   */
  private int[] bioNameLocation = new int[2];
  private int[] toolbarLocation = new int[2];
  private int[] fanBannerLocation = new int[2];
  private boolean introSkipped;
  /**
   * Set by showContent and never cleared in this class, so the content set-up runs once per
   * fragment instance.
   */
  private boolean contentShown;
  private Interpolator scrollInterpolator;
  private boolean freshView;
  /**
   * Non-null only while a downloads prompt is pending. onResume uses it as a guard, and onPause
   * clears it.
   */
  private Handler handler;
  private int[] toolbarInnardsLocation = new int[2];
  PlayerApplication application;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LOG.info("CollectionContainer.onCreateView");
    Context context = inflater.getContext();
    // With no context there is no view, and the fragment shows nothing.
    if (context == null) {
      return null;
    }
    // The cast needs the layout's root to be a CollectionContainerView, which gets a back
    // reference to this fragment.
    CollectionContainerView view = (CollectionContainerView) inflater.inflate(R.layout.collection_container, container, false);
    view.setCollectionContainer(this);
    // Binding has to come before any use of the @BindView fields below. The unbinder is released
    // in onDestroyView.
    unbinder = ButterKnife.bind(this, view);
    // This listener moves the tab indicator when the user swipes the pager. TabPagerLink covers
    // the other direction, where a tab tap moves the pager.
    mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
    mViewPager.setOffscreenPageLimit(0);
    TabPagerLink tabPagerLink = new TabPagerLink(mTabLayout, mViewPager);
    mTabLayout.addOnTabSelectedListener(tabPagerLink);

    CoordinatorLayout.LayoutParams bioImageParams = (CoordinatorLayout.LayoutParams) mBioImage.getLayoutParams();
    // The picture is pushed down by the status bar height, because the window insets let the
    // header draw under the status bar.
    bioImageParams.topMargin += DisplayUtils.getStatusBarHeight(context);
    mBioImage.setLayoutParams(bioImageParams);
    // The unscrolled width is stored as a tag. onOffsetChanged reads it as one bound of the
    // picture resize, so it must be set before the first offset callback.
    mBioImage.setTag(R.id.item_original_width, bioImageParams.width);
    mBioImage.setTag(R.id.item_original_leftMargin, bioImageParams.leftMargin);

    // markIntroShown sets this to suppress the downloads prompt; it is reset here and in onResume().
    introSkipped = false;

    // apply window insets to the container
    ViewCompatHelper.setWindowInsetsListener(view, new WindowInsetsListener(view));
    view.requestLayout();

    preferences = context.getSharedPreferences("collection_container", Context.MODE_PRIVATE);
    // With no stored value, "appbar_closed" defaults to false, so a first launch opens expanded.
    appBarExpanded = ! preferences.getBoolean("appbar_closed", false);
    appBarCollapsed = ! appBarExpanded;
    // When logged out, the stored state is ignored and the header is always shown expanded.
    // Scrolling is also turned off in onResume in that case.
    if (AuthManager.isLoggedIn()) {
      if (appBarExpanded) {
        mAppBar.setExpanded(true, false);
      } else {
        mAppBar.setExpanded(false, false);
      }
    } else {
      appBarExpanded = true;
      appBarCollapsed = false;
      mAppBar.setExpanded(true, false);
    }
    // The cast needs the app bar's layout behavior to be declared as
    // CollectionContainerAppBarLayoutBehavior in the layout.
    appBarBehavior = (CollectionContainerAppBarLayoutBehavior) ((CoordinatorLayout.LayoutParams) mAppBar.getLayoutParams()).getBehavior();

    // Paired with the deleteObserver in onDestroyView().
    AuthManager.changes.addObserver(this);

    bindHeader(context);

    // inset the toolbar below the status bar
    CoordinatorLayout.LayoutParams toolbarParams = (CoordinatorLayout.LayoutParams) mToolbar.getLayoutParams();
    toolbarParams.topMargin = DisplayUtils.getStatusBarHeight(context);
    mToolbar.setLayoutParams(toolbarParams);

    // inset the status bar banner
    CoordinatorLayout.LayoutParams statusBarBannerImgParams = (CoordinatorLayout.LayoutParams) mStatusBarBannerImg.getLayoutParams();
    // Example: with a 72 px status bar and a 1920 px screen, 1920 / 2.667 truncates to 719, so the
    // top margin is 72 - 719 = -647. Most of this banner starts above the screen.
    statusBarBannerImgParams.topMargin = DisplayUtils.getStatusBarHeight(context) - (int) (DisplayUtils.getScreenHeight(context) / 2.667);
    mStatusBarBannerImg.setLayoutParams(statusBarBannerImgParams);

    // These views are made visible again by onOffsetChanged and by the deferred post in onResume().
    if (! appBarExpanded) {
      // When the header starts collapsed, the button is removed from layout. The picture and
      // toolbar name only become invisible, which keeps their space.
      mEditProfileButton.setVisibility(View.GONE);
      mBioImage.setVisibility(View.INVISIBLE);
      mToolbarName.setVisibility(View.INVISIBLE);
    }

    freshView = true;

    return view;
  }

  @Override
  public void onDestroyView() {
    LOG.info("CollectionContainer.onDestroyView");
    super.onDestroyView();

    // Removing the observer here means AuthManager no longer holds this fragment after its view is
    // gone.
    AuthManager.changes.deleteObserver(this);
    unbinder.unbind();
  }

  @Override
  public void onActivityCreated(Bundle savedState) {
    super.onActivityCreated(savedState);
    application = (PlayerApplication) getActivity().getApplication();
  }

  @OnClick(R.id.edit_profile_button)
  void onEditProfileClicked(View v) {
    // When offline, the login screen opens instead of the editor.
    if (! Platform.getNetwork().isOnline()) {
      ServiceLocator.getUiUtils().openLogin(v.getContext());
      return;
    }
    // The editor opens only when requireLogin returns null. A non-null promise leaves this handler
    // without opening anything.
    Promise loginPromise = ServiceLocator.getAuthFlow().requireLogin(null, new EditProfileAuth());
    if (loginPromise == null) {
      Intent intent = new Intent(v.getContext(), RootActivity.class);
      intent.setAction(Intent.ACTION_VIEW);
      intent.putExtra(IntentExtras.EXTRA_PAGE, "profile_edit");
      startActivity(intent);
    }
  }

  @OnTouch(R.id.bio)
  boolean onBioTouched(TextView view, MotionEvent event) {
    // make links functional
    if (LinkMovementMethod.getInstance().onTouchEvent(view, new SpannableString(view.getText()), event)) {
      return true;
    }

    // Each ACTION_UP switches the bio between three lines and no limit, using the R.id.expanded
    // tag as the flag. Other actions return false so the event is passed on.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (view.getTag(R.id.expanded) != null) {
        view.setTag(R.id.expanded, null);
        ColorManager.setMaxLines(view, 3, ColorManager.createLinkStyle(ContextCompat.getColor(getContext(), R.color.shared_bc_aqua)));
      } else {
        view.setTag(R.id.expanded, true);
        ColorManager.setMaxLines(view, Integer.MAX_VALUE, ColorManager.createLinkStyle(ContextCompat.getColor(getContext(), R.color.shared_bc_aqua)));
      }
      return true;
    }
    return false;
  }

  private void showContent() {
    // Later network updates return here, so the tabs are set up and the progress view hidden only
    // once.
    if (contentShown) {
      return;
    }

    contentShown = true;
    setupTabs();
    mCollectionProgress.setVisibility(View.GONE);

    View visibleViews[] = new View[] {mAppBar, mToolbar, mTabLayout, mDivider};
    for (View view : visibleViews) {
      view.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    View container = getView();
    if (container == null) {
      return;
    }

    // restore the app bar to its last state
    mAppBar.setExpanded(appBarExpanded, false);
    freshView = false;
  }

  @Override
  public void onResume() {
    // when collapsed, wait for the main queue before showing the header views
    if (! appBarExpanded) {
      // This is deferred to a later main-loop pass, and the runnable rechecks getView() and isAdded() because
      // the view may be gone by then.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (getView() == null || ! isAdded()) {
            return;
          }
          mBioImage.setVisibility(View.VISIBLE);
          mToolbarName.setVisibility(View.VISIBLE);
        }
      });
    } else {
      mBioImage.setVisibility(View.VISIBLE);
      mToolbarName.setVisibility(View.VISIBLE);
    }

    // The visibility work is done before super.onResume() so that it happens before the base class
    // resumes.
    super.onResume();

    View container = getView();
    if (container == null) {
      return;
    }

    setHasOptionsMenu(true);
    getHostActivity().attachToolbar(mToolbar);
    ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
    // The title is blank because the name is shown in the custom mToolbarName view.
    mToolbar.setTitle("");

    ViewCompatHelper.requestApplyInsets(container);

    // set up the tabs once the toolbar has been laid out
    mToolbar.post(new Runnable() {
      @Override
      public void run() {
        setupTabs();
      }
    });

    // This listener is removed again in onPause. Until it runs, the header effects keep their
    // values from the last pass.
    mAppBar.addOnOffsetChangedListener(this);
    appBarBehavior.setScrollEnabled(AuthManager.isLoggedIn());

    introSkipped = false;
    // These three observers are removed in onPause in the same way. While paused, collection, fan
    // data and profile changes do not reach update().
    ModelController.getInstance().getCollectionObservable().addObserver(this);
    ServiceLocator.getFanData().changes.addObserver(this);
    ServiceLocator.getFanProfile().changes.addObserver(this);

    // The minimum height keeps the details area from shrinking below what
    // DisplayUtils.getMinHeight reports for this screen.
    mHeaderDetails.setMinimumHeight(DisplayUtils.getMinHeight(container.getContext()));

    ServiceLocator.getEventBus().register(this);

    // onAttached here pairs with onDetached in onPause, but only when the adapter already exists.
    // On a first resume it is created later by setupTabs.
    if (collectionAdapterRef.get() != null) {
      collectionAdapterRef.get().onAttached();
    }

    // prompt onboarding downloads
    if (! PlayerApplication.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE).getBoolean("downloads_introduced", false) && handler == null) {
      // The null check keeps a second prompt from being queued. onPause() removes pending callbacks and
      // clears the field, so a later call can schedule again. The prompt fires after 2 s and still
      // checks its own conditions.
      handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          promptDownloadsIntro();
        }
      }, 2000);
    }
    ((BaseActivity) getHostActivity()).onFragmentResumed();
  }

  @OnClick({R.id.toolbar, R.id.fan_banner_img, R.id.header_details_inner})
  void toggleAppBar() {
    if (appBarExpanded) {
      collapseAppBar();
    } else {
      expandAppBar();
    }
    ServiceLocator.getFanData().changes.notifyObservers(new CollectionChangedEvent());
  }

  private void collapseAppBar() {
    View container = getView();
    if (container == null) {
      return;
    }

    // The flag is set at once, before the animation ends. onOffsetChanged sets it again from the
    // real offset as the header moves.
    mAppBar.setExpanded(false, true);
    appBarExpanded = false;
    appBarBehavior.b(false);
  }

  private void expandAppBar() {
    View container = getView();
    if (container == null) {
      return;
    }

    mAppBar.setExpanded(true, true);
    appBarExpanded = true;
    appBarBehavior.b(true);
  }

  private void bindHeader(Context context) {
    // update() passes null here, so the context comes from the view. If the view is already gone,
    // nothing is bound.
    if (context == null) {
      View container = getView();
      if (container == null) {
        return;
      }
      context = container.getContext();
    }

    // With no name, the bio name is removed from layout. The toolbar name becomes only invisible,
    // so the toolbar keeps its space.
    String name = ServiceLocator.getFanProfile().getName();
    if (! TextUtils.isEmpty(name)) {
      mBioName.setVisibility(View.VISIBLE);
      mToolbarName.setVisibility(View.VISIBLE);
    } else {
      mBioName.setVisibility(View.GONE);
      mToolbarName.setVisibility(View.INVISIBLE);
    }
    mBioName.setText(name);
    mToolbarName.setText(name);

    // The picture source is chosen in order: a positive image id, then a local image path, then
    // the placeholder drawable with no border.
    if (ServiceLocator.getFanProfile().getImageId() > 0) {
      Image.loadFanImageForCollectionInto(mBioImage, ServiceLocator.getFanProfile().getImageId());
      mBioImage.setBorderColor(Color.WHITE);
      mBioImage.setBorderWidth(2);
    } else if (ServiceLocator.getFanProfile().getImagePath() != null) {
      Image.loadFanImageForCollectionViaPathInto(mBioImage, ServiceLocator.getFanProfile().getImagePath());
      mBioImage.setBorderColor(Color.WHITE);
      mBioImage.setBorderWidth(2);
    } else {
      mBioImage.setImageDrawable(ContextCompat.getDrawable(mBioImage.getContext(), R.drawable.fan_bio_img_none_static));
      mBioImage.setBorderWidth(0);
    }

    String location = ServiceLocator.getFanProfile().getLocation();
    String link = ServiceLocator.getFanProfile().getUrl();

    // reset the location and link views
    mLocationLinkContainer.setVisibility(View.GONE);
    mLocationLinkDivider.setVisibility(View.GONE);
    mLocation.setVisibility(View.GONE);
    mLink.setVisibility(View.GONE);
    mLocation.setText(location);
    mLink.setText(LinkFormatter.formatUrl(link));

    // the divider is only shown when both location and link are present
    if (!TextUtils.isEmpty(location) && !TextUtils.isEmpty(link)) {
      mLocation.setVisibility(View.VISIBLE);
      mLink.setVisibility(View.VISIBLE);
      mLocationLinkDivider.setVisibility(View.VISIBLE);
      mLocationLinkContainer.setVisibility(View.VISIBLE);
    } else if (!TextUtils.isEmpty(location)) {
      mLocation.setVisibility(View.VISIBLE);
      mLocationLinkContainer.setVisibility(View.VISIBLE);
    } else if (!TextUtils.isEmpty(link)) {
      mLink.setVisibility(View.VISIBLE);
      mLocationLinkContainer.setVisibility(View.VISIBLE);
    } else {
      mLocationLinkContainer.setVisibility(View.GONE);
    }

    if (TextUtils.isEmpty(ServiceLocator.getFanProfile().getBio())) {
      mBio.setVisibility(View.GONE);
    } else {
      mBio.setVisibility(View.VISIBLE);
      ColorManager.setLinkedText(mBio, FormatUtils.formatBio(ServiceLocator.getFanProfile().getBio()), ColorManager.createLinkStyle(ContextCompat.getColor(getContext(), R.color.shared_bc_aqua)));
    }

    // drop the bottom padding when the header has no details
    if (TextUtils.isEmpty(name) && TextUtils.isEmpty(location) && TextUtils.isEmpty(location) && TextUtils.isEmpty(link) && TextUtils.isEmpty(ServiceLocator.getFanProfile().getBio())) {
      mHeaderDetails.setPadding(mHeaderDetails.getPaddingLeft(), mHeaderDetails.getPaddingTop(), mHeaderDetails.getPaddingRight(), 0);
    } else {
      mHeaderDetails.setPadding(mHeaderDetails.getPaddingLeft(), mHeaderDetails.getPaddingTop(), mHeaderDetails.getPaddingRight(), (int) ServiceLocator.getUiUtils().dpToPx(10f));
    }

    // Both banner views get the same source, in order: a positive banner id, then a local path,
    // then the aqua colour as a drawable.
    long bannerId = ServiceLocator.getFanProfile().getBannerId();
    if (bannerId > 0) {
      Image.loadBannerImageInto(mStatusBarBannerImg, bannerId, ServiceLocator.getFanProfile().getBannerExtension());
      Image.loadBannerImageInto(mFanBannerImg, bannerId, ServiceLocator.getFanProfile().getBannerExtension());
    } else if (ServiceLocator.getFanProfile().getBannerImagePath() != null) {
      String path = ServiceLocator.getFanProfile().getBannerImagePath();
      Image.loadBannerImageFromPathInto(mStatusBarBannerImg, path);
      Image.loadBannerImageFromPathInto(mFanBannerImg, path);
    } else {
      mStatusBarBannerImg.setImageDrawable(ContextCompat.getDrawable(context, R.color.shared_bc_aqua));
      mFanBannerImg.setImageDrawable(ContextCompat.getDrawable(context, R.color.shared_bc_aqua));
    }

    // The range can still be 0 here if the app bar has not been laid out. onOffsetChanged then
    // fetches it again.
    totalScrollRange = mAppBar.getTotalScrollRange();
  }

  @OnClick(R.id.link)
  void onLinkClick(View v) {
    ServiceLocator.getUiUtils().openUrl(v.getContext(), ServiceLocator.getFanProfile().getUrl());
  }

  @Override
  public void onPause() {
    // This mirrors onResume(): when collapsed, the bio image and toolbar name are hidden again.
    if (! appBarExpanded) {
      mBioImage.setVisibility(View.INVISIBLE);
      mToolbarName.setVisibility(View.INVISIBLE);
    }

    super.onPause();

    if (handler != null) {
      // Dropping pending callbacks cancels a queued downloads prompt. Clearing the field lets the
      // next onResume schedule a new one.
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }

    View container = getView();
    if (container != null) {
      // After the tag is cleared, the next offset callback only records whether the toolbar is
      // collapsed. It does not change the picture's anchor.
      mToolbar.setTag(R.id.tag_toolbar_collapsed, null);
      mAppBar.removeOnOffsetChangedListener(this);
    }

    ServiceLocator.getFanData().changes.deleteObserver(this);
    ServiceLocator.getFanProfile().changes.deleteObserver(this);
    ModelController.getInstance().getCollectionObservable().deleteObserver(this);
    ServiceLocator.getEventBus().unregister(this);

    // The adapter is detached only if it is still reachable through the weak reference.
    if (collectionAdapterRef.get() != null) {
      collectionAdapterRef.get().onDetached();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the settings item is handled here. Every other item goes to the base class.
    if (item.getItemId() != R.id.action_settings) {
      return super.onOptionsItemSelected(item);
    }
    ServiceLocator.getUiUtils().openSettings(getActivity());
    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.collection_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  // only prompt while online with the first tab of the collection showing
  protected void promptDownloadsIntro() {
    // The prompt needs all of these: the header fully expanded or fully collapsed, the first page
    // showing, a network connection, no call to markIntroShown, and a CollectionPagerAdapter in
    // the pager.
    if ((! appBarCollapsed && ! appBarExpanded) ||
        mViewPager.getCurrentItem() != 0 ||
        ! Platform.getNetwork().isOnline() ||
        introSkipped ||
        ! (mViewPager.getAdapter() instanceof CollectionPagerAdapter)) {
      return;
    }
    Object fragment = ((CollectionPagerAdapter) mViewPager.getAdapter()).getCurrentFragment();
    // The overlay is shown only when the current page is a CollectionFragment. Other pages are
    // left alone.
    if (fragment instanceof CollectionFragment) {
      ((CollectionFragment) fragment).showOnboardingOverlay();
    }
  }

  @Override
  public void update(Observable observable, final Object data) {
    LOG.info("collectionactivity network update");

    if (data instanceof ModelController.NetworkUpdate) {
      Platform.getMainExecutor().execute(new Runnable() {
        @Override
        public void run() {
          // The runnable runs later, so it checks again that the view still exists before it
          // changes any views.
          if (getView() == null) {
            return;
          }
          showContent();
        }
      });
    }

    if (data instanceof ProfileUpdatedEvent) {
      Platform.getMainExecutor().execute(new Runnable() {
        @Override
        public void run() {
          bindHeader(null);
        }
      });
    }

    if (data instanceof FanDataEvent || data instanceof FanStateEvent) {
      Platform.getMainExecutor().execute(new Runnable() {
        @Override
        public void run() {
          restoreSelectedTab();
        }
      });
    }

    // Cast state changes are passed on to the base class, which also observes this way.
    if (data instanceof CastManager.StateChanged) {
      super.update(observable, data);
    }
  }

  private void restoreSelectedTab() {
    // The pager is cleared when the view is unbound, and the adapter may have been collected, so
    // both are checked.
    if (mViewPager == null || collectionAdapterRef.get() == null) {
      return;
    }

    // When both login checks pass, the user's current tab is left as it is.
    if (AuthManager.isLoggedIn() && ServiceLocator.getFanData().isLoggedIn()) {
      return;
    }

    if (ModelController.getInstance().getCollectionMode() == ModelController.CollectionMode.DOWNLOADED) {
      return;
    }

    // The tab is set at once and again after 300 ms. The delayed call checks the pager and adapter
    // again, since either may be gone by then.
    mViewPager.setCurrentItem(collectionAdapterRef.get().getTabPosition());
    mViewPager.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mViewPager != null && collectionAdapterRef.get() != null) {
          mViewPager.setCurrentItem(collectionAdapterRef.get().getTabPosition());
        }
      }
    }, 300);
  }

  private void setupTabs() {
    View container = getView();
    if (container == null) {
      return;
    }

    // The bundle stored through setArguments(Bundle) wins over getArguments().
    Bundle savedState = this.savedState != null ? this.savedState : getArguments();

    // A live adapter is rebound to the current tab layout and pager, so it survives view
    // recreation.
    if (collectionAdapterRef.get() == null) {
      collectionAdapterRef = new WeakReference<>(new CollectionPagerAdapter(getActivity(), getChildFragmentManager(), mTabLayout, mViewPager));
    } else {
      collectionAdapterRef.get().bind(mTabLayout, mViewPager);
    }

    // The adapter, the tab link and the restored tab are set only when the pager does not already
    // hold a CollectionPagerAdapter. Otherwise the adapter is just rebound.
    if (! (mViewPager.getAdapter() instanceof CollectionPagerAdapter)) {
      mViewPager.setAdapter(collectionAdapterRef.get());
      mTabLayout.setupWithViewPager(mViewPager);
      restoreSelectedTab();
    } else {
      collectionAdapterRef.get().bind(mTabLayout, mViewPager);
    }

    // disposable so clear it from state
    if (savedState != null && savedState.containsKey("CollectionContainer.tab")) {
      collectionAdapterRef.get().selectTab(savedState.getString("CollectionContainer.tab", "collection"));
      // The copy without the key goes to setArguments(), which also replaces this.savedState, so the tab is
      // applied only once.
      Bundle newState = new Bundle(savedState);
      newState.remove("CollectionContainer.tab");
      setArguments(newState);
    }

    // A downloads key switches the model to downloaded mode and refreshes the adapter. The current
    // page is narrowed only if its class is exactly CollectionFragment.
    if (savedState != null && savedState.containsKey("CollectionContainer.downloads")) {
      ModelController.getInstance().setCollectionMode(ModelController.CollectionMode.DOWNLOADED);
      if (collectionAdapterRef.get() != null) {
        collectionAdapterRef.get().refresh();
      }
      PagerAdapter adapter = mViewPager.getAdapter();
      if (adapter != null && adapter.getClass() == CollectionPagerAdapter.class) {
        Object fragment = ((CollectionPagerAdapter) adapter).getCurrentFragment();
        if (fragment != null && fragment.getClass() == CollectionFragment.class) {
          ((CollectionFragment) fragment).showDownloadedOnly();
        }
      }
      // The copy comes from the local bundle read at the top of this method, without the downloads
      // key.
      Bundle newState = new Bundle(savedState);
      newState.remove("CollectionContainer.downloads");
      setArguments(newState);
    }
  }

  @Override
  public void setArguments(Bundle state) {
    // The bundle is also kept for setupTabs, which prefers it over getArguments().
    super.setArguments(state);
    savedState = state;
  }

  @Override
  public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    // skip while the fragment has no view
    View container = getView();
    if (container == null) {
      return;
    }

    // The picture is shown on every offset, which undoes the INVISIBLE state set while collapsed
    // in onCreateView and onPause.
    mBioImage.setVisibility(View.VISIBLE);

    // cache the total scroll range the first time it's needed
    int totalRange = totalScrollRange == 0 ? appBarLayout.getTotalScrollRange() : totalScrollRange;
    totalScrollRange = totalRange;

    // The offset is negative while the header collapses. Its absolute value runs from 0 when fully
    // expanded up to totalRange when fully collapsed.
    verticalOffset = Math.abs(verticalOffset);

    appBarExpanded = verticalOffset == 0;
    appBarCollapsed = verticalOffset == totalRange;

    if (AuthManager.isLoggedIn()) {
      appBarBehavior.b(verticalOffset < totalRange);
    }

    if (scrollInterpolator == null) {
      scrollInterpolator = new AccelerateInterpolator(2.5f);
    }

    // helpers for bio graphic resize
    int statusBarHeight = DisplayUtils.getStatusBarHeight(appBarLayout.getContext());
    // Example: with a 1920 px screen and a 72 px status bar, maxHeight is 719 and minHeight is
    // 647.
    int maxHeight = (int) (DisplayUtils.getScreenHeight(appBarLayout.getContext()) / 2.667);
    int minHeight = maxHeight - statusBarHeight;

    // how far the header has scrolled past the banner
    int progress = verticalOffset - minHeight;

    // The closed state is stored only for logged-in users. Reaching offset 0 stores it as open,
    // whatever the login state.
    if (verticalOffset == totalRange && AuthManager.isLoggedIn()) {
      preferences.edit().putBoolean("appbar_closed", true).apply();
    } else if (verticalOffset == 0) {
      preferences.edit().putBoolean("appbar_closed", false).apply();
    }

    // fade away the description and stats over the second half of the scroll
    if (verticalOffset > totalRange / 2) {
      mHeaderDetailsInner.setAlpha(scrollInterpolator.getInterpolation(1f - (verticalOffset - (totalRange / 2f)) / (totalRange / 2f)));
    } else {
      mHeaderDetailsInner.setAlpha(1f);
    }

    mBioName.getLocationInWindow(bioNameLocation);
    mToolbar.getLocationInWindow(toolbarLocation);

    int height = mToolbarName.getMeasuredHeight();

    // lazy equivalent of aligning the names text positions
    float amount = (float) (toolbarLocation[1] + mToolbar.getLayoutParams().height - bioNameLocation[1]) / (float) (mBioName.getMeasuredHeight());
    // clip within bounds or crazy transformations occur

    amount = FormatUtils.clamp(amount, 0f, 1f);
    mToolbarName.setAlpha(amount);
    mToolbarName.setTranslationY(height - (height * amount));
    // The toolbar name is hidden while the toolbar sits below the status bar and the name is under
    // 10% faded in.
    if (toolbarLocation[1] > statusBarHeight && amount < 0.10) {
      mToolbarName.setVisibility(View.INVISIBLE);
    } else {
      mToolbarName.setVisibility(View.VISIBLE);
    }

    // hide the status bar banner while the fan banner still reaches below the status bar
    mFanBannerImg.getLocationInWindow(fanBannerLocation);
    // Example with status bar 72 and minHeight 647: a banner top at -600 gives 119, which is more
    // than 72, so the status bar banner is gone. A top at -700 gives 19, so it is shown.
    if (fanBannerLocation[1] + (statusBarHeight + minHeight) > DisplayUtils.getStatusBarHeight(container.getContext())) {
      mStatusBarBannerImg.setVisibility(View.GONE);
    } else {
      mStatusBarBannerImg.setVisibility(View.VISIBLE);
    }

    // resize image between bounds
    CoordinatorLayout.LayoutParams bioImageLayoutParams = (CoordinatorLayout.LayoutParams) mBioImage.getLayoutParams();
    mToolbarInnards.getLocationInWindow(toolbarInnardsLocation);

    int originalWidth = (int) mBioImage.getTag(R.id.item_original_width);
    // The width bound is the screen width minus twice the picture's bottom margin.
    int minWidth = DisplayUtils.getScreenWidth(mBioImage.getContext()) - (bioImageLayoutParams.bottomMargin * 2);

    // The formula is linear in progress. At offset 0 (progress = -minHeight) it gives
    // originalWidth, and at offset minHeight (progress 0) it gives minWidth, before clamping.
    int desiredWidth = (int) ((float) (minWidth - originalWidth) / minHeight * progress + minWidth);
    int oldWidth = bioImageLayoutParams.width;
    bioImageLayoutParams.width = FormatUtils.clamp(desiredWidth, minWidth, originalWidth);
    // The height uses the same clamped value, which keeps the picture square.
    bioImageLayoutParams.height = FormatUtils.clamp(desiredWidth, minWidth, originalWidth);
    boolean changed = bioImageLayoutParams.width != oldWidth;

    // Past minHeight the picture is freed from its anchor; below it, it is anchored to name_anchor
    // again. Each change happens only on a real switch of the collapsed tag, and a null tag only
    // records the state.
    if (progress >= 1) {
      if (mToolbar.getTag(R.id.tag_toolbar_collapsed) == Boolean.FALSE) {
        bioImageLayoutParams.setAnchorId(View.NO_ID);
        changed = true;
      }

      if (mToolbar.getTag(R.id.tag_toolbar_collapsed) != Boolean.TRUE) {
        mToolbar.setTag(R.id.tag_toolbar_collapsed, true);
      }
    } else {
      if (mToolbar.getTag(R.id.tag_toolbar_collapsed) == Boolean.TRUE) {
        bioImageLayoutParams.setAnchorId(R.id.name_anchor);
        changed = true;
      }

      if (mToolbar.getTag(R.id.tag_toolbar_collapsed) != Boolean.FALSE) {
        mToolbar.setTag(R.id.tag_toolbar_collapsed, false);
      }
    }

    if (changed) {
      // only relayout when the size or anchor changed
      mBioImage.setLayoutParams(bioImageLayoutParams);
    }

    // The shrink fraction is 0 at the original width and 1 at minWidth, with an accelerating curve
    // applied. The edit button fades by it and leaves layout once under 2% visible.
    float alpha = scrollInterpolator.getInterpolation((float) (originalWidth - bioImageLayoutParams.width) / (float) (originalWidth - minWidth));
    mEditProfileButton.setAlpha(1f - alpha);
    if (1f - alpha < 0.02) {
      mEditProfileButton.setVisibility(View.GONE);
    } else {
      mEditProfileButton.setVisibility(View.VISIBLE);
    }
  }

  public static Promise<Boolean> precacheCollectionImages() {
    // Static and tied to the application context, so it can warm the image cache before this
    // fragment exists.
    Context context = PlayerApplication.getInstance();
    int bioWidth = context.getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size);
    double bannerHeight = DisplayUtils.getScreenHeight(context);
    List<Imager.ImageRequest> precacheRequests = new ArrayList<>(2);
    // A request is added only for a positive image or banner id, so the list holds zero, one or
    // two entries.
    if (ServiceLocator.getFanProfile().getImageId() > 0) {
      Imager.ImageRequest precacheRequest = new Image.PrecacheRequest(ServiceLocator.getFanProfile().getImageId(), 0, bioWidth, bioWidth);
      precacheRequests.add(precacheRequest);
    }
    if (ServiceLocator.getFanProfile().getBannerId() > 0) {
      // The banner request uses the screen height and that height divided by 2.667 as its two size
      // values.
      Imager.ImageRequest precacheRequest = new Image.PrecacheRequest(ServiceLocator.getFanProfile().getBannerId(), 3, (int) bannerHeight, (int) (bannerHeight / 2.667));
      precacheRequests.add(precacheRequest);
    }
    return ServiceLocator.getPrecacheService().precache("collection-bio", precacheRequests);
  }

  public static String getCurrentTabName() {
    // "collection" is returned if either login check passes, and "wishlist" otherwise.
    if (AuthManager.isLoggedIn() || ServiceLocator.getFanData().isLoggedIn()) {
      return "collection";
    }
    return "wishlist";
  }

  @Override
  public int getNowPlayingPosition(Track track) {
    // Returns 1 whatever the track.
    return 1;
  }

  @Override
  public void onRefresh(RefreshListener refreshListener, View sender) {
    // Nothing is refreshed if the adapter has not been created or has been collected.
    if (collectionAdapterRef.get() != null) {
      collectionAdapterRef.get().refresh();
    }
  }

  /**
   * Being a static nested class, it holds no reference to the fragment while the login flow keeps
   * it.
   */
  private static class EditProfileAuth implements AuthCallbacks {
    @Override
    public String getLoginMessage() {
      return PlayerApplication.getInstance().getString(R.string.edit_profile_login_required_message);
    }

    @Override
    public AuthReferrer getReferrer() {
      return AuthReferrer.NONE;
    }
  }

  public static void clearPreferences() {
    // Clearing this file drops "appbar_closed", so the next view created starts with the header
    // expanded.
    PlayerApplication.getInstance().getSharedPreferences("collection_container", Context.MODE_PRIVATE).edit().clear().apply();
  }

  public void markIntroShown() {
    // Checked by promptDownloadsIntro. The flag is set back to false in onCreateView and in every
    // onResume, so it lasts only until the next resume.
    introSkipped = true;
  }

  public static String getCollectionTab() {
    // Returns the same "collection" name that getCurrentTabName gives for logged-in users.
    return "collection";
  }

}
