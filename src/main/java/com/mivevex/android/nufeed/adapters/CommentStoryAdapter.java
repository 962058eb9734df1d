/*
 * Declares setters for two Runnable callbacks and a getter returning an int index.
 */
package com.mivevex.android.nufeed.adapters;

public interface CommentStoryAdapter {
    public void setOnPreviousCommentsLoadingListener(Runnable listener);
    public void setOnCommentsReadyListener(Runnable listener);
    public int getCommentCountIndex();
}
