/*
 * Non-followee purchase stories are rendered entirely by FanStoryAdapter. This subclass only
 * forwards its constructor arguments.
 */
package com.mivevex.android.nufeed.adapters;

import android.content.Context;

import com.mivevex.android.widget.list.AdapterItem;

public class NonFolloweePurchaseStoryAdapter extends FanStoryAdapter {

    public NonFolloweePurchaseStoryAdapter(Context applicationContext, AdapterItem storyData) {
        super(applicationContext, storyData);
    }
}
