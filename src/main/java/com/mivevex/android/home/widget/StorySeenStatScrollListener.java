/*
 * Records a view stat for each story visible when feed scrolling stops, at most once per story
 * token. onScrollStateChanged waits for the idle state, then triggerSeenStatEvents walks the
 * visible positions of a LinearLayoutManager and checks each story against the seen set.
 */
package com.mivevex.android.home.widget;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stats.StatsController;

import com.mivevex.android.home.view.StoryContainerHolder;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.data.Token;

import java.util.LinkedHashSet;
import java.util.Set;

public class StorySeenStatScrollListener extends RecyclerView.OnScrollListener
{
    /**
     * Tokens of stories already recorded; they stay for the listener's whole life, so a story
     * scrolled away and back is not counted again.
     */
    private Set<Token> mSeenTokens = new LinkedHashSet<>(20);

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
        if (newState == RecyclerView.SCROLL_STATE_IDLE)
        {
            RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
            // Other layout managers get no stats, since first and last visible positions come from
            // LinearLayoutManager.
            if (mgr instanceof LinearLayoutManager)
            {
                triggerSeenStatEvents(recyclerView, (LinearLayoutManager)mgr);
            }
        }
    }

    private void triggerSeenStatEvents(RecyclerView rv, LinearLayoutManager llm)
    {
        int firstPosition = llm.findFirstVisibleItemPosition();
        int lastPosition = llm.findLastVisibleItemPosition();

        if (firstPosition != RecyclerView.NO_POSITION && lastPosition != RecyclerView.NO_POSITION)
        {
            // Example: with positions 3 to 6 visible and the story at 4 already recorded on an
            // earlier stop, only stories at 3, 5 and 6 are recorded.
            for (int i = firstPosition; i <= lastPosition && i != RecyclerView.NO_POSITION; i++)
            {
                RecyclerView.ViewHolder holder = rv.getChildViewHolder(llm.findViewByPosition(i));
                // Rows that are not story containers, or that hold no story, are skipped.
                if (holder instanceof StoryContainerHolder)
                {
                    Story s = ((StoryContainerHolder)holder).getStory();
                    if (s != null && !mSeenTokens.contains(s.getStoryToken()))
                    {
                        // The stat is chosen by story type, so it records which kind of story was
                        // seen, not which story.
                        StatsController.getInstance().recordEvent(FeedStory.viewStatForType(s.getStoryType()));
                        mSeenTokens.add(s.getStoryToken());
                    }
                }
            }
        }
    }
}
