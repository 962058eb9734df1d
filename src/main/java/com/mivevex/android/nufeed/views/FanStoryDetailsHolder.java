/*
 * Binds the detail block of a fan-centred feed story. It shows the fan's picture, name and
 * optional location, favourite genre and items-in-common count, plus a follow button. Purchase
 * stories also get a linkified reason line and a featured track title. Each bind first hides every
 * optional row and then shows only those whose data is present, so a reused holder never keeps
 * rows from an earlier story. Taps on the picture or the details area open the fan page, and the
 * follow button hands its own model and story to the feed service.
 */
package com.mivevex.android.nufeed.views;

import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedFan;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.NewFollowerFeedStory;
import com.mivevex.android.model.feed.NonFolloweePurchaseFeedStory;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.feed.FollowButton;

public class FanStoryDetailsHolder extends ViewHolder {

    public static final int LAYOUT = R.layout.feed_fan_story_details;
    public static final int TYPE = AdapterViewTypes.FAN_STORY_DETAILS;

    private final TextView mWhy, mFavoriteTrack, mName, mLocation, mFavGenre, mItemsInCommon;
    private final CachedImageView mBioImage;
    private final FollowButton mFollowButton;
    private final View mDetailsContainer;

    public FanStoryDetailsHolder(View rootView, FeedStory story) {
        super(rootView, story);

        mWhy = (TextView) rootView.findViewById(R.id.why);
        mFavoriteTrack = (TextView) rootView.findViewById(R.id.favorite_track);
        mBioImage = (CachedImageView) rootView.findViewById(R.id.bio_image);
        mName = (TextView) rootView.findViewById(R.id.name);
        mLocation = (TextView) rootView.findViewById(R.id.location);
        mFavGenre = (TextView) rootView.findViewById(R.id.fav_genre);
        mItemsInCommon = (TextView) rootView.findViewById(R.id.items_in_common);
        mFollowButton = (FollowButton) rootView.findViewById(R.id.follow_button);
        mDetailsContainer = rootView.findViewById(R.id.details_container);

        mBioImage.setImageCache("fan_photos");
        // Thumbnail size comes from the inflated layout width, so the image view needs layout
        // params when the holder is built.
        mBioImage.setThumbSize(mBioImage.getLayoutParams().width);
    }

    @Override
    protected void updateView(FeedStory story) {
        mWhy.setVisibility(View.GONE);
        mFavoriteTrack.setVisibility(View.GONE);
        mLocation.setVisibility(View.GONE);
        mFavGenre.setVisibility(View.GONE);
        mItemsInCommon.setVisibility(View.GONE);

        Resources r = mWhy.getContext().getResources();

        final FeedFan fan = story.fan;

        View.OnClickListener viewFanListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerApplication app = (PlayerApplication) v.getContext().getApplicationContext();
                app.views().showFan(v.getContext(), fan.fanId);
            }
        };

        mBioImage.setImageId(fan.imageId);
        mBioImage.setOnClickListener(viewFanListener);
        mDetailsContainer.setOnClickListener(viewFanListener);

        mName.setText(fan.name);

        if (fan.location != null && ! fan.location.isEmpty()) {
            mLocation.setVisibility(View.VISIBLE);
            mLocation.setText(fan.location);
        }

        // Besides null, the literal text "null" is also treated as no genre.
        if (fan.favGenreName != null && !fan.favGenreName.equals("null")) {
            mFavGenre.setVisibility(View.VISIBLE);
            // The {{title}} placeholder in the localized string is replaced with the genre name.
            mFavGenre.setText(r.getString(
                    R.string.favorite_genre_title).replace("{{title}}", fan.favGenreName));
        }

        if (fan.numItemsInCommon > 0) {
            mItemsInCommon.setVisibility(View.VISIBLE);
            // getQuantityString picks the plural form for the count and formats the same count
            // into it. The row stays hidden when the count is zero or below.
            mItemsInCommon.setText(
                    r.getQuantityString(R.plurals.items_in_common,
                                        fan.numItemsInCommon,
                                        fan.numItemsInCommon));
        }

        mFollowButton.setStory(story);
        // The listener reads the model and story back from the button at click time instead of
        // capturing this bind's story, so it acts on whatever setStory last gave the button.
        mFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowButton button = (FollowButton) v;
                FeedFan model = button.getModel();
                FeedStory story = button.getStory();
                PlayerApplication app = (PlayerApplication) v.getContext().getApplicationContext();
                app.feed().followUnfollowFan(model, story);
            }
        });

        // A story that is also a NewFollowerFeedStory is excluded, so it gets neither the reason
        // row nor the featured track row.
        if (!(story instanceof NewFollowerFeedStory) && story instanceof NonFolloweePurchaseFeedStory) {
            NonFolloweePurchaseFeedStory nfpfs = (NonFolloweePurchaseFeedStory) story;

            if (nfpfs.why != null && ! nfpfs.why.isEmpty()) {
                mWhy.setVisibility(View.VISIBLE);
                mWhy.setText(FeedUtils.linkifyText(nfpfs.why));
                if (FeedUtils.whyContainsLink(nfpfs.why)) {
                    // the why contains a link; make it clickable in this textview
                    mWhy.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // Cleared explicitly because the holder is reused; a movement method left from
                    // an earlier linked reason would otherwise stay on this view.
                    mWhy.setMovementMethod(null);
                }
            }

            // The featured track row appears only for a custom track. It shows the localized
            // favourite-track label, a colon and the track title.
            if (nfpfs.featuredTrackIsCustom) {
                mFavoriteTrack.setVisibility(View.VISIBLE);
                mFavoriteTrack.setText(r.getString(R.string.favorite_track_title)
                                       + ": " + nfpfs.featuredTrackTitle);
            }
        }
    }


}
