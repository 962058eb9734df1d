/*
 * Gives typed, non-null handles to the views of the fan_container layout, so callers avoid
 * repeated lookups and casts. inflate builds the view tree detached, attaches it to the parent
 * only when asked, and hands the root to bind. bind finds each required view by id in a fixed
 * order, binds the nested loading view through FanLoadingBinding, and builds the instance from the
 * results. The first id that cannot be found stops the lookups and is reported by name in a
 * NullPointerException, so a binding either holds every view or is never created.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.android.R;
import com.mivevex.android.shared.ui.NestedCoordinatorLayout;
import com.mivevex.android.widget.ArtView;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import androidx.viewbinding.ViewBindings;

/**
 * Wrapper class for fan_container.xml layout file.
 */
public final class FanContainerBinding {
    public final CoordinatorLayout root;

    public final AppBarLayout appBar;

    public final RelativeLayout appBarBioContainer;

    public final ImageView banner;

    public final LinearLayout bannerBioContainer;

    public final FrameLayout bannerContainer;

    public final TextView bio;

    public final FollowButton bioFollow;

    public final RoundedCornerImageView bioImage;

    public final TextView bioName;

    public final TextView bioThatsYouLabel;

    /**
     * Holds the same object as root, because bind passes its single cast of rootView for both
     * parameters; changes made through either field affect the same view.
     */
    public final CoordinatorLayout rootContainer;

    public final TextView favGenre;

    public final LinearLayout followContainer;

    public final TextView followers;

    public final TextView following;

    public final LinearLayout genreItemsInCommonContainer;

    public final TextView itemsInCommon;

    public final TextView link;

    /**
     * A nested binding, not a view: its own root is the view with id loading, and bind has already
     * required each of its four inner views through FanLoadingBinding.bind.
     */
    public final FanLoadingBinding loading;

    public final TextView location;

    public final LinearLayout locationLinkContainer;

    public final RelativeLayout nameFollow;

    public final ArtView statusBarBanner;

    public final AppBarLayout tabAppbar;

    public final NestedCoordinatorLayout tabCoordinatorLayout;

    public final TabLayout tabs;

    public final Toolbar toolbar;

    public final FollowButton toolbarFollow;

    public final LinearLayout toolbarInnards;

    public final TextView toolbarName;

    public final TextView toolbarThatsYouLabel;

    public final LinearLayout toolbarWrapper;

    public final ViewPager viewpager;

    /**
     * Stores each argument as given, without checks; only instances built by bind carry the
     * guarantee that every view is non-null and that root and rootContainer are the same object.
     * The argument order must match the call at the end of bind, where many neighbouring
     * parameters share a type, so a swap would still compile.
     */
    public FanContainerBinding(CoordinatorLayout rootView, AppBarLayout appBar,
            RelativeLayout appBarBioContainer, ImageView banner, LinearLayout bannerBioContainer,
            FrameLayout bannerContainer, TextView bio, FollowButton bioFollow,
            RoundedCornerImageView bioImage, TextView bioName, TextView bioThatsYouLabel,
            CoordinatorLayout rootContainer, TextView favGenre, LinearLayout followContainer,
            TextView followers, TextView following, LinearLayout genreItemsInCommonContainer,
            TextView itemsInCommon, TextView link, FanLoadingBinding loading, TextView location,
            LinearLayout locationLinkContainer, RelativeLayout nameFollow, ArtView statusBarBanner,
            AppBarLayout tabAppbar, NestedCoordinatorLayout tabCoordinatorLayout, TabLayout tabs,
            Toolbar toolbar, FollowButton toolbarFollow, LinearLayout toolbarInnards,
            TextView toolbarName, TextView toolbarThatsYouLabel, LinearLayout toolbarWrapper,
            ViewPager viewpager) {
        this.root = rootView;
        this.appBar = appBar;
        this.appBarBioContainer = appBarBioContainer;
        this.banner = banner;
        this.bannerBioContainer = bannerBioContainer;
        this.bannerContainer = bannerContainer;
        this.bio = bio;
        this.bioFollow = bioFollow;
        this.bioImage = bioImage;
        this.bioName = bioName;
        this.bioThatsYouLabel = bioThatsYouLabel;
        this.rootContainer = rootContainer;
        this.favGenre = favGenre;
        this.followContainer = followContainer;
        this.followers = followers;
        this.following = following;
        this.genreItemsInCommonContainer = genreItemsInCommonContainer;
        this.itemsInCommon = itemsInCommon;
        this.link = link;
        this.loading = loading;
        this.location = location;
        this.locationLinkContainer = locationLinkContainer;
        this.nameFollow = nameFollow;
        this.statusBarBanner = statusBarBanner;
        this.tabAppbar = tabAppbar;
        this.tabCoordinatorLayout = tabCoordinatorLayout;
        this.tabs = tabs;
        this.toolbar = toolbar;
        this.toolbarFollow = toolbarFollow;
        this.toolbarInnards = toolbarInnards;
        this.toolbarName = toolbarName;
        this.toolbarThatsYouLabel = toolbarThatsYouLabel;
        this.toolbarWrapper = toolbarWrapper;
        this.viewpager = viewpager;
    }

