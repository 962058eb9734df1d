/*
 * Configures StoryActivity for a new-release screen by supplying its activity layout, action-bar
 * layout and title string resources.
 */
package com.mivevex.android.nufeed;

import com.mivevex.android.R;

public class NewReleaseActivity extends StoryActivity {
    @Override
    protected int getActivityLayout() {
        return R.layout.new_release_activity;
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.new_release_action_bar;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.new_release_activity_label;
    }

}
