/*
 * Specializes StoryFragment for new-release stories: it supplies the fragment layout and shows the
 * story item through a new SubscriptionNewReleaseStoryAdapter created on each call, passing true
 * as its third argument.
 */
package com.mivevex.android.nufeed;

import android.content.Context;

import com.mivevex.android.R;
import com.mivevex.android.nufeed.adapters.SubscriptionNewReleaseStoryAdapter;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

public class NewReleaseFragment extends StoryFragment {
    @Override
    protected int getFragmentLayout() {
        return R.layout.new_release_fragment;
    }

    @Override
    protected AdapterItemAdapter getAdapter(Context c, AdapterItem item) {
        return new SubscriptionNewReleaseStoryAdapter(c, item, true);
    }

}
