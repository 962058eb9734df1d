package com.mivevex.android.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.FolloweePurchaseFeedStory;
import com.mivevex.android.model.feed.FolloweeSubscriptionFeedStory;
import com.mivevex.android.model.feed.NewFollowerFeedStory;
import com.mivevex.android.model.feed.NewReleaseFeedStory;
import com.mivevex.android.model.feed.NonFolloweePurchaseFeedStory;
import com.mivevex.android.shared.util.Utils;

/**
 * Text helpers of the older feed: story titles, and user text with its links made clickable.
 */
public class FeedUtils {

    /**
     * Fan-written text (a "why", a quote) is HTML and keeps its anchors; plain text (a bio, an
     * about, a message) gets its web addresses linked.
     */
    public static Spanned linkifyText(String text) {
        return linkifyText(text, true);
    }

    public static Spanned linkifyText(String text, boolean html) {
        if (text == null) {
            return new SpannableString("");
        }
        if (html) {
            return Utils.fromHtml(text);
        }
        SpannableString result = new SpannableString(text);
        Linkify.addLinks(result, Linkify.WEB_URLS);
        return result;
    }

    /** Whether fan-written HTML holds an anchor. */
    public static boolean whyContainsLink(String why) {
        return why != null && why.toLowerCase().contains("<a ");
    }

    public static boolean isStoryOfType(FeedStory story, Class<?>... types) {
        for (Class<?> type : types) {
            if (type.isInstance(story)) {
                return true;
            }
        }
        return false;
    }

    /** The story's title, names in bold, like "X bought an album". */
    public static Spanned buildStoryTitle(FeedStory story) {
        Context context = TellaTo.getInstance();
        String fanName = story.fan != null ? bold(story.fan.name) : "";
        String bandName = story.band != null ? bold(story.band.name) : "";
        String title;
        if (story instanceof FolloweePurchaseFeedStory) {
            FolloweePurchaseFeedStory fp = (FolloweePurchaseFeedStory) story;
            boolean album = fp.talreviaType == 'a';
            title = context.getString(album
                    ? (fp.isPreorder ? R.string.home_story_followee_purchase_title_preorder_album : R.string.home_story_followee_purchase_title_album)
                    : (fp.isPreorder ? R.string.home_story_followee_purchase_title_preorder_track : R.string.home_story_followee_purchase_title_track), fanName);
        } else if (story instanceof NonFolloweePurchaseFeedStory) {
            NonFolloweePurchaseFeedStory nfp = (NonFolloweePurchaseFeedStory) story;
            title = context.getString(nfp.isPreorder ? R.string.home_story_nonfollowee_purchase_title_preorder
                    : R.string.home_story_nonfollowee_purchase_title, fanName, bold(nfp.itemTitle));
        } else if (story instanceof FolloweeSubscriptionFeedStory) {
            title = context.getString(R.string.home_story_followee_subscription_title, fanName, bandName);
        } else if (story instanceof NewFollowerFeedStory) {
            title = context.getString(R.string.home_story_new_follower_title, fanName);
        } else if (story instanceof NewReleaseFeedStory) {
            NewReleaseFeedStory nr = (NewReleaseFeedStory) story;
            String name = nr.band != null ? bandName : bold(nr.bandName);
            title = context.getString(nr.isPreorder ? R.string.home_story_new_release_title_preorder
                    : nr.isSubscriptionItem() ? R.string.home_story_new_release_title_subscription
                    : R.string.home_story_new_release_title, name);
        } else {
            title = story.fan != null ? fanName : bandName;
        }
        return Utils.fromHtml(title);
    }

    private static String bold(String name) {
        return "<b>" + TextUtils.htmlEncode(name != null ? name : "") + "</b>";
    }
}