    /**
     * Returns the same view as the root field, the top of the tree built by inflate or passed to
     * bind.
     */
    public CoordinatorLayout getRoot() {
        return root;
    }

    /**
     * Inflates fan_container and binds it in one step. When attachToParent is true, parent must be
     * non-null, since addView is called on it; when it is false, parent may be null and the caller
     * attaches getRoot() itself.
     */
    public static FanContainerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach set to false, so the call returns the layout's own root
        // rather than the parent, while a non-null parent still supplies layout parameters for
        // that root.
        View root = inflater.inflate(R.layout.fan_container, parent, false);
        if (attachToParent) {
            // Adds the root as the last child of parent only after inflation, so the root variable
            // still points at the layout's top view for bind.
            parent.addView(root);
        }
        // If a required id is absent, the NullPointerException from bind propagates; when
        // attachToParent was true, the root has already been added to parent by then.
        return bind(root);
    }

    /**
     * Looks up every required view under rootView and fails fast on the first absent one. Each
     * step writes the id into id before the lookup, so when a null result breaks out of the
     * labeled block, id still names the view that was not found. For example, if bio_follow is
     * absent, the lookups for appbar through bio succeed, id holds R.id.bio_follow at the break,
     * and the exception names that resource, while later ids are never checked. Adding a view
     * means adding another assign, find and null-check step inside the block.
     */
    public static FanContainerBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.appbar;
            AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.appbar_bio_container;
            RelativeLayout appBarBioContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (appBarBioContainer == null) {
                break missingId;
            }

            id = R.id.banner;
            ImageView banner = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (banner == null) {
                break missingId;
            }

            id = R.id.banner_bio_container;
            LinearLayout bannerBioContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (bannerBioContainer == null) {
                break missingId;
            }

            id = R.id.banner_container;
            FrameLayout bannerContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (bannerContainer == null) {
                break missingId;
            }

            id = R.id.bio;
            TextView bio = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (bio == null) {
                break missingId;
            }

            id = R.id.bio_follow;
            FollowButton bioFollow = (FollowButton) ViewBindings.findChildViewById(rootView, id);
            if (bioFollow == null) {
                break missingId;
            }

            id = R.id.bio_image;
            RoundedCornerImageView bioImage = (RoundedCornerImageView) ViewBindings.findChildViewById(rootView, id);
            if (bioImage == null) {
                break missingId;
            }

            id = R.id.bio_name;
            TextView bioName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (bioName == null) {
                break missingId;
            }

            id = R.id.bio_thats_you_label;
            TextView bioThatsYouLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (bioThatsYouLabel == null) {
                break missingId;
            }

            // The root is not looked up by id but cast directly; a root that is not a
            // CoordinatorLayout throws ClassCastException here, and only after the ten lookups
            // above have succeeded.
            CoordinatorLayout rootContainer = (CoordinatorLayout) rootView;

            id = R.id.fav_genre;
            TextView favGenre = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (favGenre == null) {
                break missingId;
            }

            id = R.id.follow_container;
            LinearLayout followContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (followContainer == null) {
                break missingId;
            }

            id = R.id.followers;
            TextView followers = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (followers == null) {
                break missingId;
            }

            id = R.id.following;
            TextView following = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (following == null) {
                break missingId;
            }

            id = R.id.genre_items_in_common_container;
            LinearLayout genreItemsInCommonContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (genreItemsInCommonContainer == null) {
                break missingId;
            }

            id = R.id.items_in_common;
            TextView itemsInCommon = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (itemsInCommon == null) {
                break missingId;
            }

            id = R.id.link;
            TextView link = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (link == null) {
                break missingId;
            }

            id = R.id.loading;
            // Kept as a plain View because only its children are read here; its type is checked by
            // the cast inside FanLoadingBinding.bind.
            View loading = ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }
            // Binding the nested layout can throw its own NullPointerException naming one of its
            // four ids, or a ClassCastException if this view is not a FrameLayout; either one ends
            // this bind without a result.
            FanLoadingBinding binding_loading = FanLoadingBinding.bind(loading);

            id = R.id.location;
            TextView location = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (location == null) {
                break missingId;
            }

            id = R.id.location_link_container;
            LinearLayout locationLinkContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (locationLinkContainer == null) {
                break missingId;
            }

            id = R.id.name_follow;
            RelativeLayout nameFollow = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (nameFollow == null) {
                break missingId;
            }

            id = R.id.status_bar_banner;
            ArtView statusBarBanner = (ArtView) ViewBindings.findChildViewById(rootView, id);
            if (statusBarBanner == null) {
                break missingId;
            }

            id = R.id.tab_appbar;
            AppBarLayout tabAppbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (tabAppbar == null) {
                break missingId;
            }

            id = R.id.tab_coordinator_layout;
            NestedCoordinatorLayout tabCoordinatorLayout = (NestedCoordinatorLayout) ViewBindings.findChildViewById(rootView, id);
            if (tabCoordinatorLayout == null) {
                break missingId;
            }

            id = R.id.tabs;
            TabLayout tabs = (TabLayout) ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbar_follow;
            FollowButton toolbarFollow = (FollowButton) ViewBindings.findChildViewById(rootView, id);
            if (toolbarFollow == null) {
                break missingId;
            }

            id = R.id.toolbar_innards;
            LinearLayout toolbarInnards = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (toolbarInnards == null) {
                break missingId;
            }

            id = R.id.toolbar_name;
            TextView toolbarName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (toolbarName == null) {
                break missingId;
            }

            id = R.id.toolbar_thats_you_label;
            TextView toolbarThatsYouLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (toolbarThatsYouLabel == null) {
                break missingId;
            }

            id = R.id.toolbar_wrapper;
            LinearLayout toolbarWrapper = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (toolbarWrapper == null) {
                break missingId;
            }

            id = R.id.viewpager;
            ViewPager viewpager = (ViewPager) ViewBindings.findChildViewById(rootView, id);
            if (viewpager == null) {
                break missingId;
            }

            // rootContainer is passed twice, for the root and the rootContainer parameters, so the
            // two fields share one view.
            return new FanContainerBinding(rootContainer, appBar,
                    appBarBioContainer, banner, bannerBioContainer, bannerContainer, bio, bioFollow,
                    bioImage, bioName, bioThatsYouLabel, rootContainer, favGenre, followContainer,
                    followers, following, genreItemsInCommonContainer, itemsInCommon, link,
                    binding_loading, location, locationLinkContainer, nameFollow, statusBarBanner,
                    tabAppbar, tabCoordinatorLayout, tabs, toolbar, toolbarFollow, toolbarInnards,
                    toolbarName, toolbarThatsYouLabel, toolbarWrapper, viewpager);
        }
        // Reached only through a break, so id holds the first failing id; getResourceName turns it
        // into a readable package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // The absent view is reported by throwing rather than by returning null, so callers never
        // receive a partly bound object.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
