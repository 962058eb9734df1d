/*
 * Shows a collection item's tags in a TagsLayout, or collapses the layout to nothing when the item
 * has none. When monkey testing, it clicks one tag view picked at random.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.android.model.Tag;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.widget.TagsLayout;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

public class TagsHolder extends CollectionWishlistViewHolder implements MonkeyableHolder {

    public static final int VIEW_TYPE = R.id.feed_story_tags;
    public static final int LAYOUT = R.layout.feed_tags_view;

    private final TagsLayout mTagsLayout;

    public TagsHolder(View itemView) {
        super(itemView);
        mTagsLayout = itemView.findViewById(R.id.tags_layout);
    }

    @Override
    public void bind(Context ctx, int version, @NonNull FanBio fanBio, @NonNull FanCollectionItem item,
                     @Nullable FanTrack track, SupportersManager supportersManager) {

        Tag[] tags = item.getTags();
        // item.getTags() must not be null, since its length is read directly.
        if (tags.length == 0) {
            // resize the view to zero height
            mTagsLayout.setPadding(0, 0, 0, 0);
            // Removes tag views left from a previous bind so a recycled holder shows no stale
            // tags.
            mTagsLayout.removeAllViews();
        } else {
            // resize the view to fit the tags
            mTagsLayout.setPadding(0, (int) Controllers.views().dipToPixels(10), 0, 0);
            mTagsLayout.setTags(tags);
            // Taps on the tags are recorded under this event name.
            mTagsLayout.setTapEvent("discover_fan_collection_tag_tap");
        }
    }

    @Override
    public void monkeyTestAction(MonkeyController controller) {
        // Skips the action when no tag views exist, as after the empty branch of bind, so there is
        // no child to pick.
        if (mTagsLayout.getChildCount() == 0) {
            return;
        }
        mTagsLayout.getChildAt(controller.random(mTagsLayout.getChildCount())).performClick();
    }
}
