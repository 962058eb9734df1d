package com.mivevex.android.nufeed.adapters;

import android.content.Context;

import com.mivevex.android.widget.list.AdapterItem;

/**
 * Uses the parent's rows and view types unchanged; the story must be a TalreviaFeedStory.
 */
public class DiscoverFollowStoryAdapter extends FolloweePurchaseStoryAdapter {
    public DiscoverFollowStoryAdapter(Context context, AdapterItem story) {
        super(context, story);
    }
}
