/*
 * Builds the header of a fan collection screen from a FanBio. Every constructor runs init, which
 * inflates the layout and caches the child views. It also records the XML top margins of the bio
 * and website lines and the horizontal rule's BELOW anchor, so setFan can restore them later.
 * setFan fills the views, hides what has no data, and rebuilds padding, margins and
 * relative-layout rules for each mix of banner, follow state, bio and website. Tapping the profile
 * image opens a full-size photo dialog. monkeyToggleBioClick uses the public container field to
 * open and close that dialog in turn.
 */
package com.mivevex.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.util.FeedUtils;

import api.Controllers;

/**
 * Simple container for inflating the header of the fan collection screens
 */
public class FanCollectionHeaderView extends RelativeLayout {

    public FanCollectionHeaderView(Context context) {
        super(context);
        init();
    }

    public FanCollectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FanCollectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Must run before setFan, which relies on the cached views and on the margins and rule read
     * here. These values come straight from the inflated XML, before setFan has changed anything,
     * so they act as the defaults that setFan puts back.
     */
    private void init() {
        mApp = (TellaTo) getContext().getApplicationContext();
        LayoutInflater.from(getContext()).inflate(R.layout.fan_collection_header_view, this, true);
        mProfileImageView = (RoundedCornerImageView) findViewById(R.id.fan_header_image);
        mHeaderImageView = (TiledCachedImageView) findViewById(R.id.fan_header_banner);
        mDetailsContainerView = findViewById(R.id.fan_header_details_container);
        mNameView = (TextView) findViewById(R.id.fan_header_name);
        mLocationView = (TextView) findViewById(R.id.fan_header_location);
        mFavGenreView = (TextView) findViewById(R.id.fan_header_fav_genre);
        mItemsInCommonView = (TextView) findViewById(R.id.fan_header_items_in_common);
        mFollowButton = (FollowButton) findViewById(R.id.fan_header_follow_button);
        mFollowButtonSmall = (FollowButton) findViewById(R.id.fan_header_follow_button_small);
        mBioView = (TextView) findViewById(R.id.fan_header_bio);
        mWebsiteView = (TextView) findViewById(R.id.fan_header_website);
        mHorizontalRule = findViewById(R.id.fan_header_hr);
        // setFan may set these margins to 0, so the XML values are kept here to restore them when
        // the view is bound to another fan.
        mBioTopMargin = ((MarginLayoutParams) mBioView.getLayoutParams()).topMargin;
        mWebsiteTopMargin = ((MarginLayoutParams) mWebsiteView.getLayoutParams()).topMargin;
        // getRules() indexed by BELOW gives the anchor view id set in XML, or 0 if there is none.
        // The website branch of setFan reapplies this id, because the no-website branch moves the
        // rule onto the bio or the follow button.
        mHorizontalRuleBelowId = ((RelativeLayout.LayoutParams) mHorizontalRule.getLayoutParams()).getRules()[RelativeLayout.BELOW];

        mFollowButton.setTrackingUrls("fan_collection_follow", "fan_collection_unfollow");

        mProfileImageView.setOnClickListener(profileClicked);
        mHeaderImageView.setImageCache("bcweekly_art");

        setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Each tap builds a new translucent, title-less dialog with the fan's full-size photo. It
     * reads mFan.getImageID(), so it relies on setFan having bound a fan that has an image ID.
     * setFan hides the image when there is none, and a GONE view gets no clicks.
     */
    private OnClickListener profileClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.bio_image_dialog);
            CachedImageView bioImage = (CachedImageView) dialog.findViewById(R.id.full_size_bio_image);
            bioImage.setImageCache("fan_fullsize_photos");
            bioImage.setImageId(mFan.getImageID().numericId);
            // Kept in a field so monkeyToggleBioClick can close the dialog by clicking this
            // container.
            mLargeBioImageContainer = dialog.findViewById(R.id.full_size_container);
            mLargeBioImageContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Cleared so the next monkeyToggleBioClick opens a new dialog instead of
                    // clicking the dismissed one.
                    mLargeBioImageContainer = null;
                }
            });
            dialog.show();
        }
    };

    private FanBio mFan;
    private RoundedCornerImageView mProfileImageView;
    private TiledCachedImageView mHeaderImageView;
    private TextView mNameView;
    private TextView mLocationView;
    private TextView mFavGenreView;
    private TextView mItemsInCommonView;
    private FollowButton mFollowButton;
    private FollowButton mFollowButtonSmall;
    private TextView mBioView;
    private TextView mWebsiteView;
    private View mDetailsContainerView;
    private View mHorizontalRule;
    private int mBioTopMargin;
    private int mWebsiteTopMargin;
    private int mHorizontalRuleBelowId;

    /**
     * Set when the photo dialog opens and set back to null when its container is tapped.
     */
    public View mLargeBioImageContainer;

    private TellaTo mApp;

    /**
     * May be called again to rebind. Each branch sets visibility, margins and rules both ways, so
     * a reused header does not keep the previous fan's layout.
     */
    public void setFan(final FanBio fan) {
        mFan = fan;

        if (fan.getImageID() != null) {
            Image.loadFanImageInto(mProfileImageView, fan.getImageID().numericId);
            mProfileImageView.setVisibility(View.VISIBLE);
        } else {
            mProfileImageView.setVisibility(View.GONE);
        }

        if (fan.getHeaderImageID() != null) {
            mHeaderImageView.setVisibility(View.VISIBLE);
            mHeaderImageView.setImageId(fan.getHeaderImageID().numericId);

            // With a banner, a value of 0 removes CENTER_VERTICAL, and 33dp of top padding pushes
            // the details down instead of centring them.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mDetailsContainerView.getLayoutParams();
            rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            mDetailsContainerView.setLayoutParams(rlp);

            int movedown = (int) Controllers.getViewUtils().dpToPx(33);
            mDetailsContainerView.setPadding(0, movedown, 0, 0);
        } else {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mDetailsContainerView.getLayoutParams();
            // Without a banner, any non-zero value turns the CENTER_VERTICAL rule back on, and the
            // padding is reset to 0.
            rlp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            mDetailsContainerView.setLayoutParams(rlp);

            mDetailsContainerView.setPadding(0, 0, 0, 0);
        }

        mNameView.setText(fan.getName());

        if (fan.getLocation() != null) {
            mLocationView.setText(fan.getLocation());
            mLocationView.setVisibility(View.VISIBLE);
        } else {
            mLocationView.setVisibility(View.GONE);
        }

        if (fan.getFavGenreName() != null) {
            mFavGenreView.setText(fan.getFavGenreName().toLowerCase());
            mFavGenreView.setVisibility(View.VISIBLE);
        } else {
            mFavGenreView.setVisibility(View.GONE);
        }

        // Shown only when the fan's ID differs from the bio controller's ID and at least one item
        // is shared. The count picks the plural form and also fills the format, so 1 gives the
        // singular string.
        if (fan.getItemsInCommon() > 0 && fan.getID() != Controllers.getBioController().getId()) {
            mItemsInCommonView.setText(getResources().getQuantityString(R.plurals.items_in_common, fan.getItemsInCommon(), fan.getItemsInCommon()));
            mItemsInCommonView.setVisibility(View.VISIBLE);
        } else {
            mItemsInCommonView.setVisibility(View.GONE);
        }
        
        // Becomes true when the large follow button is hidden. That happens either because the
        // fan's ID equals the bio controller's ID (both buttons hidden) or because the fan is
        // already followed (only the small button shows).
        boolean followHidden = false;
        if (fan.getID() == Controllers.getBioController().getId()) {
            mFollowButton.setVisibility(View.GONE);
            mFollowButtonSmall.setVisibility(View.GONE);
            followHidden = true;
        } else {
            mFollowButton.setFollowable(fan);
            mFollowButtonSmall.setFollowable(fan);
            
            if (fan.isFollowing()) {
                mFollowButton.setVisibility(View.GONE);
                followHidden = true;
                mFollowButtonSmall.setVisibility(View.VISIBLE);
            } else {
                mFollowButton.setVisibility(View.VISIBLE);
                mFollowButtonSmall.setVisibility(View.GONE);
            }
        }

        // The small button's top margin follows the banner: 10dp without a header image and 43dp
        // with one. The 33dp difference matches the details padding added above.
        if (followHidden) {
            ViewGroup.MarginLayoutParams rlp = (MarginLayoutParams) mFollowButtonSmall.getLayoutParams();
            if (fan.getHeaderImageID() == null) {
                rlp.topMargin = (int) Controllers.getViewUtils().dpToPx(10);
            } else {
                rlp.topMargin = (int) Controllers.getViewUtils().dpToPx(43);
            }
            mFollowButtonSmall.setLayoutParams(rlp);
        }

        // Passed on to the website margin choice below.
        boolean bioHidden = false;
        if (fan.getBio() != null) {
            // The bio is trimmed before both the linkify call and the link check. A movement
            // method is set only when a link is found, because links need it to respond to taps.
            mBioView.setText(FeedUtils.linkifyText(fan.getBio().trim(), false));
            if (FeedUtils.whyContainsLink(fan.getBio().trim())) {
                mBioView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            mBioView.setVisibility(View.VISIBLE);

            // If the large follow button is hidden, the bio's top margin drops to 0 so no gap is
            // left where the button was. Otherwise the XML margin recorded in init comes back.
            if (followHidden) {
                ViewGroup.MarginLayoutParams rlp = (MarginLayoutParams) mBioView.getLayoutParams();
                rlp.topMargin = 0;
                mBioView.setLayoutParams(rlp);
            } else {
                ViewGroup.MarginLayoutParams rlp = (MarginLayoutParams) mBioView.getLayoutParams();
                rlp.topMargin = mBioTopMargin;
                mBioView.setLayoutParams(rlp);
            }
        } else {
            mBioView.setVisibility(View.GONE);
            bioHidden = true;
        }

        if (fan.getWebsiteUrl() != null && !fan.getWebsiteUrl().isEmpty()) {
            mWebsiteView.setText(fan.getWebsiteUrl().replace("http://", ""));
            mWebsiteView.setVisibility(View.VISIBLE);
            // The listener captures this call's final fan parameter. Each setFan with a website
            // replaces it, so a tap always opens the URL of the fan bound last.
            mWebsiteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Controllers.getViewUtils().openUrl(getContext(), fan.getWebsiteUrl());
                }
            });

            // The margin is 0 only when both the large follow button and the bio are hidden, so
            // the website sits right under the details.
            if (followHidden && bioHidden) {
                ViewGroup.MarginLayoutParams rlp = (MarginLayoutParams) mWebsiteView.getLayoutParams();
                rlp.topMargin = 0;
                mWebsiteView.setLayoutParams(rlp);
            } else {
                ViewGroup.MarginLayoutParams rlp = (MarginLayoutParams) mWebsiteView.getLayoutParams();
                rlp.topMargin = mWebsiteTopMargin;
                mWebsiteView.setLayoutParams(rlp);
            }
            // With a website present, the rule goes back to the anchor recorded from the XML in
            // init.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHorizontalRule.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, mHorizontalRuleBelowId);
            mHorizontalRule.setLayoutParams(params);
        } else {
            mWebsiteView.setVisibility(View.GONE);
            // addRule replaces the earlier BELOW value, so repeated calls do not pile up anchors.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHorizontalRule.getLayoutParams();
            // This reads the visibility set earlier in this same call, so the bio must be handled
            // before this step.
            if (mBioView.getVisibility() == View.VISIBLE) {
                params.addRule(RelativeLayout.BELOW, R.id.fan_header_bio);
            } else {
                params.addRule(RelativeLayout.BELOW, R.id.fan_header_follow_button);
            }
            mHorizontalRule.setLayoutParams(params);
        }
    }

    public FanBio getFan() {
        return mFan;
    }

    /**
     * Meaningful only after layout; before the first layout pass getBottom() returns 0.
     */
    public int getImageBottom() {
        return mProfileImageView.getBottom();
    }

    public int getFollowButtonBottom() {
        return mFollowButton.getBottom();
    }

    /**
     * Calls take turns. If the dialog's container is held, clicking it closes the dialog.
     * Otherwise a visible profile image is clicked to open it. When neither holds, nothing
     * happens.
     */
    public void monkeyToggleBioClick() {
        if (mLargeBioImageContainer != null) {
            mLargeBioImageContainer.performClick();
        } else if (mProfileImageView.getVisibility() == View.VISIBLE) {
            mProfileImageView.performClick();
        }
    }
}
