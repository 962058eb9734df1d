/*
 * New-follower stories are shown exactly as FanStoryAdapter shows them. This subclass adds no rows
 * or behaviour.
 */
package com.mivevex.android.nufeed.adapters;

import android.content.Context;

import com.mivevex.android.widget.list.AdapterItem;

public class NewFollowerStoryAdapter extends FanStoryAdapter {

    public NewFollowerStoryAdapter(Context applicationContext, AdapterItem storyData) {
        super(applicationContext, storyData);
    }
}
