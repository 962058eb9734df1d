package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.collection.view.CollectionContainerView;
import com.mivevex.android.widget.RoundedCornerImageView;

import androidx.viewbinding.ViewBindings;

/**
 * Wrapper class for collection_container.xml layout file: the fan's header (banner, avatar, name,
 * location, website, bio, followers) in a collapsing app bar with the collection tabs, over a
 * pager of the tab screens.
 */
public final class CollectionContainerBinding {
    public final CollectionContainerView root;

    public final AppBarLayout appBar;

    public final ImageView bannerImage;

    public final TextView bio;

    public final View contentAnchor;

    public final RoundedCornerImageView fanImage;

    public final TextView fanName;

    public final TextView followersButton;

    public final LinearLayout headerContent;

    public final LinearLayout headerInfo;

    public final ProgressBar loadingView;

    public final LinearLayout locationLinkContainer;

    public final View locationLinkDivider;

    public final TextView locationText;

    public final View newFollowersIndicator;

    public final TabLayout tabs;

    public final Toolbar toolbar;

    public final ImageView toolbarBanner;

    public final ViewPager2 viewPager;

    public final TextView websiteLink;

    public CollectionContainerBinding(CollectionContainerView rootView, AppBarLayout appBar, ImageView bannerImage, TextView bio, View contentAnchor, RoundedCornerImageView fanImage, TextView fanName, TextView followersButton, LinearLayout headerContent, LinearLayout headerInfo, ProgressBar loadingView, LinearLayout locationLinkContainer, View locationLinkDivider, TextView locationText, View newFollowersIndicator, TabLayout tabs, Toolbar toolbar, ImageView toolbarBanner, ViewPager2 viewPager, TextView websiteLink) {
        this.root = rootView;
        this.appBar = appBar;
        this.bannerImage = bannerImage;
        this.bio = bio;
        this.contentAnchor = contentAnchor;
        this.fanImage = fanImage;
        this.fanName = fanName;
        this.followersButton = followersButton;
        this.headerContent = headerContent;
        this.headerInfo = headerInfo;
        this.loadingView = loadingView;
        this.locationLinkContainer = locationLinkContainer;
        this.locationLinkDivider = locationLinkDivider;
        this.locationText = locationText;
        this.newFollowersIndicator = newFollowersIndicator;
        this.tabs = tabs;
        this.toolbar = toolbar;
        this.toolbarBanner = toolbarBanner;
        this.viewPager = viewPager;
        this.websiteLink = websiteLink;
    }

    public CollectionContainerView getRoot() {
        return root;
    }

    public static CollectionContainerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.collection_container, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first child that is missing ends the block; its ID is reported in a NullPointerException.
     */
    public static CollectionContainerBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.app_bar;
            AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.banner_image;
            ImageView bannerImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (bannerImage == null) {
                break missingId;
            }

            id = R.id.bio;
            TextView bio = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (bio == null) {
                break missingId;
            }

            id = R.id.content_anchor;
            View contentAnchor = ViewBindings.findChildViewById(rootView, id);
            if (contentAnchor == null) {
                break missingId;
            }

            id = R.id.fan_image;
            RoundedCornerImageView fanImage = (RoundedCornerImageView) ViewBindings.findChildViewById(rootView, id);
            if (fanImage == null) {
                break missingId;
            }

            id = R.id.fan_name;
            TextView fanName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (fanName == null) {
                break missingId;
            }

            id = R.id.followers_button;
            TextView followersButton = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (followersButton == null) {
                break missingId;
            }

            id = R.id.header_content;
            LinearLayout headerContent = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (headerContent == null) {
                break missingId;
            }

            id = R.id.header_info;
            LinearLayout headerInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (headerInfo == null) {
                break missingId;
            }

            id = R.id.loading_view;
            ProgressBar loadingView = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (loadingView == null) {
                break missingId;
            }

            id = R.id.location_link_container;
            LinearLayout locationLinkContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (locationLinkContainer == null) {
                break missingId;
            }

            id = R.id.location_link_divider;
            View locationLinkDivider = ViewBindings.findChildViewById(rootView, id);
            if (locationLinkDivider == null) {
                break missingId;
            }

            id = R.id.location_text;
            TextView locationText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (locationText == null) {
                break missingId;
            }

            id = R.id.new_followers_indicator;
            View newFollowersIndicator = ViewBindings.findChildViewById(rootView, id);
            if (newFollowersIndicator == null) {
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

            id = R.id.toolbar_banner;
            ImageView toolbarBanner = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (toolbarBanner == null) {
                break missingId;
            }

            id = R.id.view_pager;
            ViewPager2 viewPager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            id = R.id.website_link;
            TextView websiteLink = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (websiteLink == null) {
                break missingId;
            }

            return new CollectionContainerBinding((CollectionContainerView) rootView, appBar, bannerImage, bio, contentAnchor, fanImage, fanName, followersButton, headerContent, headerInfo, loadingView, locationLinkContainer, locationLinkDivider, locationText, newFollowersIndicator, tabs, toolbar, toolbarBanner, viewPager, websiteLink);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
