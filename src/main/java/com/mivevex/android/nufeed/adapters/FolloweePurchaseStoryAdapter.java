/*
 * Builds the list rows for one talrevia story: header, an optional why row, art, details, one row
 * per supporter from CollectedByManager, and tags. updateIndexes assigns each row a position, and
 * getCount, getItemViewType and getView read those positions, so it runs at construction and
 * whenever the manager reports a change, followed there by notifyDataSetChanged. The manager is
 * created for the story's talrevia type and id, with the fan's id only for a
 * FolloweePurchaseFeedStory, and it also receives the vertical scroll parent. Each row view keeps
 * its holder in its tag and rebinds it to the story on every render.
 */
package com.mivevex.android.nufeed.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.model.feed.FolloweePurchaseFeedStory;
import com.mivevex.android.model.feed.TalreviaFeedStory;
import com.mivevex.android.nufeed.views.AdapterViewTypes;
import com.mivevex.android.nufeed.views.CollectedByManager;
import com.mivevex.android.nufeed.views.HeaderViewHolder;
import com.mivevex.android.nufeed.views.TagsHolder;
import com.mivevex.android.nufeed.views.TalreviaArtHolder;
import com.mivevex.android.nufeed.views.TalreviaDetailsHolder;
import com.mivevex.android.nufeed.views.TalreviaStoryWhyHolder;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Rows for a talrevia story: header, optional why, art, details, supported-by rows, then tags last.
 */
public class FolloweePurchaseStoryAdapter extends AdapterItemAdapter {

    /**
     * Cast in the constructor, so the story must be a TalreviaFeedStory; its why, talreviaType and
     * talreviaId decide the rows and configure the manager.
     */
    private final TalreviaFeedStory mStory;

    private CollectedByManager mCollectedByManager;
    /**
     * Positions stay -1 while their row is absent; updateIndexes fills them.
     */
    private int mCount;
    private int mHeaderIndex = -1;
    private int mWhyIndex = -1;
    private int mArtIndex = -1;
    private int mDetailsIndex = -1;
    private int mSupportedByStartIndex = -1;
    private int mSupportedByEndIndex = -1;
    private int mTagsIndex = -1;

    /**
     * View types getItemViewType can return for a valid position, with the manager's viewTypes
     * covering supporter rows; returned by getViewTypes.
     */
    public static final ArrayList<Integer> sStoryTypes;

    static {
        sStoryTypes = new ArrayList<Integer>();
        sStoryTypes.add(AdapterViewTypes.HEADER_VIEW);
        sStoryTypes.add(AdapterViewTypes.TALREVIA_STORY_WHY);
        sStoryTypes.add(AdapterViewTypes.TALREVIA_ART);
        sStoryTypes.add(AdapterViewTypes.TALREVIA_DETAILS_VIEW);
        sStoryTypes.addAll(CollectedByManager.viewTypes);
        sStoryTypes.add(AdapterViewTypes.TAGS);
    }

    public FolloweePurchaseStoryAdapter(Context context, AdapterItem story) {
        super(context, story);
        mStory =  (TalreviaFeedStory) story;

        // Only a FolloweePurchaseFeedStory has a fan whose id is passed on, boxed as a Long; other
        // stories pass null in that place.
        if (story instanceof FolloweePurchaseFeedStory) {
            mCollectedByManager = new CollectedByManager(context, Long.valueOf(((FolloweePurchaseFeedStory) story).getFan().fanId), mStory.talreviaType, mStory.talreviaId, true);
        }
        else {
            mCollectedByManager = new CollectedByManager(context, null, mStory.talreviaType, mStory.talreviaId, true);
        }
        mCollectedByManager.setViewFanEventName("supported_by_tap_feed");
        // Supporter count changes shift the tags row, so positions are rebuilt before the refresh.
        mCollectedByManager.setOnChangedListener(new CollectedByManager.OnChangedListener() {
            @Override
            public void onChanged() {
                updateIndexes();
                notifyDataSetChanged();
            }
        });

        updateIndexes();
    }

