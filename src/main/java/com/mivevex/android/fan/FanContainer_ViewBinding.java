/*
 * Wires a FanContainer to its layout. The constructor finds each view the container uses by id
 * inside the source view and stores it in the matching field of the target. It also attaches the
 * click and touch listeners that forward to the container's handler methods. unbind reverses this:
 * it nulls every field and removes those four listeners, and after that the binding cannot be used
 * again. Every lookup is required, so a layout that lacks any of these ids fails while the binding
 * is being built instead of leaving a field null.
 */
package com.mivevex.android.fan;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.widget.FollowButton;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class FanContainer_ViewBinding implements Unbinder {
  /**
   * Holds the bound container until unbind. A null value afterwards marks the binding as cleared,
   * and that is how a second unbind is detected.
   */
  private FanContainer target;

  /**
   * Views that carry a listener are also kept in fields here, apart from the target's fields.
   * unbind nulls the target's fields first but still needs these references to detach the
   * listeners.
   */
  private View toolbarInnardsView;

  private View bioImageView;

  private View linkView;

  private View bioView;

  public FanContainer_ViewBinding(final FanContainer target, View source) {
    this.target = target;

    View view;
    // Each findRequiredView call throws if the id is absent from source, and the quoted text names
    // the field so the failure points at it. The AsType variant also checks the view's class.
    target.loadingView = Utils.findRequiredView(source, R.id.fan_container_loading, "field 'loadingView'");
    target.loadingToolbar = Utils.findRequiredViewAsType(source, R.id.fan_loading_toolbar, "field 'loadingToolbar'", Toolbar.class);
    target.offlineMessage = Utils.findRequiredView(source, R.id.offline_message_container, "field 'offlineMessage'");
    target.spinny = Utils.findRequiredView(source, R.id.progress, "field 'spinny'");
    target.rootMenuView = Utils.findRequiredView(source, R.id.fan_coordinator, "field 'rootMenuView'");
    target.mStatusBarBanner = Utils.findRequiredViewAsType(source, R.id.status_bar_banner, "field 'mStatusBarBanner'", ImageView.class);
    target.mBanner = Utils.findRequiredViewAsType(source, R.id.banner, "field 'mBanner'", ImageView.class);
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBar'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // The description names both the field and the handler because this one view serves both, so a
    // missing id fails for either.
    view = Utils.findRequiredView(source, R.id.toolbar_innards, "field 'mToolbarInnards' and method 'onToolbarInnardsClick'");
    target.mToolbarInnards = view;
    toolbarInnardsView = view;
    // The debouncing listener drops a click that arrives while an earlier one is still being
    // handled, so a double tap does not run onToolbarInnardsClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onToolbarInnardsClick();
      }
    });
    target.mAppbarBioContainer = Utils.findRequiredView(source, R.id.appbar_bio_container, "field 'mAppbarBioContainer'");
    target.mBannerBioContainer = Utils.findRequiredView(source, R.id.banner_bio_container, "field 'mBannerBioContainer'");
    // The view is looked up once as a plain View. That same object is then cast for the typed
    // field, kept for listener removal and given the listener.
    view = Utils.findRequiredView(source, R.id.bio_image, "field 'mBioImage' and method 'onBioImageClick'");
    target.mBioImage = Utils.castView(view, R.id.bio_image, "field 'mBioImage'", ImageView.class);
    bioImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Unlike the toolbar handler, this handler and onLinkClicked receive the clicked view.
        target.onBioImageClick(v);
      }
    });
    target.mTabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabs'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    target.mToolbarFollow = Utils.findRequiredViewAsType(source, R.id.toolbar_follow, "field 'mToolbarFollow'", FollowButton.class);
    target.mBioFollow = Utils.findRequiredViewAsType(source, R.id.bio_follow, "field 'mBioFollow'", FollowButton.class);
    target.mBioThatsYou = Utils.findRequiredViewAsType(source, R.id.bio_thats_you_label, "field 'mBioThatsYou'", TextView.class);
    target.mToolbarThatsYou = Utils.findRequiredViewAsType(source, R.id.toolbar_thats_you_label, "field 'mToolbarThatsYou'", TextView.class);
    target.mToolbarName = Utils.findRequiredViewAsType(source, R.id.toolbar_name, "field 'mToolbarName'", TextView.class);
    target.mBioName = Utils.findRequiredViewAsType(source, R.id.bio_name, "field 'mBioName'", TextView.class);
    target.mLocationLinkContainer = Utils.findRequiredView(source, R.id.location_link_container, "field 'mLocationLinkContainer'");
    target.mLocation = Utils.findRequiredViewAsType(source, R.id.location, "field 'mLocation'", TextView.class);
    view = Utils.findRequiredView(source, R.id.link, "field 'mLink' and method 'onLinkClicked'");
    target.mLink = Utils.castView(view, R.id.link, "field 'mLink'", TextView.class);
    linkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLinkClicked(v);
      }
    });
    target.mGenreItemsInCommonContainer = Utils.findRequiredView(source, R.id.genre_items_in_common_container, "field 'mGenreItemsInCommonContainer'");
    target.mGenre = Utils.findRequiredViewAsType(source, R.id.fav_genre, "field 'mGenre'", TextView.class);
    target.mItemsInCommon = Utils.findRequiredViewAsType(source, R.id.items_in_common, "field 'mItemsInCommon'", TextView.class);
    view = Utils.findRequiredView(source, R.id.bio, "field 'mBio' and method 'onBioTouched'");
    target.mBio = Utils.castView(view, R.id.bio, "field 'mBio'", TextView.class);
    bioView = view;
    // This is a touch listener rather than a click listener, so it is not debounced. The handler's
    // boolean is passed straight back: when it returns true the event counts as consumed and the
    // TextView's own touch handling does not see it.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // castParam checks that the touched view is a TextView before it reaches onBioTouched, and
        // reports a mismatch in terms of the listener and handler parameters.
        return target.onBioTouched(Utils.castParam(v, "onTouch", 0, "onBioTouched", 0, TextView.class), event);
      }
    });
  }

  @Override
  public void unbind() {
    FanContainer target = this.target;
    // The target is cleared before anything else, so any later call fails this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loadingView = null;
    target.loadingToolbar = null;
    target.offlineMessage = null;
    target.spinny = null;
    target.rootMenuView = null;
    target.mStatusBarBanner = null;
    target.mBanner = null;
    target.mAppBar = null;
    target.mToolbar = null;
    target.mToolbarInnards = null;
    target.mAppbarBioContainer = null;
    target.mBannerBioContainer = null;
    target.mBioImage = null;
    target.mTabs = null;
    target.mViewPager = null;
    target.mToolbarFollow = null;
    target.mBioFollow = null;
    target.mBioThatsYou = null;
    target.mToolbarThatsYou = null;
    target.mToolbarName = null;
    target.mBioName = null;
    target.mLocationLinkContainer = null;
    target.mLocation = null;
    target.mLink = null;
    target.mGenreItemsInCommonContainer = null;
    target.mGenre = null;
    target.mItemsInCommon = null;
    target.mBio = null;

    // Detaching the listeners drops their captured references to the container, so the views no
    // longer call into it after unbinding.
    toolbarInnardsView.setOnClickListener(null);
    toolbarInnardsView = null;
    bioImageView.setOnClickListener(null);
    bioImageView = null;
    linkView.setOnClickListener(null);
    linkView = null;
    bioView.setOnTouchListener(null);
    bioView = null;
  }
}
