/*
 * Connects FeaturedTalreviaHeaderHolder to its layout. The constructor finds the three required
 * text views in the source view by id and type and stores them in the holder's fields. unbind
 * clears those fields and the target, and a second unbind throws IllegalStateException because the
 * target is already null.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;

import butterknife.internal.Utils;

public class FeaturedTalreviaHeaderHolder_ViewBinding implements Unbinder {
    private FeaturedTalreviaHeaderHolder target;

    public FeaturedTalreviaHeaderHolder_ViewBinding(FeaturedTalreviaHeaderHolder target, View source) {
        this.target = target;

        target.mStoryType = Utils.findRequiredViewAsType(source, R.id.story_type, "field 'mStoryType'", TextView.class);
        target.mStoryDate = Utils.findRequiredViewAsType(source, R.id.story_date, "field 'mStoryDate'", TextView.class);
        target.mStoryGenre = Utils.findRequiredViewAsType(source, R.id.story_genre, "field 'mStoryGenre'", TextView.class);
    }

    @Override
    public void unbind() {
        FeaturedTalreviaHeaderHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mStoryType = null;
        target.mStoryDate = null;
        target.mStoryGenre = null;
    }
}
