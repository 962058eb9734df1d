/*
 * Binds the top area of a feed story: a picture chosen by story kind, the story title and relative
 * date, a type icon, a share icon shown per story type, and a root-view click that leads to the
 * band, the fan, the item screen or a discover view. setStory(story, isForSoloView) stores the
 * solo-view flag and then defers to the base class. updateView fills the views and calls three
 * setup helpers that choose behaviour from the story's type string. Every bind resets the image
 * cache and visibility, because the branches may have changed them for an earlier story.
 */
package com.mivevex.android.nufeed.views;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.Constants;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.model.feed.DiscoverFollowFeedStory;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.ICommentWorthyFeedStory;
import com.mivevex.android.model.feed.IFanStory;
import com.mivevex.android.model.feed.NewReleaseFeedStory;
import com.mivevex.android.model.feed.SubscriptionMessageFeedStory;
import com.mivevex.android.model.feed.TalreviaFeedStory;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Utils;
import com.mivevex.android.widget.CachedImageView;

import java.util.HashMap;

/**
 * For the top-area of feed items.
 * <p>
 * setStory(story, isForSoloView) additionally records whether the header is shown in the
 * single item view.
 */
public class HeaderViewHolder extends ViewHolder {

    public static final int LAYOUT = R.layout.feed_story_header_view;
    public static final int VIEW_TYPE = AdapterViewTypes.HEADER_VIEW;

    private static final boolean SHOW_DEBUG_HEADER = false;

    /**
     * Read only when the header is clicked, so the value from the latest setStory(story,
     * isForSoloView) call decides whether the band listener opens the item screen.
     */
    private boolean mIsForSoloView;

    /**
     * Static and shared by all holders. It is filled once in the static block and only read
     * afterwards. Only "nr", "fp" and "df" map to VISIBLE.
     */
    private static final HashMap<String, Integer> sShareImageVisibility = new HashMap<>();
    static {
        sShareImageVisibility.put("nr", View.VISIBLE);
        sShareImageVisibility.put("nf", View.GONE);
        sShareImageVisibility.put("fp", View.VISIBLE);
        sShareImageVisibility.put("np", View.GONE);
        sShareImageVisibility.put("sm", View.GONE);
        sShareImageVisibility.put("sf", View.GONE);
        sShareImageVisibility.put("fs", View.GONE);
        sShareImageVisibility.put("df", View.VISIBLE);
    }

    private final CachedImageView mBioImage;
    private final View mTitleContainer;
    private final TextView mTitle;
    private final ImageView mTypeIcon;
    private final TextView mStoryDate;
    private final View mShareIcon;
    private final TextView mDebugType;

    public HeaderViewHolder(View rootView, FeedStory story) {
        super(rootView, story);

        mBioImage = (CachedImageView) rootView.findViewById(R.id.bio_image);
        mTitleContainer = rootView.findViewById(R.id.title_container);
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mTypeIcon = (ImageView) rootView.findViewById(R.id.type_icon);
        mStoryDate = (TextView) rootView.findViewById(R.id.story_date);
        mShareIcon = rootView.findViewById(R.id.share);
        mDebugType = (TextView) rootView.findViewById(R.id.debug_story_type);

    }

    /**
     * Set story with additional flag; isForSoloView prevents navigation to the item viewer
     * when it is already shown.
     */
    public ViewHolder setStory(FeedStory story, boolean isForSoloView) {
        // Stored before super.setStory, so the flag already matches the new story when that call
        // runs.
        mIsForSoloView = isForSoloView;
        super.setStory(story);
        return this;
    }

    @Override
    protected void updateView(final FeedStory story) {

        // visible by default; hidden only for discover stories without band art.
        mBioImage.setImageCache("fan_photos");
        // Width comes from the inflated layout params. The cache is reset here on every bind
        // because the album-art fallback below switches it to ephemeral_art.
        mBioImage.setThumbSize(mBioImage.getLayoutParams().width);
        // Zero means no image, which setImageId shows as blank art. Story kinds not listed below
        // leave it at zero.
        long imageId = 0;
        mBioImage.setVisibility(View.VISIBLE);
        if (story instanceof IFanStory) {
            imageId = ((IFanStory) story).getFan().imageId;
        } else if (story instanceof NewReleaseFeedStory ||
                   story instanceof SubscriptionMessageFeedStory ||
                   story instanceof DiscoverFollowFeedStory) {
            imageId = story.band.imageId;
            // fallback to latest album art, if band art absent
            if (imageId <= 0 && !(story instanceof DiscoverFollowFeedStory)) {
                // This applies to a NewReleaseFeedStory or SubscriptionMessageFeedStory whose band
                // imageId is 0 or below. The picture then comes from the band's latest art in the
                // ephemeral_art cache, and the next bind sets the cache back to fan_photos.
                mBioImage.setImageCache("ephemeral_art");
                imageId = story.band.latestArtId;
            } else if (imageId <= 0 && story instanceof DiscoverFollowFeedStory) {
                // A DiscoverFollowFeedStory without band art hides the picture instead. setImageId
                // is still called below with that non-positive id.
                mBioImage.setVisibility(View.GONE);
            }
        }
        mBioImage.setImageId(imageId);

        mTitle.setText(FeedUtils.buildStoryTitle(story));

        // fall back to the story date when newDate isn't set
        mStoryDate.setText(Utils.relativeTime((story.newDate > 0) ? story.newDate : story.storyDate));

        if (Constants.DEVELOPMENT) {
        }

        setupTitleClickListeners(story);
        setupShareIcon(story);
        setupTypeIcon(story);
    }

