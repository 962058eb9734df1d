/*
 * Fills the header row of a fan, band or discover story with an optional image, a styled title, a
 * relative date, a type icon and a click action. bind chooses the image by story class, builds the
 * title with buildTitle, and passes the story to bindClickHandler, which attaches one of three
 * listener classes based on its type code. On a click, each listener checks the story's class
 * again and then opens a band page, a fan page or a discover screen. onEvent turns a playback
 * event into a click on the whole row.
 */
package com.mivevex.android.home.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.discover.data.DiscoverArgs;
import com.mivevex.tellato.discover.data.DiscoverSpec;
import com.mivevex.tellato.discover.data.GenreColors;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.data.story.BandStory;
import com.mivevex.tellato.home.data.story.DiscoverFollowStory;
import com.mivevex.tellato.home.data.story.FanStory;
import com.mivevex.tellato.home.data.story.FolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.FolloweeSubscriptionStory;
import com.mivevex.tellato.home.data.story.NewFollowerStory;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.NewReleaseStory;
import com.mivevex.tellato.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.Story;

import resourceutil.ResourceFormatter;
import storyutil.PurchaseInfo2;
import textutil.TextFormatter;
import storybinding.PlaybackEvent;
import storybinding.StoryBindable;
import services.AppServices;

/** Header item for fan, band and discover stories. */
public class HeaderViewHolder extends StoryViewHolder implements StoryBindable {

    /**
     * Last story passed to bind, which getStory returns; it is null before the first bind.
     */
    private Story story;

    @BindView(R.id.bio_image) ImageView mBioImage;
    @BindView(R.id.title) TextView mTitle;
    @BindView(R.id.story_date) TextView mStoryDate;
    @BindView(R.id.type_icon) ImageView mTypeIcon;
    @BindView(R.id.debug_story_type) TextView mDebugType;

    public HeaderViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    @Override
    public void bind(int position, int type, int spanSize, Story story, boolean last, View.OnClickListener showAll) {
        Context context = view.getContext();
        this.story = story;
        // Reset on each bind; the imageId check below then decides the final visibility.
        mBioImage.setVisibility(View.VISIBLE);

        long imageId = 0;
        boolean isFanImage = false;


        // Checked before FanStory and BandStory, so these two classes never get an image whatever
        // else they extend; their imageId stays 0 and the view is hidden below.
        if (story instanceof DiscoverFollowStory || story instanceof NonFolloweePurchaseStory) {
            mBioImage.setVisibility(View.GONE);
        } else if (story instanceof FanStory) {
            FanStory fanStory = (FanStory) story;
            // Fan images load through the fan-image path, which isFanImage selects.
            imageId = fanStory.getFanInfo().getImageId();
            isFanImage = true;
        } else if (story instanceof BandStory) {
            BandStory bandStory = (BandStory) story;
            DeprecatedFeedBandInfo bandInfo = bandStory.getBandInfo();
            // A new release may show its label instead of the band: unless the follow type is
            // direct_band_follow, a non-null label info replaces the band info.
            if (bandStory instanceof NewReleaseStory) {
                // If the selling band (label) is present in the stories, use their images
                NewReleaseStory newReleaseStory = (NewReleaseStory) bandStory;
                if (!"direct_band_follow".equals(newReleaseStory.getFollowType())
                        && newReleaseStory.getLabelInfo() != null) bandInfo = newReleaseStory.getLabelInfo();
            }

            // A band's own image id is preferred and is loaded like a fan image. Only when it is
            // missing or zero does the latest art id load as artwork. Example: a null image id and
            // a latest art id of 42 lead to Artwork.loadIntoImageView with 42.
            imageId = bandInfo != null && bandInfo.getImageId() != null ? bandInfo.getImageId() : 0;
            if (imageId > 0) {
                isFanImage = true;
            } else {
                imageId = bandInfo != null && bandInfo.getLatestArtId() != null ? bandInfo.getLatestArtId() : 0;
            }
        }
        // Zero means no image was found, which includes a null bandInfo, so the image view is
        // hidden.
        if (imageId > 0) {
            mBioImage.setVisibility(View.VISIBLE);
            if (isFanImage) {
                Image.loadFanImageInto(mBioImage, imageId);
            } else {
                Artwork.loadIntoImageView(mBioImage, imageId);
            }
        } else {
            mBioImage.setVisibility(View.GONE);
        }
        mTitle.setText(buildTitle(context, story));
        // Story time is in milliseconds; dividing by 1000 passes seconds, so 90,000 becomes 90.
        mStoryDate.setText(TextFormatter.formatRelativeDate(context.getResources(), story.getStoryDateMillis() / 1000));
        bindClickHandler(story);
        mTypeIcon.setImageDrawable(PurchaseInfo2.storyTypeIcon(context, story ));
    }

