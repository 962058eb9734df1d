/*
 * A feed story holding an artist's message to subscribers, read directly from the story JSON
 * rather than through TalreviaFeedStory. It takes service and story ids, the message text, an
 * optional image with its size, story and new dates, a comment count and optional video details.
 * Values that may be absent are boxed or given default values so callers can test for them. Every
 * event, attribution and quote getter returns null. The type "sm" and the story id form both getId
 * and the comments key, and the comment count can be replaced after parsing.
 */
package com.mivevex.android.model.feed;

import com.mivevex.android.util.Utils;
import com.mivevex.android.widget.list.AdapterItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An artist message sent to subscribers, with an optional image or video. It has no talrevia, so it
 * has no play, follow or attribution events.
 */
public class SubscriptionMessageFeedStory extends FeedStory implements AdapterItem, ICommentWorthyFeedStory {

    public static final String STORY_TYPE = "sm";

    private final long mServiceId;
    private final long mStoryId;
    private final String mArtistMessage;
    private final Long mImageId;
    private final Integer mImageWidth;
    private final Integer mImageHeight;
    private final long mStoryDate;
    private final long mNewDate;
    private int mCommentsCount;

    private final long mVideoPosterImageId;
    private final String mHighDefVideoURL;
    private final String mVideoURL;
    private final double mVideoAspect;

    public SubscriptionMessageFeedStory(JSONObject rawStory, FeedBand band) throws JSONException {
        super(rawStory, band);

        // optLong gives 0 when these keys are missing, so 0 is what callers see for an absent id.
        mServiceId = rawStory.optLong("service_id");
        mStoryId = rawStory.optLong("story_id");
        mArtistMessage = rawStory.isNull("artist_message") ? null : rawStory.optString("artist_message");
        // The image id and size are boxed so a missing or JSON-null value stays null, letting
        // callers tell "no image" apart from a zero.
        mImageId = rawStory.isNull("message_image_id") ? null : rawStory.optLong("message_image_id");
        mImageWidth = rawStory.isNull("message_image_width") ? null : rawStory.optInt("message_image_width");
        mImageHeight = rawStory.isNull("message_image_height") ? null : rawStory.optInt("message_image_height");
        // Dates go through Utils.parseJSONDate; a missing or null date becomes 0.
        mStoryDate = rawStory.isNull("story_date") ? 0 : Utils.parseJSONDate(rawStory.optString("story_date"));
        mNewDate = rawStory.isNull("new_date") ? 0 : Utils.parseJSONDate(rawStory.optString("new_date"));
        mCommentsCount = rawStory.isNull("comment_count") ? 0 : rawStory.optInt("comment_count");

        // optJSONObject also yields null when the value is not an object, so every such case takes
        // the no-video branch.
        JSONObject videoInfo = rawStory.isNull("video_info") ? null : rawStory.optJSONObject("video_info");
        if (videoInfo != null) {
            mVideoPosterImageId = videoInfo.optLong("poster_image_id");
            mHighDefVideoURL = videoInfo.optString("high_url");
            mVideoURL = videoInfo.optString("mobile_url");
            // The aspect defaults to 1.0 when missing, and absent URLs become optString's empty
            // string rather than null, unlike in the no-video branch.
            mVideoAspect = videoInfo.optDouble("original_aspect", 1.0);
        }
        else {
            // Without video, the poster id is 0, both URLs are null and the aspect is 1.0.
            mVideoPosterImageId = 0;
            mHighDefVideoURL = null;
            mVideoURL = null;
            mVideoAspect = 1.0;
        }
    }

    @Override
    public String getViewedEvent() {
        return "feed_sm_view";
    }

    @Override
    public String getFollowFanEvent() {
        return null;
    }

    @Override
    public String getFollowBandEvent() {
        return null;
    }

    @Override
    public String getUnfollowFanEvent() {
        return null;
    }

    @Override
    public String getUnfollowBandEvent() {
        return null;
    }

    @Override
    public String getPlayEvent() {
        return null;
    }

    @Override
    public String getFromValue() {
        return null;
    }

    @Override
    public String getLeadingQuote() {
        // There is no leading quote here; the message text is reached through getArtistMessage
        // instead.
        return null;
    }

    @Override
    public long getServiceId() {
        return mServiceId;
    }

    @Override
    public long getBandImageId() {
        return band.imageId;
    }

    @Override
    public Long getStoryId() {
        // Boxed from the parsed long, so this never returns null; an absent story_id shows up as
        // 0.
        return mStoryId;
    }

    public String getArtistMessage() {
        return mArtistMessage;
    }

    public Long getImageId() {
        return mImageId;
    }

    public Integer getImageWidth() { return mImageWidth; }

    public Integer getImageHeight() {
        return mImageHeight;
    }

    public long getStoryDate() {
        return mStoryDate;
    }

    public long getNewDate() {
        return mNewDate;
    }

    @Override
    public String getType() {
        return STORY_TYPE;
    }

    @Override
    public String getId() {
        // Concatenates the story id and "sm", so story id 77 gives "77sm".
        return getStoryId() + getType();
    }

    @Override
    public int getCommentsCount() {
        return mCommentsCount;
    }

    @Override
    public String getStoryCommentsKey() {
        // Gives keys such as "sm|77", matching the form used by the other comment-worthy stories.
        return getType() + '|' + getStoryId();
    }

    @Override
    public void setCommentsCount(int totalComments) {
        mCommentsCount = totalComments;
    }

    @Override
    public String getStoryType() {
        return STORY_TYPE;
    }

    public long getVideoPosterImageId() {
        return mVideoPosterImageId;
    }

    public double getVideoAspect() {
        return mVideoAspect;
    }

    public String getVideoURL() {
        return mVideoURL;
    }

    public String getHighDefVideoURL() {
        return mHighDefVideoURL;
    }
}
