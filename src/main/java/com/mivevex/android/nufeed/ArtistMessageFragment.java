/*
 * Provides the layout, list view id and adapter that StoryFragment uses for an artist message,
 * with each item shown through a SubscriptionMessageStoryAdapter whose boolean argument is true.
 */
package com.mivevex.android.nufeed;

import android.content.Context;

import com.mivevex.android.R;
import com.mivevex.android.nufeed.adapters.SubscriptionMessageStoryAdapter;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

public class ArtistMessageFragment extends StoryFragment
{
    @Override
    protected int getFragmentLayout()
    {
        return R.layout.artist_message_fragment;
    }

    @Override
    protected int getListViewId()
    {
        return R.id.artist_message_list_view;
    }

    @Override
    protected AdapterItemAdapter getAdapter(Context c, AdapterItem item)
    {
        return new SubscriptionMessageStoryAdapter(c, item, true);
    }
}