    /**
     * Story type codes pick the click target. Other codes clear any listener the view already had.
     */
    private void bindClickHandler(Story story) {
        if (view == null) return;

        // Fan codes open a fan page, release codes open a band page and the discover code opens a
        // discover screen. Each listener checks the story's class again, so a code on a class it
        // does not expect gives a click that does nothing.
        switch (story.getStoryType()) {
            case "nf":
            case "fs":
            case "np":
            case "fp":
                this.view.setOnClickListener(new FanClickListener(story));
                break;
            case "sm":
            case "nr":
                this.view.setOnClickListener(new ReleaseClickListener(story));
                break;
            case "df":
                this.view.setOnClickListener(new DiscoverClickListener(story));
                break;
            default:
                this.view.setOnClickListener(null);
                break;
        }
    }

    // Handles the event as a click on the header
    @Override
    public void onEvent(PlaybackEvent __) {
        // Runs whatever listener bindClickHandler set, or nothing when it cleared the listener.
        view.performClick();
    }

    @Override
    public Story getStory() {
        return story;
    }

    /**
     * Returns a title for each handled story class and an empty string for any other class.
     * Discover titles are built from colored spans; the other classes fill string resources with
     * names and parse the HTML through TextFormatter or ResourceFormatter.
     */
    private static CharSequence buildTitle(Context context, Story story) {
        if (story instanceof DiscoverFollowStory) {
            DiscoverSpec spec = ((DiscoverFollowStory) story).getDiscoverSpec();

            // A part counts as specified only if it is non-null, non-empty and not the default. A
            // tag equal to the genre name is dropped so the genre is not shown twice.
            boolean hasSpecifiedGenre = spec.getGenreNormName() != null && !spec.getGenreNormName().equals(DiscoverArgs.DEFAULT_GENRE);
            boolean hasSpecifiedTag = spec.getTagName() != null && !spec.getTagName().isEmpty() && !spec.getTagName().equals(spec.getGenreNormName());
            boolean hasSpecifiedLocation = spec.getGeonameName() != null
                    && !spec.getGeonameName().isEmpty() && !spec.getGeonameName().equals(DiscoverArgs.DEFAULT_LOCATION);
            boolean hasSpecifiedFormat = spec.getFormat() != null && !spec.getFormat().isEmpty() && !spec.getFormat().equals(DiscoverArgs.DEFAULT_FORMAT);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannedString slash = new SpannedString("/");
            SpannableString spannable;
            // One color, looked up from the genre name even when that name is the default, is used
            // for every highlighted part.
            int color = GenreColors.lookup(spec.getGenreNormName());
            // Without a genre, "best selling" leads only when exactly one of location and format
            // is set and there is no tag. With a tag and no genre, the title starts directly with
            // the tag.
            if (hasSpecifiedGenre) {
                String genreString = spec.getGenreNormName();
                spannable = new SpannableString(("" + genreString).toLowerCase());
                spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD),0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spannable);
            } else if ((hasSpecifiedLocation && !hasSpecifiedTag && !hasSpecifiedFormat) || (hasSpecifiedFormat && !hasSpecifiedTag && !hasSpecifiedLocation)) {
                // default genre case
                spannable = new SpannableString("best selling");
                spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spannable);
            }
            // Each later part is preceded by a plain slash only when the builder already holds
            // text, so the title never starts with one. Example: genre "rock", tag "indie", no
            // location or format gives "Suggested in rock/indie".
            if (hasSpecifiedTag) {
                if (builder.length() > 0) builder.append(slash);
                String tagString = spec.getTagName();
                spannable = new SpannableString(("" + tagString).toLowerCase());
                spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spannable);
            }
            if (hasSpecifiedLocation) {
                if (builder.length() > 0) builder.append(slash);
                String locationString = spec.getGeonameName();
                spannable = new SpannableString(("" + locationString).toLowerCase());
                spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spannable);
            }
            if (hasSpecifiedFormat) {
                if (builder.length() > 0) builder.append(slash);
                String formatString = spec.getFormat();
                spannable = new SpannableString(("" + formatString).toLowerCase());
                spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spannable);
            }
            // The prefix goes in last at index 0 without spans, which shifts the styled parts
            // right. With nothing specified, the title is just the prefix.
            String stringPrefix = "Suggested in ";
            builder.insert(0, stringPrefix);
            return builder;
        } else if (story instanceof FolloweePurchaseStory) {
            FolloweePurchaseStory follweePurchaseStory = (FolloweePurchaseStory) story;
            String followeeName = follweePurchaseStory.getFanInfo().getDisplayName();
            int stringId;
            // Type "a" selects an album template and any other type selects a track template, each
            // with a preorder variant.
            if (follweePurchaseStory.getTalreviaType().equals("a")) {
                if (follweePurchaseStory.isPreorder()) {
                    stringId = R.string.home_story_followee_purchase_title_preorder_album;
                } else {
                    stringId = R.string.home_story_followee_purchase_title_album;
                }
            } else {
                if (follweePurchaseStory.isPreorder()) {
                    stringId = R.string.home_story_followee_purchase_title_preorder_track;
                } else {
                    stringId = R.string.home_story_followee_purchase_title_track;
                }
            }
            return TextFormatter.fromHtml(context.getString(stringId, followeeName));
        } else if (story instanceof FolloweeSubscriptionStory) {
            FolloweeSubscriptionStory followeeSubscriptionStory = (FolloweeSubscriptionStory) story;
            DeprecatedFeedFanInfo followee = followeeSubscriptionStory.getFanInfo();
            DeprecatedFeedBandInfo band = followeeSubscriptionStory.getBandInfo();
            String followeeName = followee.getDisplayName();
            String bandName = band.getName();
            int stringId;
            // The plain "subscription" service uses a template with the two names. Any other
            // service name is shown in the text, and the band name is escaped for HTML before
            // formatting.
            if (followeeSubscriptionStory.getServiceName().equals("subscription")) {
                stringId = R.string.home_story_followee_subscription_title;
                return TextFormatter.fromHtml(context.getString(stringId, followeeName, bandName));
            } else {
                stringId = R.string.home_story_followee_subscription_title_service_name;
                return TextFormatter.fromHtml(context.getString(stringId, followeeName, TextFormatter.escapeHtml(bandName), followeeSubscriptionStory.getServiceName()));
            }
        } else if (story instanceof NewFollowerStory) {
            NewFollowerStory newFollowerStory = (NewFollowerStory) story;
            DeprecatedFeedFanInfo follower = newFollowerStory.getFanInfo();
            String followerName = follower.getDisplayName();
            int stringId = R.string.home_story_new_follower_title;
            return TextFormatter.fromHtml(context.getString(stringId, followerName));
        } else if (story instanceof NewNotableStory) {
            NewNotableStory newNotableStory = (NewNotableStory) story;
            return newNotableStory.getTitle();
        } else if (story instanceof NewReleaseStory) {
            NewReleaseStory newReleaseStory = (NewReleaseStory) story;
            DeprecatedFeedBandInfo band = newReleaseStory.getBandInfo();
            // Same label rule as for the image in bind: unless the follow type is
            // direct_band_follow, a non-null label replaces the band.
            if (!"direct_band_follow".equals(newReleaseStory.getFollowType())) {
                DeprecatedFeedBandInfo label = newReleaseStory.getLabelInfo();
                if (label != null) band = label;
            }
            String bandName = band.getName();
            if ("various artists".equalsIgnoreCase(bandName)) bandName = newReleaseStory.getBandName(); // "various artists" -> artist_name
            // Subscription state is tested before preorder, so a subscription item never gets the
            // preorder title; both subscription-only templates take only the band name.
            if (newReleaseStory.isSubscriptionItem()) {
                int stringId;
                if (newReleaseStory.isSubscriptionOnly()) {
                    if ("subscription".equals(newReleaseStory.getServiceName())) {
                        stringId = R.string.home_story_new_release_title_subscription;
                        return TextFormatter.fromHtml(context.getString(stringId, bandName));
                    } else {
                        stringId = R.string.home_story_new_release_title_subscription_custom_name;
                        return TextFormatter.fromHtml(context.getString(stringId, bandName));
                    }
                } else {
                    stringId = R.string.home_story_new_release_title_subscription_nonexclusive;
                    return TextFormatter.fromHtml(context.getString(stringId, bandName));
                }
            } else if (newReleaseStory.isPreorder()) {
                int stringId = R.string.home_story_new_release_title_preorder;
                return TextFormatter.fromHtml(context.getString(stringId, bandName));
            } else {
                int stringId = R.string.home_story_new_release_title;
                return TextFormatter.fromHtml(context.getString(stringId, bandName));
            }
        } else if (story instanceof NonFolloweePurchaseStory) {
            NonFolloweePurchaseStory nonFolloweeStory = (NonFolloweePurchaseStory) story;
            DeprecatedFeedFanInfo fan = nonFolloweeStory.getFanInfo();
            String itemName = nonFolloweeStory.getItemTitle();
            String fanName = fan.getDisplayName();
            // Preorder is checked before full discography, and the discography title names the
            // band instead of the item.
            if (nonFolloweeStory.isPreorder()) {
                return ResourceFormatter.format(context, R.string.home_story_nonfollowee_purchase_title_preorder, new Object[]{fanName, itemName});
            } else if (nonFolloweeStory.isFullDiscography()) {
                return ResourceFormatter.format(context, R.string.home_story_nonfollowee_purchase_title_discography, new Object[]{fanName, nonFolloweeStory.getBandName()});
            }
            return ResourceFormatter.format(context, R.string.home_story_nonfollowee_purchase_title, new Object[]{fanName, itemName});
        }
        return "";
    }

    /**
     * Base for the row's listeners, holding the story that was bound when the listener was
     * created; each bind sets a new listener rather than changing an old one.
     */
    private static abstract class StoryClickListener implements View.OnClickListener {
        public final Story story;

        StoryClickListener(Story story) {
            this.story = story;
        }

    }

    private static class ReleaseClickListener extends StoryClickListener {

        ReleaseClickListener(Story story) {
            super(story);
        }

        @Override
        public void onClick(View v) {
            if (story instanceof NewReleaseStory) {
                NewReleaseStory newReleaseStory = (NewReleaseStory) story;
                long bandId = newReleaseStory.getBandId();
                // For a release that is not from a direct band follow, the selling band opens,
                // falling back to the release's band when the selling band id is zero or below.
                if (!"direct_band_follow".equals(newReleaseStory.getFollowType())) {
                    bandId = newReleaseStory.getSellingBandId();
                    if (bandId <= 0) bandId = newReleaseStory.getBandId();
                }
                TellaTo.get().showBand(bandId);
            } else if (story instanceof BandStory) {
                BandStory bandStory = (BandStory) story;
                // Any other band story opens its own band.
                TellaTo.get().showBand(bandStory.getBandId());
            }
        }
    }

    private static class FanClickListener extends StoryClickListener {

        FanClickListener(Story story) {
            super(story);
        }
        @Override
        public void onClick(View v) {
            // Only fan stories open a fan page; for other classes a click does nothing.
            if (story instanceof FanStory){
                FanStory fanStory = (FanStory) story;
                TellaTo.get().showFan(fanStory.getFanId());
            }
        }
    }

    private static class DiscoverClickListener extends StoryClickListener {

        DiscoverClickListener(Story story) {
            super(story);
        }

        @Override
        public void onClick(View v) {
            if (story instanceof DiscoverFollowStory){
                DiscoverFollowStory follow = (DiscoverFollowStory) story;
                // The story's discover spec is converted to the discover model's own DiscoverSpec
                // type before the discover screen is shown.
                com.mivevex.android.discover.model.DiscoverSpec discoverSpec = AppServices.discoverSpecConverter().convert(follow.getDiscoverSpec());
                AppServices.discover().showDiscover(v.getContext(), discoverSpec);
            }
        }
    }

}
