/*
 * Swipe refresh handler for the message inbox: it runs the base refresh and then clears the seen
 * messages.
 */
package com.mivevex.android.home.widget;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivevex.android.home.model.StorySource;
import api.Controllers;

public class MessageInboxSwipeRefreshListener extends SwipeRefreshListener
{
    public MessageInboxSwipeRefreshListener(SwipeRefreshLayout refresher, StorySource storySource)
    {
        super(refresher, storySource);
    }

    @Override
    public void onRefresh()
    {
        // Clearing does not wait for the update's completion listener, and it runs even when the
        // base call found the layout gone and did nothing.
        super.onRefresh();

        Controllers.getMessageController().clearSeenMessages();
    }
}
