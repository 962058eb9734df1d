/*
 * New-release stories reuse FolloweePurchaseStoryAdapter's rows and rendering unchanged, passing
 * the context and story straight through.
 */
package com.mivevex.android.nufeed.adapters;

import android.content.Context;

import com.mivevex.android.widget.list.AdapterItem;

public class NewReleaseStoryAdapter extends FolloweePurchaseStoryAdapter {

    public NewReleaseStoryAdapter(Context applicationContext, AdapterItem storyData) {
        super(applicationContext, storyData);
    }
}
