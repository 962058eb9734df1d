/*
 * Lays out one followee-subscription feed story as a run of list rows: a header, a "why" row only
 * when the story's why text is non-empty, a details row, then any number of rows delegated to
 * CollectedByManager. updateIndexes gives each row a position and sets the total count.
 * getItemViewType maps a position back to a row kind, and getView uses that kind to pick a render
 * method that inflates or reuses a view and its holder. When the manager reports a change,
 * positions are recomputed before the list is notified, so the count and the row kinds stay in
 * step. getItem returns the same story for every position.
 */
package com.mivevex.android.nufeed.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FolloweeSubscriptionFeedStory;
import com.mivevex.android.nufeed.views.AdapterViewTypes;
import com.mivevex.android.nufeed.views.CollectedByManager;
import com.mivevex.android.nufeed.views.HeaderViewHolder;
import com.mivevex.android.nufeed.views.SubscriptionStoryDetailsHolder;
import com.mivevex.android.nufeed.views.TalreviaStoryWhyHolder;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class FolloweeSubscriptionStoryAdapter extends AdapterItemAdapter {
    /**
     * Filled once in the static block below. getViewTypes hands out this same list, so callers
     * also see the types the manager declares.
     */
    public static final ArrayList<Integer> sStoryTypes = new ArrayList<>();

    static {
        // header, why and details view types, followed by the supported-by view types
        sStoryTypes.add(AdapterViewTypes.HEADER_VIEW);
        sStoryTypes.add(AdapterViewTypes.TALREVIA_STORY_WHY);
        sStoryTypes.add(AdapterViewTypes.SUBSCRIPTION_DETAILS_VIEW);
        // The manager's own row types are appended at class load, so they count as types this
        // adapter can return from getItemViewType.
        sStoryTypes.addAll(CollectedByManager.viewTypes);
    }

    public static Collection<Integer> getViewTypes() {
        return sStoryTypes;
    }

    private final FolloweeSubscriptionFeedStory mStory;

    /**
     * Total number of rows, set only by updateIndexes.
     */
    private int mCount;
    private final PlayerApplication mApp;
    /**
     * Row positions are computed by updateIndexes. A value of -1 marks a row that is absent, and
     * that value never equals a real position.
     */
    private int mHeaderIndex;
    private int mWhyIndex;
    private int mDetailsIndex;
    private int mSupportedByStartIndex;
    private int mSupportedByEndIndex;
    private final CollectedByManager mCollectedByManager;

    public FolloweeSubscriptionStoryAdapter(Context applicationContext, AdapterItem storyData) {
        super(applicationContext, storyData);
        mApp = (PlayerApplication) applicationContext.getApplicationContext();
        mStory = (FolloweeSubscriptionFeedStory) storyData;
        // The manager must exist before updateIndexes runs below, because the supported-by range
        // is sized from its getCount.
        mCollectedByManager = new CollectedByManager(applicationContext, Long.valueOf(mStory.fan.fanId), mStory.talreviaType, mStory.talreviaId, true);
        mCollectedByManager.setViewFanEventName("supported_by_tap_feed");
        mCollectedByManager.setOnChangedListener(new CollectedByManager.OnChangedListener() {
            @Override
            public void onChanged() {
                // Positions are recomputed before notifyDataSetChanged, so the list never reads a
                // stale count or range after the manager's rows change.
                updateIndexes();
                notifyDataSetChanged();
            }
        });

        // Without this first pass mCount stays 0 and the adapter shows no rows.
        updateIndexes();
    }

    /**
     * Assigns positions in a fixed order: header, optional why, details, then the supported-by
     * block. For example, with why text present and a manager count of 3, the header is 0, why is
     * 1, details is 2, supported-by covers 3..5 and the count is 6. Without why text the same
     * story gives 0, -, 1, 2..4 and a count of 5.
     */
    public void updateIndexes() {
        mCount = 0;
        mHeaderIndex = -1;
        mWhyIndex = -1;
        mDetailsIndex = -1;
        mSupportedByStartIndex = -1;
        mSupportedByEndIndex = -1;

        mHeaderIndex = mCount++;

        if (mStory.why != null && !mStory.why.isEmpty()) {
            mWhyIndex = mCount++;
        }

        mDetailsIndex = mCount++;

        if (mCollectedByManager != null && mCollectedByManager.getCount() > 0) {
            // mCount is bumped here but then overwritten two lines down. Either way the count ends
            // just past the last supported-by row.
            mSupportedByStartIndex = mCount++;
            mSupportedByEndIndex = mSupportedByStartIndex + mCollectedByManager.getCount() - 1;
            mCount = mSupportedByEndIndex + 1;
        } else {
            // Both bounds at -1 make the range test in getItemViewType fail for every non-negative
            // position.
            mSupportedByStartIndex = -1;
            mSupportedByEndIndex = -1;
        }
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        return mStory;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int viewType = getItemViewType(position);
        switch (viewType) {
            case AdapterViewTypes.HEADER_VIEW:
                view = renderHeaderView(inflater, v, parent);
                break;
            case AdapterViewTypes.TALREVIA_STORY_WHY:
                view = renderWhyView(inflater, v, parent);
                break;
            case AdapterViewTypes.SUBSCRIPTION_DETAILS_VIEW:
                view = renderDetailsView(inflater, v, parent);
                break;
            default:
                // Any type other than the three fixed ones belongs to the manager, which is given
                // an index relative to its block. For example, with a start of 3, position 4
                // becomes index 1.
                int index = position - mSupportedByStartIndex;
                view = mCollectedByManager.getView(inflater, index, v, parent);
        }
        return view;
    }

    /**
     * A null view is inflated and tagged with a new holder. A recycled view's tag is cast back to
     * HeaderViewHolder, which relies on the list only recycling views of the same type. setStory
     * runs on both paths, so a reused view shows this story.
     */
    private View renderHeaderView(LayoutInflater inflater, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.feed_story_header_view, parent, false);

            HeaderViewHolder headerHolder = new HeaderViewHolder(v, mStory);
            headerHolder.setStory(mStory);
            v.setTag(headerHolder);
        } else {
            HeaderViewHolder headerHolder = (HeaderViewHolder) v.getTag();
            headerHolder.setStory(mStory);
        }
        return v;
    }

    private View renderWhyView(LayoutInflater inflater, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.feed_talrevia_story_why, parent, false);

            TalreviaStoryWhyHolder whyHolder = new TalreviaStoryWhyHolder(v, mStory);
            whyHolder.setStory(mStory);
            v.setTag(whyHolder);
        } else {
            TalreviaStoryWhyHolder whyHolder = (TalreviaStoryWhyHolder) v.getTag();
            whyHolder.setStory(mStory);
        }
        return v;
    }

    private View renderDetailsView(LayoutInflater inflater, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.feed_subscription_details_view, parent, false);

            SubscriptionStoryDetailsHolder detailsHolder = new SubscriptionStoryDetailsHolder(v, mStory);
            detailsHolder.setStory(mStory);
            v.setTag(detailsHolder);
        } else {
            SubscriptionStoryDetailsHolder detailsHolder = (SubscriptionStoryDetailsHolder) v.getTag();
            detailsHolder.setStory(mStory);
        }
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        // The position is checked against each fixed row in order, then against the supported-by
        // range. A position that matches nothing yields -1.
        int type = -1;
        if (position == mHeaderIndex) {
            type = AdapterViewTypes.HEADER_VIEW;
        } else if (position == mWhyIndex) {
            type = AdapterViewTypes.TALREVIA_STORY_WHY;
        } else if (position == mDetailsIndex) {
            type = AdapterViewTypes.SUBSCRIPTION_DETAILS_VIEW;
        } else if (position >= mSupportedByStartIndex && position <= mSupportedByEndIndex) {
            int index = position - mSupportedByStartIndex;
            // The manager decides the type of each supported-by row, so that block can contain
            // several view types.
            type = mCollectedByManager.getViewType(index);
        }
        return type;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setDisableVerticalScrollParent(DisableableScroller disableVerticalScrollParent) {
        // Only the manager receives the scroller. The header, why and details rows do not.
        mCollectedByManager.setDisableVerticalScrollParent(disableVerticalScrollParent);
    }
}
