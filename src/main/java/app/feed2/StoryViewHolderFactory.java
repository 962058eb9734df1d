/*
 * Builds the view holder for a feed or message row from a view type id. createViewHolder inflates
 * the layout that matches the id against the parent and wraps it in the holder class for that row
 * kind, one layout and one holder per case. Unknown ids fall back to the plain story header card.
 * The class keeps no state.
 */
package app.feed2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;

import app.feed3.AlbumOfTheDayViewHolder;
import app.feed3.CollectorsViewHolder;
import app.feed3.ExpandableStoryViewHolder;
import app.feed3.FanStoryViewHolder;
import app.feed3.FeaturedStoryViewHolder;
import app.feed3.InboxMessageViewHolder;
import app.feed3.LoadingViewHolder;
import app.feed3.BlurbViewHolder;
import app.feed3.ReleaseContextViewHolder;
import app.feed3.ReviewViewHolder;
import app.feed3.StoryCardViewHolder;
import app.feed3.StoryViewHolder;
import app.feed3.SubscriptionViewHolder;
import app.feed3.SuggestedFansViewHolder;
import app.feed3.TagsViewHolder;
import app.feed3.TalreviaArtHolder;
import app.feed3.TalreviaInfoHolder;
import app.feed3.TalreviaStoryViewHolder;
import app.feed3.WhyViewHolder;

import app.messaging.stories.ArtistMessageViewHolder;
import app.messaging.stories.BulkMessageStoryViewHolder;
import app.messaging.stories.CommentFooterViewHolder;
import app.messaging.stories.FooterStoryViewHolder;
import app.messaging.stories.ImageStoryViewHolder;
import app.messaging.stories.MessageStoryItemHolder;
import app.messaging.stories.MessageStoryViewHolder;
import app.messaging.stories.TextMessageStoryViewHolder;
import app.messaging.stories.ThanksStoryViewHolder;
import app.messaging.stories.VideoStoryViewHolder;

public class StoryViewHolderFactory {

