package com.mivevex.android.model.feed;

import android.text.Spanned;

import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Utils;
import com.mivevex.android.widget.list.AdapterItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing a story on a Bandcamp fan's feed.
 *
 */
public abstract class FeedStory implements AdapterItem {

    /** The original date of the story. */
    public long storyDate;
    
    /** The date the story was last updated. */
    public long newDate;
    
    /** The Fan on the other side of the story. */
    public FeedFan fan;

    /** The band for this story. */
    public FeedBand band;

    /**  A Spanned describing the main story, with links in the correct places. */
    protected Spanned storyTitle;

    /**
     * Gets the event to record when the story is viewed.
     * @return String    the event string.
     */
    public abstract String getViewedEvent();
    
    /**
     * Gets the event to record when following a band.
     * @return String    the event string.
     */
    public abstract String getFollowBandEvent();

    /**
     * Gets the event to record when following a fan.
     * @return String    the event string.
     */
    public abstract String getFollowFanEvent();

    /**
     * Gets the event to record when unfollowing a band.
     * @return String    the event string.
     */
    public abstract String getUnfollowBandEvent();

    /**
     * Gets the event to record when unfollowing a fan.
     * @return String    the event string.
     */
    public abstract String getUnfollowFanEvent();

    /**
     * Gets the event to record when playing from the feed.
     * @return String    the event string.
     */
    public abstract String getPlayEvent();
    
    /**
     * Gets the fan story id.
     * @return Long     story id, or null if it doesn't have one
     */
    public abstract Long getStoryId();

    /**
     * Constructor with explicit dates and associations with a fan and a band.
     * @param storyDate    original creation date.
     * @param newDate    last updated date.
     * @param f        the fan this story relates to.
     * @param b        the band this story relates to.
     */
    public FeedStory(long storyDate, long newDate, FeedFan f, FeedBand b) {
        // Either association may be null. Subclasses that build ids from fan or band must account
        // for that.
        this.storyDate = storyDate;
        this.newDate = newDate;
        this.fan = f;
        this.band = b;
    }

    /**
     * Constructor for a feed story related only to a fan.
     * @param storyDate    the original story date.
     * @param newDate    the new story date
     * @param f        the fan associated with this story.
     */
    public FeedStory(long storyDate, long newDate, FeedFan f) {
        this(storyDate, newDate, f, null);
    }

    /**
     * Constructor for a feed story related only to a band.
     * @param storyDate    the original story date
     * @param newDate    the new story date
     * @param b        the band associated with this story.
     */
    public FeedStory(long storyDate, long newDate, FeedBand b) {
        this(storyDate, newDate, null, b);
    }

    /**
     * Constructor constructing all dates out of one raw data object.
     * @param rawData        raw data.
     * @param f                the fan to associate with this story.
     * @throws JSONException    if rawData isn't a valid JSONObject.
     */
    public FeedStory(JSONObject rawData, FeedFan f) throws JSONException {
        // "story_date" is required, and getString throws if it is absent. "new_date" is optional:
        // a missing key does not throw, and whatever Utils.parseJSONDate returns for optString's
        // result becomes newDate.
        this(Utils.parseJSONDate(rawData.getString("story_date")), Utils.parseJSONDate(rawData.optString("new_date")), f);
    }

    /**
     * Constructor constructing all dates out of one raw data object.
     * @param rawData        raw data.
     * @param b                the band to associate with this story.
     * @throws JSONException    if rawData isn't a valid JSONObject.
     */
    public FeedStory(JSONObject rawData, FeedBand b) throws JSONException {
        // The date rules match the fan-only constructor. The fan is left null.
        this(Utils.parseJSONDate(rawData.getString("story_date")), Utils.parseJSONDate(rawData.optString("new_date")), b);
    }


    /**
     * Constructor constructing dates out of one raw data object and associating with a fan.
     * @param rawData        raw data.
     * @param f                the fan to associate with this story.
     * @param b                the band to associate with this fan's story.
     * @throws JSONException    if rawData isn't a valid JSONObject.
     */
    public FeedStory(JSONObject rawData, FeedFan f, FeedBand b) throws JSONException {
        // The date rules match the fan-only constructor. Both associations are kept as given, and
        // either may be null.
        this(Utils.parseJSONDate(rawData.getString("story_date")), Utils.parseJSONDate(rawData.optString("new_date")), f, b);
    }

    /**
     * Gets the leading quote text, if any, for this story.
     * @return String    the message.
     */
    public abstract String getLeadingQuote();
    
    /**
     * Gets the from value, if any, for this story.
     * @return String    the value, to show in analytics.
     */
    public abstract String getFromValue();

    /**
     * Gets the generated story title for this story.
     * @return Spanned    the title, like "X bought one of Y's songs".
     */
    public Spanned getStoryTitle() {
        // The title is built lazily on the first call and then cached. Because this runs after
        // construction, subclass fields are already set when FeedUtils.buildStoryTitle reads them.
        // Later changes to fan or band are not reflected in the cached title.
        if (storyTitle == null)
            storyTitle = FeedUtils.buildStoryTitle(this);
        
        return storyTitle;
    }

}
