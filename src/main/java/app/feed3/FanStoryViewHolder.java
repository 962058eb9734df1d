/*
 * Binds a fan's story card: banner, avatar, follow button, name, a one-line details text, and a
 * strip of up to four small collection arts beside one large art. The details text comes from a
 * string resource chosen by which of four facts are present: location, favourite genre, items in
 * common and follows in common. The small arts are sized from the arts container's width in a
 * runnable posted after each bind and after each layout change of that container. Tapping the bio
 * container opens the fan's profile by the bound story's fan id.
 */
package app.feed3;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.Controllers;
import app.fan2.FanFollowController;
import util.StringUtils;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.HomeGenreItem;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.Story;

public class FanStoryViewHolder extends StoryViewHolder implements View.OnLayoutChangeListener {
    // main
    public FollowButton followButton;
    public ImageView banner;
    public ImageView bioImage;
    public TextView nameView;
    public TextView descriptionView;

    // arts
    public LinearLayout artsContainer;
    public ImageView album1;
    public ImageView album2;
    public ImageView album3;
    public ImageView album4;
    public ImageView largeArt;

    // data
    public NonFolloweePurchaseStory fanStory;

    // cached dimen
    public final int artMargin;

    public FanStoryViewHolder(View itemView) {
        super(itemView);

        bindViews(itemView);
        bindClickListeners(itemView);

        // The holder itself listens for layout changes, so any change to the container's bounds
        // re-runs the small-art sizing.
        artsContainer.addOnLayoutChangeListener(this);

        // The margin is read once in pixels and reused on every sizing pass.
        artMargin = itemView.getResources().getDimensionPixelSize(R.dimen.feed_fan_details_art_margin);
    }

    private void bindClickListeners(final View itemView) {
        // Only the bio container gets this listener. It needs bind to have run, since fanStory is
        // read on click.
        View.OnClickListener openFanClickListener = v -> openFanProfile();

        itemView.findViewById(R.id.bio_container).setOnClickListener(openFanClickListener);
    }

    private void bindViews(View itemView) {
        followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
        banner = (ImageView) itemView.findViewById(R.id.banner);
        bioImage = (ImageView) itemView.findViewById(R.id.bio_image);
        nameView = (TextView) itemView.findViewById(R.id.name);
        descriptionView = (TextView) itemView.findViewById(R.id.description);

        // arts
        artsContainer = (LinearLayout) itemView.findViewById(R.id.small_arts_container);
        album1 = (ImageView) itemView.findViewById(R.id.album_1);
        album2 = (ImageView) itemView.findViewById(R.id.album_2);
        album3 = (ImageView) itemView.findViewById(R.id.album_3);
        album4 = (ImageView) itemView.findViewById(R.id.album_4);
        largeArt = (ImageView) itemView.findViewById(R.id.large_art);
    }

    @Override
    public Story getStory() {
        return this.fanStory;
    }