	/**
	 * The parent supplies the context and layout parameters; passing false to inflate leaves
	 * attaching the view to the caller. Each call inflates a fresh view, so no two holders share a
	 * view.
	 */
	public static StoryViewHolder createViewHolder(ViewGroup parent, int viewId) {
		StoryViewHolder viewHolder;
		View view;
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		// A row kind needs its own case here with its layout and holder; an id without one does
		// not fail but falls to the default.
		switch (viewId) {
			case R.id.feed_story_fan_suggestions: {
				view = inflater.inflate(R.layout.feed_suggested_fans_holder, parent, false);
				viewHolder = new SuggestedFansViewHolder(view);
				break;
			}
			case R.id.feed_story_fan_details: {
				view = inflater.inflate(R.layout.feed_story_fan_details_view, parent, false);
				viewHolder = new FanStoryViewHolder(view);
				break;
			}
			// Yields the same layout and holder as the default case below.
			case R.id.feed_story_header: {
				view = inflater.inflate(R.layout.feed_story_header_view, parent, false);
				viewHolder = new StoryCardViewHolder(view);
				break;
			}
			case R.id.feed_story_collected_by_supporters: {
				view = inflater.inflate(R.layout.feed_collected_by_supporters_recycler, parent, false);
				viewHolder = new CollectorsViewHolder(view);
				break;
			}
			// The collected-by header is held by SubscriptionViewHolder, not a collectors holder,
			// so changes to how that header binds belong there.
			case R.id.feed_story_collected_by_header: {
				view = inflater.inflate(R.layout.feed_collected_by_header, parent, false);
				viewHolder = new SubscriptionViewHolder(view);
				break;
			}
			case R.id.feed_story_collected_by_expander: {
				view = inflater.inflate(R.layout.feed_collected_by_expander, parent, false);
				viewHolder = new ExpandableStoryViewHolder(view);
				break;
			}
			case R.id.feed_story_collected_by_review: {
				view = inflater.inflate(R.layout.feed_collected_by_fan_review, parent, false);
				viewHolder = new ReviewViewHolder(view);
				break;
			}
			case R.id.feed_story_featured_talrevia_header: {
				view = inflater.inflate(R.layout.feed_featured_talrevia_header_view, parent, false);
				viewHolder = new FeaturedStoryViewHolder(view);
				break;
			}
			// This layout is also inflated for message_release_talrevia_art with a different
			// holder, so a change to feed_talrevia_art_view affects both rows.
			case R.id.feed_story_talrevia_art: {
				view = inflater.inflate(R.layout.feed_talrevia_art_view, parent, false);
				viewHolder = new TalreviaArtHolder(view);
				break;
			}
			case R.id.feed_story_tags: {
				view = inflater.inflate(R.layout.feed_tags_view, parent, false);
				viewHolder = new TagsViewHolder(view);
				break;
			}
			case R.id.feed_story_aotd_text: {
				view = inflater.inflate(R.layout.feed_story_aotd_text_view, parent, false);
				viewHolder = new AlbumOfTheDayViewHolder(view);
				break;
			}
			case R.id.feed_story_new_notable_text: {
				view = inflater.inflate(R.layout.feed_story_new_notable_text_view, parent, false);
				viewHolder = new BlurbViewHolder(view);
				break;
			}
			// feed_talrevia_details_view is shared with release_message_talrevia_details, so edits
			// to it reach message rows too.
			case R.id.feed_story_talrevia_details: {
				view = inflater.inflate(R.layout.feed_talrevia_details_view, parent, false);
				viewHolder = new TalreviaInfoHolder(view);
				break;
			}
			case R.id.feed_story_why: {
				view = inflater.inflate(R.layout.feed_talrevia_story_why, parent, false);
				viewHolder = new WhyViewHolder(view);
				break;
			}
			case R.id.feed_story_featured_talrevia_details: {
				view = inflater.inflate(R.layout.feed_featured_talrevia_details_view, parent, false);
				viewHolder = new TalreviaStoryViewHolder(view);
				break;
			}
			case R.id.feed_story_new_release_context: {
				view = inflater.inflate(R.layout.feed_new_release_context, parent, false);
				viewHolder = new ReleaseContextViewHolder(view);
				break;
			}
			// The thanks message, its footer and the bubble header are held by messaging holders
			// even though their ids carry the feed_story prefix.
			case R.id.feed_story_thanks_message: {
				view = inflater.inflate(R.layout.feed_subscription_thanks, parent, false);
				viewHolder = new ArtistMessageViewHolder(view);
				break;
			}
			case R.id.feed_story_thanks_footer: {
				view = inflater.inflate(R.layout.feed_subscription_thanks_footer, parent, false);
				viewHolder = new FooterStoryViewHolder(view);
				break;
			}
			case R.id.feed_story_bubble_header: {
				view = inflater.inflate(R.layout.feed_story_bubble_header_view, parent, false);
				viewHolder = new ThanksStoryViewHolder(view);
				break;
			}
			// feed_loading_indicator has no feed_story prefix yet shares this switch, so view type
			// ids for every row in the list come through here.
			case R.id.feed_loading_indicator: {
				view = inflater.inflate(R.layout.feed_footer, parent, false);
				viewHolder = new LoadingViewHolder(view);
				break;
			}
			// The inbox message row takes its holder from the feed3 package, unlike the bulk
			// message rows below.
			case R.id.inbox_message: {
				view = inflater.inflate(R.layout.feed_story_inbox_message_view, parent, false);
				viewHolder = new InboxMessageViewHolder(view);
				break;
			}

			// From here down, bulk message rows use holders from the messaging stories package,
			// mixed in with the two shared-layout cases.
			case R.id.bulk_message_header: {
				view = inflater.inflate(R.layout.bulk_message_header, parent, false);
				viewHolder = new BulkMessageStoryViewHolder(view);
				break;
			}

			// Reuses the layout of feed_story_talrevia_art with a message holder. The separate id
			// keeps views bound by the two holders from being handed to each other.
			case R.id.message_release_talrevia_art: {
				view = inflater.inflate(R.layout.feed_talrevia_art_view, parent, false);
				viewHolder = new MessageStoryViewHolder(view);
				break;
			}

			// Same layout as feed_story_talrevia_details, kept apart from it by its own id for the
			// same reason.
			case R.id.release_message_talrevia_details: {
				view = inflater.inflate(R.layout.feed_talrevia_details_view, parent, false);
				viewHolder = new MessageStoryItemHolder(view);
				break;
			}

			case R.id.bulk_message_footer_comments: {
				view = inflater.inflate(R.layout.bulk_message_comments_footer, parent, false);
				viewHolder = new CommentFooterViewHolder(view);
				break;
			}

			// Video, text and image bulk message rows each inflate their own layout, and none of
			// these layouts is shared with another case.
			case R.id.bulk_message_video: {
				view = inflater.inflate(R.layout.bulk_message_video_view, parent, false);
				viewHolder = new VideoStoryViewHolder(view);
				break;
			}

			case R.id.bulk_message_text: {
				view = inflater.inflate(R.layout.bulk_message_text_view, parent, false);
				viewHolder = new TextMessageStoryViewHolder(view);
				break;
			}

			case R.id.bulk_message_image: {
				view = inflater.inflate(R.layout.bulk_message_image_view, parent, false);
				viewHolder = new ImageStoryViewHolder(view);
				break;
			}

			// Any id without a case, including zero, gets a story header card instead of an error,
			// so a mismatched view type shows up as a header rather than a crash.
			default: {
				view = inflater.inflate(R.layout.feed_story_header_view, parent, false);
				viewHolder = new StoryCardViewHolder(view);
			}
		}
		return viewHolder;
	}

}