    private void setupTypeIcon(FeedStory story) {
        Resources r = mTypeIcon.getContext().getResources();

        // "fp" and "np" get the purchase icon, "nf" the follower icon, and "sm" and "nr" the
        // release icon. Any other type leaves the drawable the view already held.
        if (story.getType().equals("fp") || story.getType().equals("np")) {
            mTypeIcon.setImageDrawable(r.getDrawable(R.drawable.feed_icon_purchase));
        } else if (story.getType().equals("nf")) {
            mTypeIcon.setImageDrawable(r.getDrawable(R.drawable.feed_icon_follower));
        } else if (story.getType().equals("sm") || story.getType().equals("nr")) {
            mTypeIcon.setImageDrawable(r.getDrawable(R.drawable.feed_icon_release));
        }
    }

    private void setupShareIcon(final FeedStory story) {
        mShareIcon.setVisibility(sShareImageVisibility.get(story.getType()) == View.VISIBLE ?
                                         View.VISIBLE :
                                         View.GONE);

        // The listener is set even when the icon is hidden. Only a TalreviaFeedStory opens the
        // share dialog; taps for other stories do nothing.
        mShareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerApplication app = (PlayerApplication) v.getContext().getApplicationContext();
                if (story instanceof TalreviaFeedStory) {
                    TalreviaFeedStory tfs = (TalreviaFeedStory) story;
                    app.views().showShareDialog(
                            v.getContext(), tfs.itemURL, tfs.itemTitle, "feed_share_talrevia");
                }
            }
        });
    }

    private void setupTitleClickListeners(final FeedStory story){
        // All click wiring is skipped when the base class has no root view. Otherwise the chosen
        // listener is set on the root view, so a tap anywhere on the header triggers it.
        if(getRootView() != null) {
            final PlayerApplication app =
                    (PlayerApplication) getRootView().getContext().getApplicationContext();

            View.OnClickListener bandListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The null story id check keeps the item screen from opening without an id;
                    // the band page opens instead.
                    if (!(story instanceof ICommentWorthyFeedStory) || mIsForSoloView
                        || story.getStoryId() == null) {
                        // for stories that don't have comments, or if we're already showing the item
                        // (and it's the header we're clicking on) just go to the band like normal
                        getRootView().getContext()
                                .startActivity(app.views().getBandIntent(story.band.bandId));
                        return;
                    }

                    ICommentWorthyFeedStory icwfs = (ICommentWorthyFeedStory) story;

                    // subscription messages open the artist message, others the new release
                    if ("sm".equals(icwfs.getStoryType())) {
                        app.views().showArtistMessage(
                                getRootView().getContext(), icwfs.getStoryId());
                    } else {
                        app.views().showNewRelease(
                                getRootView().getContext(), icwfs.getStoryId());
                    }
                }
            };

            View.OnClickListener fanListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads story.fan, so every story type routed to this listener must carry a
                    // fan.
                    app.views().showFan(getRootView().getContext(), story.fan.fanId);
                }
            };

            // Attached only for type "df". It casts the story to DiscoverFollowFeedStory when
            // clicked, so a "df" story of another class would throw ClassCastException at that
            // point.
            View.OnClickListener discoverListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerApplication app =
                            (PlayerApplication) v.getContext().getApplicationContext();

                    // prefer the followable spec, fall back to the story's own spec
                    DiscoverSpec spec =
                            app.discover().getFollowableSpec(
                                    ((DiscoverFollowFeedStory) story).getSpec());
                    app.discover().openWithSpec(
                            v.getContext(),
                            spec == null ? ((DiscoverFollowFeedStory) story).getSpec() : spec);
                }
            };

            // Types "nr" and "sm" get bandListener, "np", "fp", "sf", "nf" and "fs" get
            // fanListener, and "df" gets discoverListener. Any other type sets no listener, so a
            // reused root view keeps the listener from its previous story.
            if (story.getType().equals("nr") || story.getType().equals("sm")) {
                getRootView().setOnClickListener(bandListener);
            } else if (story.getType().equals("np") ||
                       story.getType().equals("fp") ||
                       story.getType().equals("sf") ||
                       story.getType().equals("nf") ||
                       story.getType().equals("fs")) {
                getRootView().setOnClickListener(fanListener);
            } else if (story.getType().equals("df")) {
                getRootView().setOnClickListener(discoverListener);
            }


        }
    }

}
