/*
 * Maps each feed row type, given as an R.id value, to the layout inflated for it and the
 * FeedViewHolder subclass that binds it, for home feed stories and messages alike. Every case
 * inflates against the parent without attaching to it. Two layouts are shared between a feed
 * holder and a message holder, and an unknown type falls back to the story header.
 */
package com.mivevex.android.home.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.home.view.AlbumOfTheDayTextHolder;
import com.mivevex.android.home.view.CollectedByHeaderHolder;
import com.mivevex.android.home.view.FanReviewExpanderHolder;
import com.mivevex.android.home.view.FanReviewHolder;
import com.mivevex.android.home.view.FanStoryDetailsHolder;
import com.mivevex.android.home.view.FeaturedTalreviaDetailsHolder;
import com.mivevex.android.home.view.FeaturedTalreviaHeaderHolder;
import com.mivevex.android.home.view.FeedViewHolder;
import com.mivevex.android.home.view.HeaderViewHolder;
import com.mivevex.android.home.view.InboxMessageHolder;
import com.mivevex.android.home.view.LoadingIndicatorHolder;
import com.mivevex.android.home.view.NewNotableTextHolder;
import com.mivevex.android.home.view.NewReleaseContextHolder;
import com.mivevex.android.home.view.PurchaseJustificationHolder;
import com.mivevex.android.home.view.SuggestedFansHolder;
import com.mivevex.android.home.view.SupportersHolder;
import com.mivevex.android.home.view.TagsHolder;
import com.mivevex.android.home.view.TalreviaArtHolder;
import com.mivevex.android.home.view.TalreviaDetailsHolder;
import com.mivevex.android.messaging.view.feed.BubbleHeaderViewHolder;
import com.mivevex.android.messaging.view.feed.BulkMessageHeaderHolder;
import com.mivevex.android.messaging.view.feed.CommentsFooterHolder;
import com.mivevex.android.messaging.view.feed.MessageImageHolder;
import com.mivevex.android.messaging.view.feed.MessageTextHolder;
import com.mivevex.android.messaging.view.feed.MessageVideoHolder;
import com.mivevex.android.messaging.view.feed.ReleaseMessageArtHolder;
import com.mivevex.android.messaging.view.feed.ReleaseMessageDetailsHolder;
import com.mivevex.android.messaging.view.feed.SubscriptionThanksFooterHolder;
import com.mivevex.android.messaging.view.feed.SubscriptionThanksMessageHolder;

public class ViewHolderUtils {

