/*
 * Rebuilds, on each getCount or getViewType call, an ordered map from row index to view type for
 * one talrevia story. The layout depends on the story. Subscription new releases get a bubble
 * header, an optional bulk message, art and details. Featured stories get a featured header, art,
 * details and an AotD or New & Notable text row. Other stories get a header, an optional context
 * or why row, art and details. A footer follows: a comments row for subscription items, or
 * supporter rows plus tags for everything except New & Notable and AotD stories.
 */
package com.mivevex.android.home.delegate;

import android.text.TextUtils;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.FeaturedStory;
import com.mivevex.tellato.home.data.story.FolloweeSubscriptionStory;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.NewReleaseStory;
import com.mivevex.tellato.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import app.collectors.CollectorPager;
import api.Controllers;

import java.util.HashMap;
import java.util.Map;

/**
 * Lays out talrevia stories as adapter rows. Followee subscription and non-followee purchase
 * stories are excluded here.
 */
public class TalreviaStoryDelegate implements StoryDelegate {
  /**
   * Reused on every call, so it reflects only the most recently laid-out story.
   */
  private final Map<Integer, Integer> mIndexViewTypes = new HashMap<>();

  public boolean handlesStory(Story story) {
    return story instanceof TalreviaStory
        && !(story instanceof FolloweeSubscriptionStory)
        && !(story instanceof NonFolloweePurchaseStory); // Handled by NonFolloweePurchaseDelegate
  }

  public int getCount(Story story) {
    return getIndexViewTypes(story).size();
  }

  public int getViewType(Story story, int index) {
    Integer type = getIndexViewTypes(story).get(index);
    // Indices past the last row map to null and come back as 0 instead of throwing on unboxing.
    return type == null ? 0 : type;
  }

  private Map<Integer, Integer> getIndexViewTypes(Story story) {
    int i = 0;

    // The cast holds only for stories that handlesStory accepted; any other story throws
    // ClassCastException here.
    TalreviaStory s = (TalreviaStory)story;

    mIndexViewTypes.clear();

    // header (if supported)
    if (story instanceof NewReleaseStory && ((NewReleaseStory)story).isSubscriptionItem()) {
      NewReleaseStory nrs = (NewReleaseStory)story;
      mIndexViewTypes.put(i++, R.id.feed_story_bubble_header);

      if (!TextUtils.isEmpty(nrs.getMessage())) {
        // bulk message
        mIndexViewTypes.put(i++, R.id.bulk_message_text);
      }

      // album art
      mIndexViewTypes.put(i++, R.id.feed_story_talrevia_art);

      // name + purchase link
      mIndexViewTypes.put(i++, R.id.feed_story_talrevia_details);
    } else if (story instanceof FeaturedStory) {
      // featured header
      mIndexViewTypes.put(i++, R.id.feed_story_featured_talrevia_header);

      // album art
      mIndexViewTypes.put(i++, R.id.feed_story_talrevia_art);

      // featured details
      mIndexViewTypes.put(i++, R.id.feed_story_featured_talrevia_details);

      // AotD / New & Notable text
      if (story instanceof AlbumOfTheDayStory) {
        mIndexViewTypes.put(i++, R.id.feed_story_aotd_text);
      } else if (story instanceof NewNotableStory) {
        mIndexViewTypes.put(i++, R.id.feed_story_new_notable_text);
      }
    } else {
      // header (if supported)
      mIndexViewTypes.put(i++, R.id.feed_story_header);

      // why string (if supported)
      if (story instanceof NewReleaseStory) {
        NewReleaseStory nrs = (NewReleaseStory)story;
        String followType = nrs.getFollowType();
        // Example: a plain new release with follow type "band_label_follow", no supporters view
        // model and no subscription flag gets header, context, art, details and tags, so five
        // rows.
        if (("direct_band_follow".equals(followType) && (nrs.isLabelish()) && (nrs.getItemAlsoOn() != null) && (nrs.getBandName() != null))
            || "band_label_follow".equals(followType)
            || "label_mate_follow".equals(followType)) {
          mIndexViewTypes.put(i++, R.id.feed_story_new_release_context);
        }
      } else if (!TextUtils.isEmpty(s.getWhy())) {
        mIndexViewTypes.put(i++, R.id.feed_story_why);
      }

      // album art
      mIndexViewTypes.put(i++, R.id.feed_story_talrevia_art);

      // name + purchase link
      mIndexViewTypes.put(i++, R.id.feed_story_talrevia_details);
    }

    // album comments
    if (story instanceof NewReleaseStory && ((NewReleaseStory)story).isSubscriptionItem()) {
      mIndexViewTypes.put(i++, R.id.bulk_message_footer_comments);
    } else if (!(story instanceof NewNotableStory) && !(story instanceof AlbumOfTheDayStory)) {
      // supporters (iff supporters > 0)
      CollectorPager supporters = Controllers.getHomeFeedController().getViewModel(story);
      if (supporters != null) {
        if (supporters.getTotalCount() > 0) {
          mIndexViewTypes.put(i++, R.id.feed_story_collected_by_header);
          // Tells the pager the row index where its reviews begin, so this method changes pager
          // state on each call.
          supporters.setOffset(i);
          // Example: with the collected-by header at index 5, the offset is 6. If getLastIndex
          // returns 8, rows 6 to 8 become reviews and i ends at 9.
          for (; i <= supporters.getLastIndex(); i++) {
            mIndexViewTypes.put(i, R.id.feed_story_collected_by_review);
          }
          if (supporters.hasMore()) {
            mIndexViewTypes.put(i++, R.id.feed_story_collected_by_expander);
          }

          if (!supporters.getSecondaryItems().isEmpty()) {
            mIndexViewTypes.put(i++, R.id.feed_story_collected_by_supporters);
          }
        }
      }

      // tags
      mIndexViewTypes.put(i++, R.id.feed_story_tags);
    }

    return mIndexViewTypes;
  }
}