    @Override
    public void bind(final int section, final int position, int totalCount, Story story, boolean isInteractionEnabled, View.OnClickListener clickListener) {
        fanStory = (NonFolloweePurchaseStory) story;

        DeprecatedFeedFanInfo fanInfo = this.fanStory.getFanInfo();

        // Both null and 0 mean no banner. The grey colour replaces any image left by a previous
        // fan on a recycled holder.
        if (fanInfo.getBannerImageId() != null && fanInfo.getBannerImageId() != 0) {
            Image.loadBannerImageInto(banner, fanInfo.getBannerImageId(), false);
        } else {
            banner.setImageResource(R.color.shared_bc_grey_green);
        }

        Image.loadFanImageInto(bioImage, fanInfo.getImageId());

        // A fresh follow entry keyed by this fan's id is set on each bind, so the button never
        // keeps a previous fan's state.
        followButton.setFollowable(new FanFollowController.FanFollowEntry(fanInfo.getId()));
        followButton.setTrackingUrls("feed_np_follow", null);

        nameView.setText(fanInfo.getDisplayName());

        int totalCollectionsInCommon = fanInfo.getNumItemsInCommon();
        int fanFollowsInCommon = fanInfo.getFollowsInCommon();
        // An unknown genre id can give null, which counts as no genre below; genreName is then
        // null and no branch that reads it is taken.
        HomeGenreItem genre = Controllers.getDiscoverController().getHomeGenre(fanInfo.getFavGenreId());
        String location = fanInfo.getLocation();
        boolean noLocation = StringUtils.isEmpty(location);

        boolean hasGenreData = genre != null;
        // Counts are tested with > 0, so a zero or negative count counts as absent.
        boolean hasSharedItems = totalCollectionsInCommon > 0;
        boolean hasSharedFollows = fanFollowsInCommon > 0;

        Resources res = itemView.getResources();
        String detailsText = null;
        String genreName = hasGenreData ? genre.getDisplayName() : null;

        // Each branch matches one of the fifteen combinations where at least one of the four facts
        // is present. Where both counts are present, the suffix picks among four strings by which
        // count exceeds 1. Single-count cases use quantity strings, so the locale chooses the
        // plural form.
        if (!noLocation && hasGenreData && hasSharedItems && hasSharedFollows) { // L + G + I + F
            // s - singular
            // p - plural
            // location + genre + plural items + plural follows
            if (totalCollectionsInCommon > 1 && fanFollowsInCommon > 1) {
                detailsText = res.getString(R.string.fan_story_details_lgif_pp, location, genreName, totalCollectionsInCommon, fanFollowsInCommon);
            } else if (totalCollectionsInCommon > 1) { // plural + singular
                // Example: 3 items and 1 follow give the _sp string. The first suffix letter
                // tracks follows and the second tracks items.
                detailsText = res.getString(R.string.fan_story_details_lgif_sp, location, genreName, totalCollectionsInCommon, fanFollowsInCommon);
            } else if (fanFollowsInCommon > 1) { // singular + plural
                detailsText = res.getString(R.string.fan_story_details_lgif_ps, location, genreName, totalCollectionsInCommon, fanFollowsInCommon);
            } else { // singular + singular
                detailsText = res.getString(R.string.fan_story_details_lgif_ss, location, genreName, totalCollectionsInCommon, fanFollowsInCommon);
            }
        } else if (!noLocation && hasGenreData && hasSharedItems && !hasSharedFollows) { // L + G + I + !F
            // location + genre + plural items
            detailsText = res.getQuantityString(
                    R.plurals.fan_story_details_lgi,
                    totalCollectionsInCommon,
                    location, genreName, totalCollectionsInCommon
            );
        } else if (!noLocation && hasGenreData && !hasSharedItems && hasSharedFollows) { // L + G + !I + F
            // location + genre + plural follows
            detailsText = res.getQuantityString(
                    R.plurals.fan_story_details_lgf,
                    fanFollowsInCommon,
                    location, genreName, fanFollowsInCommon
            );
        } else if (!noLocation && !hasGenreData && hasSharedItems && hasSharedFollows) { // L + !G + I + F
            // location + plural items + plural follows
            if (totalCollectionsInCommon > 1 && fanFollowsInCommon > 1) {
                // Same four-way choice as above, without the genre argument.
                detailsText = res.getString(R.string.fan_story_details_lif_pp, location, totalCollectionsInCommon, fanFollowsInCommon);
            } else if (totalCollectionsInCommon > 1) { // plural + singular
                detailsText = res.getString(R.string.fan_story_details_lif_sp, location, totalCollectionsInCommon, fanFollowsInCommon);
            } else if (fanFollowsInCommon > 1) { // singular + plural
                detailsText = res.getString(R.string.fan_story_details_lif_ps, location, totalCollectionsInCommon, fanFollowsInCommon);
            } else { // singular + singular
                detailsText = res.getString(R.string.fan_story_details_lif_ss, location, totalCollectionsInCommon, fanFollowsInCommon);
            }
        } else if (noLocation && hasGenreData && hasSharedItems && hasSharedFollows) { // !L + G + I + F
            // genre + plural items + plural follows
            if (totalCollectionsInCommon > 1 && fanFollowsInCommon > 1) {
                // Same four-way choice, with genre but without location.
                detailsText = res.getString(R.string.fan_story_details_gif_pp, genreName, totalCollectionsInCommon, fanFollowsInCommon);
            } else if (totalCollectionsInCommon > 1) { // plural + singular
                detailsText = res.getString(R.string.fan_story_details_gif_sp, genreName, totalCollectionsInCommon, fanFollowsInCommon);
            } else if (fanFollowsInCommon > 1) { // singular + plural
                detailsText = res.getString(R.string.fan_story_details_gif_ps, genreName, totalCollectionsInCommon, fanFollowsInCommon);
            } else { // singular + singular
                detailsText = res.getString(R.string.fan_story_details_gif_ss, genreName, totalCollectionsInCommon, fanFollowsInCommon);
            }
        } else if (!noLocation && hasGenreData && !hasSharedItems && !hasSharedFollows) { // L + G + !I + !F
            // location + genre
            detailsText = res.getString(R.string.fan_story_details_lg, location, genreName);
        } else if (!noLocation && !hasGenreData && hasSharedItems && !hasSharedFollows) { // L + !G + I + !F
            // location + plural item
            detailsText = res.getQuantityString(R.plurals.fan_story_details_li, totalCollectionsInCommon, location, totalCollectionsInCommon);
        } else if (!noLocation && !hasGenreData && !hasSharedItems && hasSharedFollows) { // L + !G + !I + F
            // location + plural follows
            detailsText = res.getQuantityString(R.plurals.fan_story_details_lf, fanFollowsInCommon, location, fanFollowsInCommon);
        } else if (noLocation && hasGenreData && !hasSharedItems && hasSharedFollows) { // !L + G + !I + F
            // genre + plural follows
            detailsText = res.getQuantityString(R.plurals.fan_story_details_gf, fanFollowsInCommon, genreName, fanFollowsInCommon);
        } else if (noLocation && hasGenreData && hasSharedItems && !hasSharedFollows) { // !L + G + I + !F
            // genre + plural items
            detailsText = res.getQuantityString(R.plurals.fan_story_details_gi, totalCollectionsInCommon, genreName, totalCollectionsInCommon);
        } else if (noLocation && !hasGenreData && hasSharedItems && hasSharedFollows) { // !L + !G + I + F
            // plural items + plural follows
            if (totalCollectionsInCommon > 1 && fanFollowsInCommon > 1) {
                // Same four-way choice, with counts only.
                detailsText = res.getString(R.string.fan_story_details_if_pp, totalCollectionsInCommon, fanFollowsInCommon);
            } else if (totalCollectionsInCommon > 1) { // plural + singular
                detailsText = res.getString(R.string.fan_story_details_if_sp, totalCollectionsInCommon, fanFollowsInCommon);
            } else if (fanFollowsInCommon > 1) { // singular + plural
                detailsText = res.getString(R.string.fan_story_details_if_ps, totalCollectionsInCommon, fanFollowsInCommon);
            } else { // singular + singular
                detailsText = res.getString(R.string.fan_story_details_if_ss, totalCollectionsInCommon, fanFollowsInCommon);
            }
        } else if (!noLocation && !hasGenreData && !hasSharedItems && !hasSharedFollows) { // L + !G + !I + !F
            // Location alone uses a plain string, since it has no count.
            detailsText = res.getString(R.string.fan_story_details_l, location);
        } else if (noLocation && hasGenreData && !hasSharedItems && !hasSharedFollows) { // !L + G + !I + !F
            detailsText = res.getString(R.string.fan_story_details_g, genreName);
        } else if (noLocation && !hasGenreData && hasSharedItems && !hasSharedFollows) { // !L + !G + I + !F
            // Here and in the next branch, the count is passed twice: once to pick the plural form
            // and once as the format argument.
            detailsText = res.getQuantityString(R.plurals.fan_story_details_i, totalCollectionsInCommon, totalCollectionsInCommon);
        } else if (noLocation && !hasGenreData && !hasSharedItems && hasSharedFollows) { // !L + !G + !I + F
            detailsText = res.getQuantityString(R.plurals.fan_story_details_f, fanFollowsInCommon, fanFollowsInCommon);
        }

        // If all four facts are absent, no branch runs and detailsText stays null, which clears
        // the text.
        descriptionView.setText(detailsText);

        // resize the small arts once the container has its width
        artsContainer.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the width is read after the pending layout. Posting on each bind also
                // covers a rebind that does not change the container's bounds, where
                // onLayoutChange would not fire.
                resizeSmallArts(FanStoryViewHolder.this, artsContainer.getWidth());
            }
        });

        long itemArtId = this.fanStory.getItemArtId();
        // The collection arts are looked up by the story's item art id. null means none.
        long[] artIds = fanInfo.getCollectionData(itemArtId);

        ImageView[] smallCollectionViews = new ImageView[] {
                album1,
                album2,
                album3,
                album4,
        };

        // Only the first four ids are shown, and any extra ones are ignored. Example: two ids show
        // album1 and album2 and hide the slots of album3 and album4. With null, all four are
        // hidden.
        for (int i = 0; i < smallCollectionViews.length; ++i) {
            if (artIds != null && i < artIds.length) {
                // The image's parent is shown or hidden rather than the image, so a missing art
                // removes the whole slot. Setting VISIBLE again matters on a recycled holder.
                View viewToHideParent = (View) smallCollectionViews[i].getParent();
                viewToHideParent.setVisibility(View.VISIBLE);
                Artwork.loadIntoImageView(smallCollectionViews[i], artIds[i]);
            } else {
                View viewToHideParent = (View) smallCollectionViews[i].getParent();
                viewToHideParent.setVisibility(View.GONE);
            }
        }

        // The large art always loads the item art id, whatever the collection data holds.
        Artwork.loadIntoImageView(largeArt, itemArtId);
    }

    // click listener
    public void openFanProfile() {
        // fanStory is null until the first bind, so this needs bind to have run.
        TellaTo.getInstance().openFanProfileById(fanStory.getFanId());
    }

    public final void layoutSmallArts(int parentWidth) {
        // Five equal slots share the width after four margins. Example: width 1000 and margin 20
        // give (1000 - 80) / 5 = 184. Integer division drops any remainder.
        int imageSize = (parentWidth - artMargin * 4) / 5;

        int childCount = artsContainer.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View imageView = artsContainer.getChildAt(i);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();

            // Only the first child is pushed right, by one slot plus one margin (204 in the
            // example). It is assigned rather than added, so repeated passes give the same result.
            if (i == 0) {
                lp.leftMargin = artMargin + imageSize;
            }

            lp.width = imageSize;
            lp.height = imageSize;

            // Reapplying the params makes the changed size take effect in the next layout.
            imageView.setLayoutParams(lp);
        }
    }

    /**
     * Static entry used by the posted runnables, which pass the holder explicitly.
     */
    public static void resizeSmallArts(FanStoryViewHolder holder, int parentWidth){
        holder.layoutSmallArts(parentWidth);
    }

    // layout change listener
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Posted rather than run inside the callback, so the params change after the current
        // layout pass, using the container's width from that pass.
        artsContainer.post(new Runnable() {
            @Override
            public void run() {
                resizeSmallArts(FanStoryViewHolder.this, artsContainer.getWidth());
            }
        });
    }
}
