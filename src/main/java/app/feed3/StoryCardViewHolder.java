/*
 * Binds a generic feed card: an optional profile or artwork image, a title built for each story
 * subclass, the date, a type icon and a click target chosen by story type code. bind drives the
 * work. It picks an image id and loader, calls the static buildTitle to produce styled or
 * HTML-derived text, formats the date and then calls setClickListener. Each nested listener holds
 * the bound story and, on click, opens a band page, a fan profile or a discover view only when the
 * story is of the subclass it expects. The monkey hook simply clicks the card.
 */
package app.feed3;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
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

import api.Controllers;
import app.feed2.PurchasableStories;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.text.LocalizedStrings;

public class StoryCardViewHolder extends StoryViewHolder implements MonkeyHandler {

    public ImageView bioImage;
    public TextView titleView;
    public TextView dateView;
    public ImageView typeIcon;
    public TextView debugTypeView;

    public Story story;

    public StoryCardViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View contentView) {
        bioImage = (ImageView) contentView.findViewById(R.id.bio_image);
        titleView = (TextView) contentView.findViewById(R.id.title);
        typeIcon = (ImageView) contentView.findViewById(R.id.type_icon);
        dateView = (TextView) contentView.findViewById(R.id.story_date);
        debugTypeView = (TextView) contentView.findViewById(R.id.debug_story_type);
    }

    /**
     * Returns the card title for each story subclass it knows and an empty string for any other.
     * Discover suggestions are assembled as spans. Most other types fill a string resource with
     * names and pass it through fromHtml. NewNotableStory returns its own title, and non-followee
     * purchases use LocalizedStrings formatting.
     */
    public static CharSequence buildTitle(Context context, Story story) {
        if (story instanceof DiscoverFollowStory) {
            final String bestsellingMsg = "best selling";
            DiscoverSpec spec = ((DiscoverFollowStory) story).getDiscoverSpec();

            // Each part counts only when it is present and not the default. A tag equal to the
            // genre name is dropped so it is not shown twice; for example, genre "rock" with tag
            // "rock" yields just "rock".
            boolean hasGenre = spec.getGenreNormName() != null && !spec.getGenreNormName().equals(DiscoverArgs.DEFAULT_GENRE);
            boolean hasTag = spec.getTagName() != null && !spec.getTagName().isEmpty() && !spec.getTagName().equals(spec.getGenreNormName());
            boolean hasLocation = spec.getGeonameName() != null && !spec.getGeonameName().isEmpty() && !spec.getGeonameName().equals(DiscoverArgs.DEFAULT_LOCATION);
            boolean hasFormat = spec.getFormat() != null && !spec.getFormat().isEmpty() && !spec.getFormat().equals(DiscoverArgs.DEFAULT_FORMAT);

            SpannableStringBuilder sb = new SpannableStringBuilder();
            SpannedString slash = new SpannedString("/");

            // One colour is applied to every styled part. It is taken from the genre name even
            // when the genre itself is not shown.
            int genreColor = GenreColors.lookup(spec.getGenreNormName());

            if (hasGenre) {
                SpannableString genre = new SpannableString("" + spec.getGenreNormName());
                genre = new SpannableString(genre.toString().toLowerCase());
                genre.setSpan(new ForegroundColorSpan(genreColor), 0, genre.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                genre.setSpan(new StyleSpan(Typeface.BOLD), 0, genre.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(genre);
            } else if (hasLocation && !hasTag && !hasFormat || hasFormat && !hasTag && !hasLocation) {
                SpannableString genre = new SpannableString(bestsellingMsg);
                genre.setSpan(new ForegroundColorSpan(genreColor), 0, genre.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                genre.setSpan(new StyleSpan(Typeface.BOLD), 0, genre.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(genre);
            }


            // Parts are joined in the fixed order genre, tag, location, format, with a slash only
            // between parts; an empty builder gets no leading slash.
            if (hasTag) {
                if (sb.length() > 0) {
                    sb.append(slash);
                }
                SpannableString tag = new SpannableString("" + spec.getTagName());
                tag = new SpannableString(tag.toString().toLowerCase());
                tag.setSpan(new ForegroundColorSpan(genreColor), 0, tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tag.setSpan(new StyleSpan(Typeface.BOLD), 0, tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(tag);
            }
            if (hasLocation) {
                if (sb.length() > 0) {
                    sb.append(slash);
                }
                SpannableString geo = new SpannableString("" + spec.getGeonameName());
                geo = new SpannableString(geo.toString().toLowerCase());
                geo.setSpan(new ForegroundColorSpan(genreColor), 0, geo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                geo.setSpan(new StyleSpan(Typeface.BOLD), 0, geo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(geo);
            }
            if (hasFormat) {
                if (sb.length() > 0) {
                    sb.append(slash);
                }
                SpannableString format = new SpannableString("" + spec.getFormat());
                format = new SpannableString(format.toString().toLowerCase());
                format.setSpan(new ForegroundColorSpan(genreColor), 0, format.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                format.setSpan(new StyleSpan(Typeface.BOLD), 0, format.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(format);
            }

            // The prefix goes in last, at index 0, so it stays unstyled and the spans already set
            // move along with their text. If no part qualified, the title is just the prefix.
            sb.insert(0, "Suggested in ");

            return sb;
        } else if (story instanceof FolloweePurchaseStory) {
            FolloweePurchaseStory fpStory = (FolloweePurchaseStory) story;
            String name = fpStory.getFanInfo().getDisplayName();
            String titleStr;
            // Talrevia type "a" selects the album wording and any other value selects the track
            // wording, each with a preorder variant.
            if (fpStory.getTalreviaType().equals("a")) {
                if (fpStory.isPreorder()) {
                    titleStr = context.getString(R.string.home_story_followee_purchase_title_preorder_album, name);
                } else {
                    titleStr = context.getString(R.string.home_story_followee_purchase_title_album, name);
                }
            } else {
                if (fpStory.isPreorder()) {
                    titleStr = context.getString(R.string.home_story_followee_purchase_title_preorder_track, name);
                } else {
                    titleStr = context.getString(R.string.home_story_followee_purchase_title_track, name);
                }
            }
            return Utils.fromHtml(titleStr);
        } else if (story instanceof FolloweeSubscriptionStory) {
            FolloweeSubscriptionStory fsStory = (FolloweeSubscriptionStory) story;

            DeprecatedFeedFanInfo fanInfo = fsStory.getFanInfo();
            DeprecatedFeedBandInfo bandInfo = fsStory.getBandInfo();

            String fanName = fanInfo.getDisplayName();
            String bandName = bandInfo.getName();
            String title;
            // The plain template is used when the service name is exactly "subscription".
            // Otherwise the service name fills the third placeholder, and the band name is
            // HTML-encoded before the result goes through fromHtml.
            if (fsStory.getServiceName().equals("subscription")) {
                title = context.getString(R.string.home_story_followee_subscription_title, fanName, bandName);
            } else {
                title = context.getString(R.string.home_story_followee_subscription_title_service_name, fanName, android.text.TextUtils.htmlEncode(bandName), fsStory.getServiceName());
            }

            return Utils.fromHtml(title);
        } else if (story instanceof NewFollowerStory) {
            String fanName = ((NewFollowerStory) story).getFanInfo().getDisplayName();
            String title = context.getString(R.string.home_story_new_follower_title, fanName);
            return Utils.fromHtml(title);
        } else if (story instanceof NewNotableStory) {
            return ((NewNotableStory) story).getTitle();
        } else if (story instanceof NewReleaseStory) {
            NewReleaseStory nrStory = (NewReleaseStory) story;
            DeprecatedFeedBandInfo bandInfo = nrStory.getBandInfo();
            // For any follow type other than direct_band_follow, label info replaces band info as
            // the credited name when label info is present.
            if (!"direct_band_follow".equals(nrStory.getFollowType())) {
                DeprecatedFeedBandInfo labelInfo = nrStory.getLabelInfo();
                if (labelInfo != null) {
                    bandInfo = labelInfo;
                }
            }

            String bandName = bandInfo.getName();
            // A credited name of "various artists", in any letter case, is swapped for the story's
            // own band name.
            if ("various artists".equalsIgnoreCase(bandName)) {
                bandName = nrStory.getBandName();
            }
            String title;
            // Subscription items take priority over preorders. Subscription-only items then split
            // on whether the service name is exactly "subscription", and other subscription items
            // use the non-exclusive wording.
            if (nrStory.isSubscriptionItem()) {
                if (nrStory.isSubscriptionOnly()) {
                    if ("subscription".equals(nrStory.getServiceName())) {
                        title = context.getString(R.string.home_story_new_release_title_subscription, bandName);
                    } else {
                        title = context.getString(R.string.home_story_new_release_title_subscription_custom_name, bandName);
                    }
                } else {
                    title = context.getString(R.string.home_story_new_release_title_subscription_nonexclusive, bandName);
                }
            } else if (nrStory.isPreorder()) {
                title = context.getString(R.string.home_story_new_release_title_preorder, bandName);
            } else {
                title = context.getString(R.string.home_story_new_release_title, bandName);
            }

            return Utils.fromHtml(title);
        } else if (story instanceof NonFolloweePurchaseStory) {
            NonFolloweePurchaseStory npStory = (NonFolloweePurchaseStory) story;
            DeprecatedFeedFanInfo fanInfo = npStory.getFanInfo();
            String item = npStory.getItemTitle();
            String name = fanInfo.getDisplayName();
            int resId;
            CharSequence formatted;
            // Preorder is checked before full discography. Only the discography wording uses the
            // band name in place of the item title.
            if (npStory.isPreorder()) {
                resId = R.string.home_story_nonfollowee_purchase_title_preorder;
                formatted = LocalizedStrings.getFormattedText(context, resId, name, item);
            } else if (npStory.isFullDiscography()) {
                resId = R.string.home_story_nonfollowee_purchase_title_discography;
                formatted = LocalizedStrings.getFormattedText(context, resId, name, npStory.getBandName());
            } else {
                resId = R.string.home_story_nonfollowee_purchase_title;
                formatted = LocalizedStrings.getFormattedText(context, resId, name, item);
            }
            return formatted;

        }
        // Unknown story types give an empty title rather than null, so setText still receives a
        // value.
        return "";
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int position, int maxPaddingPx, int peekVisiblePx, Story story, boolean isFullBleed, View.OnClickListener onClickListener) {
        Context context = itemView.getContext();
        this.story = story;

        // Visibility is reset on each bind because recycled holders may carry state from an
        // earlier story. An imageId of 0 means no image and ends with the view hidden below.
        bioImage.setVisibility(View.VISIBLE);
        long imageId = 0;
        boolean fromFanController = true;
        // This branch is tested first, so these two types get no image even if they also extend
        // FanStory or BandStory. imageId stays 0 and the check below hides the view.
        if (story instanceof DiscoverFollowStory || story instanceof NonFolloweePurchaseStory) {
            // No bio image
            bioImage.setVisibility(View.GONE);
        } else if (story instanceof FanStory) {
            fromFanController = true;
            imageId = ((FanStory) story).getFanInfo().getImageId();
        } else if (story instanceof BandStory) {
            DeprecatedFeedBandInfo bandInfo = ((BandStory) story).getBandInfo();
            // Mirrors buildTitle: a new release that is not from a direct band follow shows the
            // label's image when label info exists, keeping image and name in step.
            if (story instanceof NewReleaseStory) {
                NewReleaseStory nrStory = (NewReleaseStory) story;
                if (!"direct_band_follow".equals(nrStory.getFollowType()) && nrStory.getLabelInfo() != null) {
                    bandInfo = nrStory.getLabelInfo();
                }
            }
            if (bandInfo != null && bandInfo.getImageId() != null) {
                imageId = bandInfo.getImageId();
            } else {
                imageId = 0;
            }
            // If the band/label doesn't have a profile image, fall back to its latest art
            if (imageId <= 0) {
                if (bandInfo != null && bandInfo.getLatestArtId() != null) {
                    imageId = bandInfo.getLatestArtId();
                } else {
                    imageId = 0;
                }
                fromFanController = false;
            }
        }
        if (imageId > 0) {
            bioImage.setVisibility(View.VISIBLE);
            if (fromFanController) {
                Image.loadFanImageInto(bioImage, imageId);
            } else {
                Artwork.loadIntoImageView(bioImage, imageId);
            }
        } else {
            // No image id for the bio, so hide it
            bioImage.setVisibility(View.GONE);
        }

        // The click listener is set again on every bind, so a recycled card never keeps the
        // previous story's destination.
        titleView.setText(buildTitle(context, story));
        dateView.setText(Utils.formatDate(context.getResources(), story.getStoryDateMillis() / 1000));
        setClickListener(story);
        typeIcon.setImageDrawable(PurchasableStories.getStoryIcon(context, story));
    }

    /**
     * Maps story type codes to destinations. Other codes clear any listener already on the view.
     */
    public final void setClickListener(Story story) {
        if (itemView == null) {
            return;
        }
        // Each listener re-checks the story's class. A code paired with an unexpected subclass
        // gives a click that does nothing.
        switch (story.getStoryType()) {
            case "df":
                itemView.setOnClickListener(new DiscoverClickListener(story));
                break;
            case "fp":
            case "fs":
            case "nf":
            case "np":
                itemView.setOnClickListener(new FanClickListener(story));
                break;
            case "nr":
            case "sm":
                itemView.setOnClickListener(new BandClickListener(story));
                break;
            default:
                itemView.setOnClickListener(null);
                break;
        }
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        // Simulates a tap, which triggers whichever listener setClickListener installed, or
        // nothing when the code was unknown.
        itemView.performClick();
    }

    /**
     * Base for the card listeners. It only keeps the story the listener was created for, fixed for
     * the listener's lifetime.
     */
    public static abstract class StoryClickListener implements View.OnClickListener {

        public final Story story;

        public StoryClickListener(Story story) {
            this.story = story;
        }
    }

    public static class BandClickListener extends StoryClickListener {

        public BandClickListener(Story story) {
            super(story);
        }

        @Override
        public void onClick(View v) {
            if (story instanceof NewReleaseStory) {
                NewReleaseStory nrStory = (NewReleaseStory) story;
                long bandId = nrStory.getBandId();
                // For a new release that is not from a direct band follow, the selling band id is
                // opened, falling back to the story's band id when that is 0 or negative. For
                // example, selling id 0 and band id 42 opens band 42.
                if (!"direct_band_follow".equals(nrStory.getFollowType())) {
                    bandId = nrStory.getSellingBandId();
                    if (bandId <= 0) {
                        bandId = nrStory.getBandId();
                    }
                }

                TellaTo.getInstance().openBand(bandId);
            } else if (story instanceof BandStory) {
                TellaTo.getInstance().openBand(((BandStory) story).getBandId());
            }
        }
    }

    public static class FanClickListener extends StoryClickListener {
        public FanClickListener(Story story) {
            super(story);
        }

        @Override
        public void onClick(View v) {
            // Only FanStory subclasses carry a fan id, so any other story makes the click do
            // nothing.
            if (story instanceof FanStory) {
                TellaTo.getInstance().openFanProfileById(((FanStory) story).getFanId());
            }
        }
    }

    public static class DiscoverClickListener extends StoryClickListener {
        public DiscoverClickListener(Story story) {
            super(story);
        }

        @Override
        public void onClick(View v) {
            if (story instanceof DiscoverFollowStory) {
                DiscoverFollowStory dfStory = (DiscoverFollowStory) story;
                // The story's discover spec is a data-layer type. The account controller converts
                // it to the model spec that openSpec takes, and openSpec uses the clicked view's
                // context.
                com.mivevex.android.discover.model.DiscoverSpec modelSpec = Controllers.getAccountController().toDiscoverModel(dfStory.getDiscoverSpec());
                Controllers.getDiscoverController().openSpec(v.getContext(), modelSpec);
            }
        }
    }
}
