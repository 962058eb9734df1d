/*
 * Connects CollectionContainer's view fields and handlers to the views inside a given source view
 * using Butterknife. The constructor looks up each required id, casts it to the field's type and
 * stores it on the target. For six of the views it also attaches click or touch listeners that
 * call back into the target. It keeps its own references to those six views so unbind can detach
 * the listeners later. unbind clears the target's fields and the listeners and may run only once.
 */
package com.mivevex.android.collection;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.widget.ArtView;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class CollectionContainer_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared in unbind; a null value marks the binding as already
   * released.
   */
  private CollectionContainer target;

  /**
   * This and the next five fields each hold a view that had a listener attached, kept only so
   * unbind can remove it again.
   */
  private View toolbarView;

  private View fanBannerImgView;

  private View headerDetailsInnerView;

  private View bioView;

  private View linkView;

  private View editProfileButtonView;

  public CollectionContainer_ViewBinding(final CollectionContainer target, View source) {
    this.target = target;

    View view;
    // Each description string names the field, and any handler method, for the error raised when
    // the id is absent from source or the view has the wrong type.
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBar'", AppBarLayout.class);
    view = Utils.findRequiredView(source, R.id.toolbar, "field 'mToolbar' and method 'toggleAppBar'");
    target.mToolbar = Utils.castView(view, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    toolbarView = view;
    // The debouncing listener drops repeated clicks that arrive before the main thread's next
    // pass. Toolbar, fan banner and inner header all route to toggleAppBar, so tapping any of them
    // has the same effect.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleAppBar();
      }
    });
    target.mToolbarInnards = Utils.findRequiredView(source, R.id.toolbar_innards, "field 'mToolbarInnards'");
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    target.mBioImage = Utils.findRequiredViewAsType(source, R.id.large_profile_image, "field 'mBioImage'", RoundedCornerImageView.class);
    view = Utils.findRequiredView(source, R.id.fan_banner_img, "field 'mFanBannerImg' and method 'toggleAppBar'");
    target.mFanBannerImg = Utils.castView(view, R.id.fan_banner_img, "field 'mFanBannerImg'", ArtView.class);
    fanBannerImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleAppBar();
      }
    });
    target.mStatusBarBannerImg = Utils.findRequiredViewAsType(source, R.id.status_bar_banner, "field 'mStatusBarBannerImg'", ArtView.class);
    target.mCollectionProgress = Utils.findRequiredView(source, R.id.collection_progress, "field 'mCollectionProgress'");
    target.mHeaderDetails = Utils.findRequiredView(source, R.id.header_details, "field 'mHeaderDetails'");
    view = Utils.findRequiredView(source, R.id.header_details_inner, "field 'mHeaderDetailsInner' and method 'toggleAppBar'");
    target.mHeaderDetailsInner = view;
    headerDetailsInnerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleAppBar();
      }
    });
    view = Utils.findRequiredView(source, R.id.bio, "field 'mBio' and method 'onBioTouched'");
    target.mBio = Utils.castView(view, R.id.bio, "field 'mBio'", TextView.class);
    bioView = view;
    // A plain touch listener, not debounced: every MotionEvent goes to onBioTouched, and its
    // boolean result tells the framework whether the bio consumed the touch.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // castParam converts the listener's View argument to TextView, the type onBioTouched
        // declares.
        return target.onBioTouched(Utils.castParam(v, "onTouch", 0, "onBioTouched", 0, TextView.class), event);
      }
    });
    target.mLocationLinkContainer = Utils.findRequiredView(source, R.id.location_link_container, "field 'mLocationLinkContainer'");
    target.mLocationLinkDivider = Utils.findRequiredView(source, R.id.location_link_divider, "field 'mLocationLinkDivider'");
    target.mLocation = Utils.findRequiredViewAsType(source, R.id.location, "field 'mLocation'", TextView.class);
    view = Utils.findRequiredView(source, R.id.link, "field 'mLink' and method 'onLinkClick'");
    target.mLink = Utils.castView(view, R.id.link, "field 'mLink'", TextView.class);
    linkView = view;
    // Unlike the toggle handlers, onLinkClick and onEditProfileClicked receive the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLinkClick(v);
      }
    });
    target.mDivider = Utils.findRequiredView(source, R.id.divider, "field 'mDivider'");
    target.mToolbarName = Utils.findRequiredViewAsType(source, R.id.toolbar_name, "field 'mToolbarName'", TextView.class);
    target.mBioName = Utils.findRequiredViewAsType(source, R.id.bio_name, "field 'mBioName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.edit_profile_button, "field 'mEditProfileButton' and method 'onEditProfileClicked'");
    target.mEditProfileButton = Utils.castView(view, R.id.edit_profile_button, "field 'mEditProfileButton'", Button.class);
    editProfileButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditProfileClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    CollectionContainer target = this.target;
    // A second unbind fails fast with an exception instead of running on a released binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored target first means any further unbind call sees the binding as released.
    this.target = null;

    target.mAppBar = null;
    target.mToolbar = null;
    target.mToolbarInnards = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mBioImage = null;
    target.mFanBannerImg = null;
    target.mStatusBarBannerImg = null;
    target.mCollectionProgress = null;
    target.mHeaderDetails = null;
    target.mHeaderDetailsInner = null;
    target.mBio = null;
    target.mLocationLinkContainer = null;
    target.mLocationLinkDivider = null;
    target.mLocation = null;
    target.mLink = null;
    target.mDivider = null;
    target.mToolbarName = null;
    target.mBioName = null;
    target.mEditProfileButton = null;

    // Detaching the listeners drops the anonymous classes, which captured target in the
    // constructor and would otherwise keep referring to it.
    toolbarView.setOnClickListener(null);
    toolbarView = null;
    fanBannerImgView.setOnClickListener(null);
    fanBannerImgView = null;
    headerDetailsInnerView.setOnClickListener(null);
    headerDetailsInnerView = null;
    bioView.setOnTouchListener(null);
    bioView = null;
    linkView.setOnClickListener(null);
    linkView = null;
    editProfileButtonView.setOnClickListener(null);
    editProfileButtonView = null;
  }
}
