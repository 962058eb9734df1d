/*
 * Contract for stories that can carry comments, giving the key, type, id, count and image ids
 * needed to load and show them.
 */
package com.mivevex.android.model.feed;

public interface ICommentWorthyFeedStory {

    String getStoryCommentsKey();
    String getStoryType();
    Long getStoryId();
    int getCommentsCount();
    void setCommentsCount(int count);
    long getServiceId();
    long getBandImageId();

}
