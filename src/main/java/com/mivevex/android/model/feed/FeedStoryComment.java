/*
 * Holds one comment on a feed story, built either from explicit values or from a JSON object, and
 * tells an optional listener when its deleted flag changes. Comparison orders comments by new
 * date, oldest first, so sorting a list gives chronological order. After construction, only the
 * deleted flag and the listener can change.
 */
package com.mivevex.android.model.feed;

import com.mivevex.android.util.Utils;

import org.json.JSONObject;

public class FeedStoryComment implements Comparable<FeedStoryComment> {

    /**
     * Callback interface notifier of change in FeedStoryComment deletion state
     */
    public interface DeletionStateListener {
        /**
         * called when the deletion state of a comment has changed
         * @param comment - comment object that has changed
         * @param oldValue - old changeable property value
         * @param newValue - new changeable property value
         */
        void onDeletionStateChanged(FeedStoryComment comment, boolean oldValue, boolean newValue);
    }

    /**
     * Only one listener is held at a time; setting another replaces it, and null turns
     * notifications off.
     */
    private DeletionStateListener mDeletionStateListener;

    private long id;
    private String storyType;
    private long storyId;
    private int fanId;
    private String fanName;
    private long fanImageId;
    private String comment;
    private long newDate;
    private boolean deleted = false;
    private boolean fanIsLinkedToBand;

    public FeedStoryComment(long id, String storyType, long storyId, int fanId, boolean fanIsLinkedToBand, String fanName, long fanImageId, String comment, long newDate) {
        this.id = id;
        this.storyType = storyType;
        this.storyId = storyId;
        this.fanId = fanId;
        this.fanIsLinkedToBand = fanIsLinkedToBand;
        this.fanName = fanName;
        this.fanImageId = fanImageId;
        this.comment = comment;
        this.newDate = newDate;
    }
    
    /**
     * Every field is read with an opt method, so missing keys give 0, empty strings or false
     * instead of throwing. A fan counts as linked only when linked_artist equals 1; any other
     * value, or no value, means not linked.
     */
    public FeedStoryComment(JSONObject rawData) {
        this.id = rawData.optLong("id");
        this.storyType = rawData.optString("story_type");
        this.storyId = rawData.optLong("story_id");
        this.fanId = rawData.optInt("fan_id");
		this.fanIsLinkedToBand = rawData.optInt("linked_artist", 0) == 1;
        this.fanName = rawData.optString("name",rawData.optString("fan_name")); //the name may come under either key
        // image_id is used when present, then fan_image_id, and 0 when neither key exists.
        this.fanImageId = rawData.optLong("image_id",rawData.optLong("fan_image_id"));
        this.comment = rawData.optString("comment");
        this.newDate = Utils.parseJSONDate(rawData.optString("new_date"));
    }

    public long getId() {
        return this.id;
    }

    public String getStoryType() {
        return this.storyType;
    }

    public long getStoryId() {
        return this.storyId;
    }

    public int getFanId() {
        return this.fanId;
    }

    public String getFanName() {
        return this.fanName;
    }
    
    public long getFanImageId() {
        return this.fanImageId;
    }

    public String getComment() {
        return this.comment;
    }
    
    public long getNewDate() {
        return this.newDate;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The listener fires only on a real change, so calling setDeleted(true) twice notifies once.
     * It runs after the field is updated, so isDeleted already returns the new value inside the
     * callback.
     */
    public void setDeleted(boolean newValue) {
        boolean oldValue = deleted;
        this.deleted = newValue;
        if(mDeletionStateListener != null && oldValue != newValue) {
            mDeletionStateListener.onDeletionStateChanged(this, oldValue, newValue);
        }
    }

    /**
     * Sorts in ascending order of new date: a comment dated 1000 comes before one dated 2000, and
     * equal dates compare as 0.
     */
    @Override
    public int compareTo(FeedStoryComment comment) {
        return Long.compare(this.getNewDate(), comment.getNewDate());
    }

    public void setDeletionStateListener(DeletionStateListener listener) {
        mDeletionStateListener = listener;
    }

    public boolean fanIsLinkedToBand() { return fanIsLinkedToBand; }

}