    /**
     * Resets every position to -1 first so a row that disappears, such as supporters dropping to
     * zero, keeps no stale position. Example: a why text and two supporters give header 0, why 1,
     * art 2, details 3, supporters 4..5, tags 6, count 7; with neither, header 0, art 1, details
     * 2, tags 3, count 4. Outside callers must follow it with notifyDataSetChanged for the list to
     * see a new count.
     */
    public void updateIndexes() {
        mCount = 0;
        mHeaderIndex = -1;
        mWhyIndex = -1;
        mArtIndex = -1;
        mDetailsIndex = -1;
        mSupportedByStartIndex = -1;
        mSupportedByEndIndex = -1;
        mTagsIndex = -1;

        mHeaderIndex = mCount++;

        // A null or empty why text produces no why row.
        if (mStory.why != null && !mStory.why.isEmpty()) {
            mWhyIndex = mCount++;
        }

        mArtIndex = mCount++;
        mDetailsIndex = mCount++;

        // The supporter count decides whether these rows exist; one supporter makes start and end
        // equal.
        if (mCollectedByManager != null && mCollectedByManager.getCount() > 0) {
            mSupportedByStartIndex = mCount++;
            mSupportedByEndIndex = mSupportedByStartIndex+mCollectedByManager.getCount() - 1;
            // mCount now sits just past the last supporter row, which is where tags go.
            mCount = mSupportedByEndIndex+1;
        }

        // The tags row is always present and always last.
        mTagsIndex = mCount++;
    }

    public static Collection<Integer> getViewTypes() {
        return sStoryTypes;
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
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final int viewType = getItemViewType(position);
        View view;

        switch (viewType) {
            case AdapterViewTypes.HEADER_VIEW:
                view = renderHeaderView(inflater, convertView, parent);
                break;
            case AdapterViewTypes.TALREVIA_STORY_WHY:
                view = renderWhyView(inflater, convertView, parent);
                break;
            case AdapterViewTypes.TALREVIA_ART:
                view = renderTalreviaArtView(inflater, convertView, parent);
                break;
            case AdapterViewTypes.TALREVIA_DETAILS_VIEW:
                view = renderDetailsView(inflater, convertView, parent);
                break;
            case AdapterViewTypes.TAGS:
                view = renderTagsView(inflater, convertView, parent);
                break;
            // Supporter rows carry the manager's view types, so they reach this branch with the
            // position made relative to mSupportedByStartIndex.
            default:
                view = mCollectedByManager.getView(inflater, position-mSupportedByStartIndex, convertView, parent);
                break;
        }

        return view;
    }

    private View renderHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // A fresh view gets a new holder stored as its tag; a recycled view reuses that tag, which
        // assumes it was created here for the same view type.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_story_header_view, parent, false);
            convertView.setTag(new HeaderViewHolder(convertView, mStory).setStory(mStory));
        }
        else {
            ((HeaderViewHolder) convertView.getTag()).setStory(mStory);
        }

        return convertView;
    }

    private View renderWhyView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_talrevia_story_why, parent, false);
            convertView.setTag(new TalreviaStoryWhyHolder(convertView, mStory).setStory(mStory));
        }
        else {
            ((TalreviaStoryWhyHolder) convertView.getTag()).setStory(mStory);
        }

        return convertView;
    }

    private View renderTalreviaArtView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_talrevia_art_view, parent, false);
            convertView.setTag(new TalreviaArtHolder(convertView, mStory).setStory(mStory));
        }
        else {
            ((TalreviaArtHolder) convertView.getTag()).setStory(mStory);
        }

        return convertView;
    }

    private View renderDetailsView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_talrevia_details_view, parent, false);
            convertView.setTag(new TalreviaDetailsHolder(convertView, mStory).setStory(mStory));
        }
        else {
            ((TalreviaDetailsHolder) convertView.getTag()).setStory(mStory);
        }

        return convertView;
    }

    private View renderTagsView(LayoutInflater inflater, View convertView, ViewGroup parent) {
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

        // With no supporter rows, tags follow details directly and use the plain footer; otherwise
        // they use the bottom variant below the supporter rows.
        if (mCollectedByManager.getCount() == 0) {
            tag.setBackground(R.drawable.shadow_footer);
        }
        else {
            tag.setBackground(R.drawable.shadow_footer_bottom);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Absent rows hold -1 and match no real position; a position matching no row yields -1.
        return ((position == mHeaderIndex) ? AdapterViewTypes.HEADER_VIEW
                : (position == mWhyIndex) ? AdapterViewTypes.TALREVIA_STORY_WHY
                : (position == mArtIndex) ? AdapterViewTypes.TALREVIA_ART
                : (position == mDetailsIndex) ? AdapterViewTypes.TALREVIA_DETAILS_VIEW
                : (position >= mSupportedByStartIndex && position <= mSupportedByEndIndex) ? mCollectedByManager.getViewType(position-mSupportedByStartIndex)
                : (position == mTagsIndex) ? AdapterViewTypes.TAGS
                : -1);
    }

    @Override
    public void destroy() {}

    /**
     * Forwards to the manager, the only part of this adapter that takes the scroll parent.
     */
    @Override
    public void setDisableVerticalScrollParent(DisableableScroller parent) {
        mCollectedByManager.setDisableVerticalScrollParent(parent);
    }
}