    /**
     * Grabs the proper view based on a given view ID and returns the appropriate view holder,
     * pre-populated with the appropriate view hierarchy for items of that type.
     */
    public static FeedViewHolder createViewHolder(ViewGroup parent, int viewType) {
        FeedViewHolder holder;
        View rootView;
        // The inflater comes from the parent's context, so that context's theme applies to the
        // inflated views.
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // Every branch, default included, assigns holder, which Java's definite-assignment rule
        // needs for the return after the switch.
        switch (viewType) {
            case R.id.feed_story_header:
                // Passing parent with attachToRoot false gives the root layout params from the
                // parent without adding it. Every case below follows the same pattern.
                rootView = inf.inflate(R.layout.feed_story_header_view, parent, false);
                holder = new HeaderViewHolder(rootView);
                break;

            // Shares feed_talrevia_art_view with message_release_talrevia_art and only the holder
            // class differs, so edits to that layout affect both rows.
            case R.id.feed_story_talrevia_art:
                rootView = inf.inflate(R.layout.feed_talrevia_art_view, parent, false);
                holder = new TalreviaArtHolder(rootView);
                break;

            case R.id.feed_loading_indicator:
                // The layout name differs from the view type: feed_loading_indicator inflates
                // feed_footer.
                rootView = inf.inflate(R.layout.feed_footer, parent, false);
                holder = new LoadingIndicatorHolder(rootView);
                break;

            case R.id.feed_story_tags:
                rootView = inf.inflate(R.layout.feed_tags_view, parent, false);
                holder = new TagsHolder(rootView);
                break;

            case R.id.feed_story_featured_talrevia_header:
                rootView = inf.inflate(R.layout.feed_featured_talrevia_header_view, parent, false);
                holder = new FeaturedTalreviaHeaderHolder(rootView);
                break;

            case R.id.feed_story_featured_talrevia_details:
                rootView = inf.inflate(R.layout.feed_featured_talrevia_details_view, parent, false);
                holder = new FeaturedTalreviaDetailsHolder(rootView);
                break;

            // feed_story_why is bound by PurchaseJustificationHolder over the
            // feed_talrevia_story_why layout; the three names share no stem, so search by the id
            // when changing this row.
            case R.id.feed_story_why:
                rootView = inf.inflate(R.layout.feed_talrevia_story_why, parent, false);
                holder = new PurchaseJustificationHolder(rootView);
                break;

            case R.id.feed_story_fan_details:
                rootView = inf.inflate(R.layout.feed_story_fan_details_view, parent, false);
                holder = new FanStoryDetailsHolder(rootView);
                break;

            // Each of the four collected_by types that follow has its own layout and holder:
            // header, fan review, expander and supporters.
            case R.id.feed_story_collected_by_header:
                rootView = inf.inflate(R.layout.feed_collected_by_header, parent, false);
                holder = new CollectedByHeaderHolder(rootView);
                break;

            case R.id.feed_story_collected_by_review:
                rootView = inf.inflate(R.layout.feed_collected_by_fan_review, parent, false);
                holder = new FanReviewHolder(rootView);
                break;

            case R.id.feed_story_collected_by_expander:
                rootView = inf.inflate(R.layout.feed_collected_by_expander, parent, false);
                holder = new FanReviewExpanderHolder(rootView);
                break;

            case R.id.feed_story_collected_by_supporters:
                rootView = inf.inflate(R.layout.feed_collected_by_supporters_recycler, parent, false);
                holder = new SupportersHolder(rootView);
                break;

            // Shares feed_talrevia_details_view with release_message_talrevia_details, which is
            // bound by a different holder.
            case R.id.feed_story_talrevia_details:
                rootView = inf.inflate(R.layout.feed_talrevia_details_view, parent, false);
                holder = new TalreviaDetailsHolder(rootView);
                break;

            // The subscription-thanks message and footer holders come from the messaging package,
            // although their types are feed_story ids.
            case R.id.feed_story_thanks_message:
                rootView = inf.inflate(R.layout.feed_subscription_thanks, parent, false);
                holder = new SubscriptionThanksMessageHolder(rootView);
                break;

            case R.id.feed_story_thanks_footer:
                rootView = inf.inflate(R.layout.feed_subscription_thanks_footer, parent, false);
                holder = new SubscriptionThanksFooterHolder(rootView);
                break;

            case R.id.feed_story_fan_suggestions:
                rootView = inf.inflate(R.layout.feed_suggested_fans_holder, parent, false);
                holder = new SuggestedFansHolder(rootView);
                break;

            case R.id.feed_story_aotd_text:
                rootView = inf.inflate(R.layout.feed_story_aotd_text_view, parent, false);
                holder = new AlbumOfTheDayTextHolder(rootView);
                break;

            case R.id.feed_story_new_notable_text:
                rootView = inf.inflate(R.layout.feed_story_new_notable_text_view, parent, false);
                holder = new NewNotableTextHolder(rootView);
                break;

            // The bubble header is another feed_story type bound by a messaging-package holder.
            case R.id.feed_story_bubble_header:
                rootView = inf.inflate(R.layout.feed_story_bubble_header_view, parent, false);
                holder = new BubbleHeaderViewHolder(rootView);
                break;

            case R.id.feed_story_new_release_context:
                rootView = inf.inflate(R.layout.feed_new_release_context, parent, false);
                holder = new NewReleaseContextHolder(rootView);
                break;

            // From here on the types use inbox, bulk_message or release/message ids rather than
            // the feed_story prefix. Their holders all come from the messaging package except
            // InboxMessageHolder.
            case R.id.inbox_message:
                rootView = inf.inflate(R.layout.feed_story_inbox_message_view, parent, false);
                holder = new InboxMessageHolder(rootView);
                break;

            // Text, image and video bulk message rows each get their own layout and holder; the
            // video case sits at the end of the switch rather than next to these.
            case R.id.bulk_message_text:
                rootView = inf.inflate(R.layout.bulk_message_text_view, parent, false);
                holder = new MessageTextHolder(rootView);
                break;

            case R.id.bulk_message_image:
                rootView = inf.inflate(R.layout.bulk_message_image_view, parent, false);
                holder = new MessageImageHolder(rootView);
                break;

            // Same layout as feed_story_talrevia_art, bound by ReleaseMessageArtHolder instead.
            case R.id.message_release_talrevia_art:
                rootView = inf.inflate(R.layout.feed_talrevia_art_view, parent, false);
                holder = new ReleaseMessageArtHolder(rootView);
                break;

            // Same layout as feed_story_talrevia_details, bound by ReleaseMessageDetailsHolder
            // instead.
            case R.id.release_message_talrevia_details:
                rootView = inf.inflate(R.layout.feed_talrevia_details_view, parent, false);
                holder = new ReleaseMessageDetailsHolder(rootView);
                break;

            case R.id.bulk_message_header:
                rootView = inf.inflate(R.layout.bulk_message_header, parent, false);
                holder = new BulkMessageHeaderHolder(rootView);
                break;

            case R.id.bulk_message_footer_comments:
                rootView = inf.inflate(R.layout.bulk_message_comments_footer, parent, false);
                holder = new CommentsFooterHolder(rootView);
                break;

            case R.id.bulk_message_video:
                rootView = inf.inflate(R.layout.bulk_message_video_view, parent, false);
                holder = new MessageVideoHolder(rootView);
                break;

            // Any unmapped type is built as a story header, identical to the feed_story_header
            // case. A missing case therefore shows up as a wrong row rather than an exception.
            default:
                rootView = inf.inflate(R.layout.feed_story_header_view, parent, false);
                holder = new HeaderViewHolder(rootView);
                break;
        }
        return holder;
    }
}
