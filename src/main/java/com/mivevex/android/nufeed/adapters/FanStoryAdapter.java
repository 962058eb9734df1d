/*
 * Builds the list rows for one fan story: a header, details and collection scroller always, plus a
 * details row for the chosen collection item, the supported-by rows supplied by
 * CollectedByManager, and a tags row while the collection is expanded at a non-negative snap
 * index. updateIndexes maps each row kind to a position, and getCount, getItemViewType and getView
 * all read those positions, so it must run whenever the expanded state, snap index or supporter
 * count changes. Selections from the scroller holder arrive through mScrollerListener.onShowDeets
 * and changes in the manager through its own listener; both rebuild the indexes and then call
 * notifyDataSetChanged. The details and tags rows resolve the same collection item and look up its
 * track in the feed model chosen at construction.
 */
package com.mivevex.android.nufeed.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.model.feed.Feed;
import com.mivevex.android.model.feed.FeedCollectionItem;
import com.mivevex.android.model.feed.FeedFan;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.IFanStory;
import com.mivevex.android.model.feed.NonFolloweePurchaseFeedStory;
import com.mivevex.android.model.feed.SuggestedFanStory;
import com.mivevex.android.nufeed.views.AdapterViewTypes;
import com.mivevex.android.nufeed.views.CollectedByManager;
import com.mivevex.android.nufeed.views.CollectionScrollerHolder;
import com.mivevex.android.nufeed.views.FanStoryDetailsHolder;
import com.mivevex.android.nufeed.views.FanStoryHeaderViewHolder;
import com.mivevex.android.nufeed.views.TagsHolder;
import com.mivevex.android.nufeed.views.TalreviaDetailsHolder;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class FanStoryAdapter extends AdapterItemAdapter {

    /**
     * Cast from the constructor's context, so that context must be a PlayerApplication; it is only
     * used to pick mFeedModel.
     */
    private final PlayerApplication mApp;
    private final FeedStory mStory;
    /**
     * Suggested fan model for a SuggestedFanStory, main feed model otherwise; resolves a
     * collection item's featuredTrack to its ServerTrackInfo.
     */
    private final Feed mFeedModel;

    /**
     * Seeded from the story's isCollectionExpanded and refreshed from it by the scroller listener;
     * together with mExpandedIndex >= 0 it decides whether the expanded rows exist.
     */
    private boolean mExpanded = false;
    /**
     * Index into the fan's collection copy, after the reorder done in the render methods, of the
     * item whose details and tags are shown; set from the story's snap index, then by onShowDeets.
     */
    private int mExpandedIndex = 0;

    /**
     * Supplies the supported-by rows; its getCount sets how many positions they span and its
     * getViewType gives their view types.
     */
    private CollectedByManager mCollectedByManager;

    private int mCount;

    /**
     * View types getItemViewType can return for a valid position, with the manager's viewTypes
     * covering supporter rows; exposed through getViewTypes.
     */
    private static final ArrayList<Integer> sViewTypes;

    static {
        sViewTypes = new ArrayList<Integer>();
        sViewTypes.add(AdapterViewTypes.FAN_STORY_HEADER_VIEW);
        sViewTypes.add(AdapterViewTypes.FAN_STORY_DETAILS);
        sViewTypes.add(AdapterViewTypes.COLLECTION_SCROLLER);
        sViewTypes.add(AdapterViewTypes.TALREVIA_DETAILS_VIEW);
        sViewTypes.addAll(CollectedByManager.viewTypes);
        sViewTypes.add(AdapterViewTypes.TAGS);
    }

    /**
     * Row positions set by updateIndexes; -1 marks a row that is absent.
     */
    private int mHeaderIndex;
    private int mCollectionIndex;
    private int mDetailsIndex;
    private int mTalreviaDetailsIndex;
    private int mSupportedByStartIndex;
    private int mSupportedByEndIndex;
    private int mTagsIndex;

    /**
     * Fixed rows come first, then the expanded rows in display order. Absent rows get -1, which
     * never equals a real position. Example: expanded, index 0, three supporters gives header 0,
     * details 1, collection 2, talrevia details 3, supported-by 4..6, tags 7, count 8. Collapsed
     * gives count 3.
     */
    private void updateIndexes() {
        int i = 0;
        mHeaderIndex = i++;
        mDetailsIndex = i++;
        mCollectionIndex = i++;

        mTalreviaDetailsIndex = -1;
        // The chosen item's details row needs both the flag and a non-negative index, because the
        // render methods use mExpandedIndex to index the collection array.
        if (mExpanded && mExpandedIndex >= 0) {
            mTalreviaDetailsIndex = i++;
        }
        else {
            mTalreviaDetailsIndex = -1;
        }

        // Supporter rows take one position each, right after the details row; with one supporter,
        // start and end are both 4 and the next free position is 5.
        if (mCollectedByManager != null && mCollectedByManager.getCount() > 0 && mExpanded && mExpandedIndex >= 0) {
            mSupportedByStartIndex = i++;
            mSupportedByEndIndex = mSupportedByStartIndex + mCollectedByManager.getCount() - 1;
            i = mSupportedByEndIndex+1;
        }
        else {
            mSupportedByStartIndex = -1;
            mSupportedByEndIndex = -1;
        }

        // Same condition as the details row, so the tags row appears only alongside it and is the
        // last position assigned.
        if (mExpandedIndex >= 0 && mExpanded) {
            mTagsIndex = i++;
        }
        else {
            mTagsIndex = -1;
        }

        // mCount is one past the last assigned position.
        mCount = i;
    }

    public FanStoryAdapter(Context context, AdapterItem story) {
        super(context, story);
        // Throws ClassCastException unless the context is the PlayerApplication; the story must
        // likewise be both a FeedStory and an IFanStory.
        mApp = (PlayerApplication) context;
        mStory = (FeedStory) story;

        mExpanded = ((IFanStory)story).isCollectionExpanded();
        mExpandedIndex = ((IFanStory)story).getCollectionSnapIndex();

        mFeedModel = story instanceof SuggestedFanStory ? mApp.feed().getSuggestedFanModel() : mApp.feed().getFeedModel();

        // Built without a talrevia; onShowDeets later hands it the selected item through
        // updateDeets.
        mCollectedByManager = new CollectedByManager(context);
        mCollectedByManager.setViewFanEventName("supported_by_tap_feed");
        mCollectedByManager.setBackgroundResource(R.drawable.shadow_footer_middle_notopborder);
        // A change in the supporter list alters how many rows exist, so positions are rebuilt
        // before the list is told to refresh.
        mCollectedByManager.setOnChangedListener(new CollectedByManager.OnChangedListener() {
            @Override
            public void onChanged() {
                updateIndexes();
                notifyDataSetChanged();
            }
        });

        // Positions must exist before the list first calls getCount.
        updateIndexes();
    }

    public static Collection<Integer> getViewTypes() {
        return sViewTypes;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        // Supporter rows carry the manager's view types, so they reach the default branch, which
        // converts the list position to the manager's 0-based index; position 5 with start 4 asks
        // the manager for its second row.
        switch (viewType) {
            case AdapterViewTypes.FAN_STORY_HEADER_VIEW:
                view = renderHeaderView(inflater, convertView, parent);
                break;
            case AdapterViewTypes.FAN_STORY_DETAILS:
                view = renderDetailsView(inflater, convertView, parent);
                break;
            case AdapterViewTypes.TALREVIA_DETAILS_VIEW:
                view = renderTalreviaDetailsView(inflater, convertView, parent);
                break;
            case AdapterViewTypes.COLLECTION_SCROLLER:
                view = renderCollectionScrollerView(inflater, convertView, parent);
                break;
            case AdapterViewTypes.TAGS:
                view = renderTagsView(inflater, convertView, parent);
                break;
            default:
                view = mCollectedByManager.getView(inflater, position-mSupportedByStartIndex, convertView, parent);
                break;
        }

        return view;
    }

    private View renderHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // A fresh view gets a new holder stored as its tag; a recycled view reuses that tag, which
        // assumes it was created by this method for the same view type.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_fan_story_header, parent, false);
            convertView.setTag(new FanStoryHeaderViewHolder(convertView, mStory).setStory(mStory));
        }
        else {
            ((FanStoryHeaderViewHolder) convertView.getTag()).setStory(mStory);
        }

        return convertView;
    }

    private View renderDetailsView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_fan_story_details, parent, false);
            convertView.setTag(new FanStoryDetailsHolder(convertView, mStory).setStory(mStory));
        }
        else {
            ((FanStoryDetailsHolder) convertView.getTag()).setStory(mStory);
        }

        return convertView;
    }

    /**
     * render expanded details
     */
    private View renderTalreviaDetailsView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        TalreviaDetailsHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_talrevia_details_view, parent, false);
            holder = new TalreviaDetailsHolder(convertView, mStory);
            convertView.setTag(holder);
        }
        else {
            holder = (TalreviaDetailsHolder) convertView.getTag();
        }
        // Binding runs for new and reused holders alike, so the holder always shows this adapter's
        // story.
        holder.setStory(mStory);

        IFanStory fanStory = (IFanStory) mStory;
        final FeedFan fan = fanStory.getFan();

        // Sorting a clone leaves the order of fan.collection itself untouched.
        FeedCollectionItem[] collectionData = fan.collection.clone();

        // Only these stories reorder the copy, with items whose talreviaId matches the story's
        // compared as smaller; mExpandedIndex is then read against the reordered copy.
        if (fanStory instanceof NonFolloweePurchaseFeedStory) {
            final NonFolloweePurchaseFeedStory nfps = (NonFolloweePurchaseFeedStory) fanStory;
            Arrays.sort(collectionData, new Comparator<FeedCollectionItem>() {
                @Override
                public int compare(FeedCollectionItem lhs, FeedCollectionItem rhs) {
                    return (lhs.talreviaId == nfps.talreviaId) ? -1 : 0;
                }
            });
        }

        // mExpandedIndex is non-negative here because this row only exists when it is; its upper
        // end comes from the story's snap index or the index passed to onShowDeets.
        FeedCollectionItem item = collectionData[mExpandedIndex];
        ServerTrackInfo track = mFeedModel.getFanCollectionTrack(item.featuredTrack);

        // Type 'a' shows the track's albumTitle as the title, any other type shows the track
        // title; featuredTrack and artist come from the track in both cases.
        String title = (item.talreviaType == 'a') ? track.albumTitle : track.title;
        String featuredTrack = track.title;
        String artist = track.bandName;

        TalreviaDetailsHolder.TalreviaDetails deets = new TalreviaDetailsHolder.TalreviaDetails(item.talreviaType, item.talreviaId, title, featuredTrack, artist, item.bandId, item.itemURL, fanStory.getFromValue(), true, item.isPreorder, item.getPurchaseInfo(), item.getPurchasableMetadata());
        holder.setTalrevia(deets);

        return convertView;
    }

    /**
     * Holder of the most recently bound scroller row; replaced on each render.
     */
    private CollectionScrollerHolder mCollectionScrollerHolder;

    /**
     * One instance shared by every scroller holder this adapter binds, so callbacks from any of
     * them update this adapter's state.
     */
    private CollectionScrollerHolder.ScrollerListener mScrollerListener = new CollectionScrollerHolder.ScrollerListener() {
        @Override
        public void onExpanded(View v) {
            // Only refreshes the flag; the row layout changes at the next updateIndexes, such as
            // the one in onShowDeets or in the manager's change listener.
            mExpanded = ((IFanStory)mStory).isCollectionExpanded();
        }

        @Override
        public void onShowDeets(int index, FeedCollectionItem item) {
            mExpanded = ((IFanStory)mStory).isCollectionExpanded();
            // Selecting an item moves the details and tags rows to that item.
            mExpandedIndex = index;

            // A null item leaves the manager on its previous talrevia while positions are still
            // rebuilt below.
            if (item != null) {
                mCollectedByManager.updateDeets(null, item.talreviaType, item.talreviaId, true);
            }

            // Positions are rebuilt first so getCount already reflects the new expanded state when
            // the list refreshes.
            updateIndexes();
            notifyDataSetChanged();
        }
    };

    private View renderCollectionScrollerView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        mCollectionScrollerHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_collection_scroller, parent, false);
            mCollectionScrollerHolder = new CollectionScrollerHolder(convertView, mStory);
            mCollectionScrollerHolder.setStory(mStory);
            convertView.setTag(mCollectionScrollerHolder);
        }
        else {
            mCollectionScrollerHolder = (CollectionScrollerHolder) convertView.getTag();
            mCollectionScrollerHolder.setStory(mStory);
        }

        // Reattached on every bind, recycled views included, so the holder always reports to this
        // adapter.
        mCollectionScrollerHolder.setExpansionListener(mScrollerListener);

        return convertView;
    }

    private View renderTagsView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        IFanStory fanStory = (IFanStory) mStory;
        final FeedFan fan = fanStory.getFan();

        // Must pick the item the same way as renderTalreviaDetailsView, or tags would belong to a
        // different item than the details row above.
        FeedCollectionItem[] collectionData = fan.collection.clone();

        if (fanStory instanceof NonFolloweePurchaseFeedStory) {
            final NonFolloweePurchaseFeedStory nfps = (NonFolloweePurchaseFeedStory) fanStory;
            Arrays.sort(collectionData, new Comparator<FeedCollectionItem>() {
                @Override
                public int compare(FeedCollectionItem lhs, FeedCollectionItem rhs) {
                    return (lhs.talreviaId == nfps.talreviaId) ? -1 : 0;
                }
            });
        }

        FeedCollectionItem item = collectionData[mExpandedIndex];
        ServerTrackInfo track = mFeedModel.getFanCollectionTrack(item.featuredTrack);

        TagsHolder tag;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_tags_view, parent, false);
            tag = new TagsHolder(convertView, mStory);
            tag.setStory(mStory);
            convertView.setTag(tag);
        }
        else {
            tag = (TagsHolder) convertView.getTag();
            tag.setStory(mStory);
        }

        // Tags come from the featured track of the same selected item as the details row.
        tag.setTags(track.tags);
        // Tags is always the last row here, so it always takes the bottom footer background.
        tag.setBackground(R.drawable.shadow_footer_bottom);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Checked in row order; absent rows hold -1, which no real position matches, and a -1..-1
        // supporter range rejects every non-negative position. A position matching no row yields
        // -1.
        return ((position == mHeaderIndex) ? AdapterViewTypes.FAN_STORY_HEADER_VIEW
                : (position == mDetailsIndex) ? AdapterViewTypes.FAN_STORY_DETAILS
                : (position == mCollectionIndex) ? AdapterViewTypes.COLLECTION_SCROLLER
                : (position == mTalreviaDetailsIndex) ? AdapterViewTypes.TALREVIA_DETAILS_VIEW
                : (position >= mSupportedByStartIndex && position <= mSupportedByEndIndex) ? mCollectedByManager.getViewType(position-mSupportedByStartIndex)
                : (position == mTagsIndex) ? AdapterViewTypes.TAGS
                : -1);
    }

    @Override
    public void destroy() {

    }
}
