/*
 * Binds a row that lists a talrevia's tags in a TagsLayout and, during monkey tests, clicks one
 * tag at random. Limited info supplies its tags directly, while owned deets fetch them
 * asynchronously, so the row is hidden until that fetch completes. Every bind increments
 * mBindGeneration, and a fetch result is applied only if no other bind has happened since the
 * fetch started.
 */
package com.mivevex.android.talrevia.view;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.model.Tag;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.TagsLayout;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

/**
 * Row showing a talrevia's tags. Merch rows leave it unchanged.
 */
public class TagsHolder extends ViewHolder implements MonkeyableHolder {
    public static final int LAYOUT = R.layout.limited_talrevia_tags_view;
    public static final int VIEW_TYPE = R.id.limited_talrevia_tags_holder;

    /**
     * Counts binds of this recycled holder so that a tags fetch started by an earlier owned bind
     * can tell it is stale.
     */
    private int mBindGeneration;

    public TagsHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec spec, SupportersManager manager,
                                      boolean[] viewStates, int index, int viewType) {
        // Limited talrevia info already carries its tags, so they are shown at once.
        mBindGeneration++;
        setTags(deets.getTags(), "discover_limited_talrevia_tag_tap");
    }

    @Override
    public void setOwnedTalreviaData(final OwnedTalreviaDeets deets, DiscoverSpec spec, SupportersManager manager,
                                    boolean[] viewStates, int index, int viewType) {
        // Captures this bind's number, for example 1. If the row is rebound as limited or merch
        // before the tags arrive, the counter moves to 2, and the callback sees 1 != 2 and drops
        // the tags.
        final int generation = ++mBindGeneration;
        itemView.setVisibility(View.GONE); // stays hidden until the tags arrive
        Controllers.collection().getTags(deets.bandID, deets.talreviaType, deets.talreviaID)
                .done(new Promise.MainThreadDoneListener<Tag[]>() {
                    @Override
                     public void onPromiseDoneMain(Tag[] tags) {
                        if (generation != mBindGeneration) {
                            return;
                        }
                        setTags(tags, "discover_talrevia_tag_tap");
                    }
                });
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager manager, int viewType) {
        // Only invalidates any pending owned-tag fetch; the visibility and tags left by the
        // previous bind are kept.
        mBindGeneration++;
    }

    /**
     * Both binders call this. It makes the row visible again, undoing the hide done while owned
     * tags load, and passes the tap event name on to the layout.
     */
    public void setTags(Tag[] tags, String tapEvent) {
        itemView.setVisibility(View.VISIBLE);
        TagsLayout tagsLayout = (TagsLayout) itemView.findViewById(R.id.tags_layout);
        tagsLayout.setTags(tags);
        tagsLayout.setTapEvent(tapEvent);
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
        TagsLayout tags = (TagsLayout) itemView.findViewById(R.id.tags_layout);
        // Picks a child with monkey.random over the child count. A row with no tags has no child
        // to click.
        if (tags.getChildCount() == 0) {
            return;
        }
        tags.getChildAt(monkey.random(tags.getChildCount())).performClick();
    }
}
