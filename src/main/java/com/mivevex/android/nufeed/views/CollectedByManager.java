/*
 * Turns an asynchronously fetched list of reviews of one talrevia into adapter-style rows.
 * updateDeets starts a request through the collected-by store. On success the result is split by
 * whether it has a why and sorted. updateCount then lays out row positions, and the listener is
 * told. getCount, getViewType and getView only read that layout, and they collapse to one loading
 * row while mLoading is set. Each render call reuses its convertView and reads the row's holder
 * from the view tag. The expanded flag is kept in the store per talrevia, so it survives
 * recreation of the manager.
 */
package com.mivevex.android.nufeed.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import app.data.CollectedByStore;
import com.mivevex.android.model.feed.CollectedByDeets;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.CollectedByView;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.HorizontalListView;

import api.Controllers;
import app.stats.StatsController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the "collected by" rows for one talrevia in this order: header, justified reviews (those
 * with a why), an optional expander, and one supporters row for the unjustified ones. Positions
 * are local and 0-based, and they are rebuilt by updateCount.
 */
public class CollectedByManager {

    /**
     * The five codes getViewType can return besides -1, filled once by the static block below. An
     * adapter that hosts these rows can use it to count or check the types.
     */
    public static ArrayList<Integer> viewTypes;
    /**
     * Number of justified reviews shown while the list is collapsed.
     */
    private static final int JUSTIFIED_DEFAULT_COUNT = 3;

    private final TellaTo mApp;
    private final Context mContext;
    private boolean mLoading;
    private long mTalreviaId;
    private char mTalreviaType;
    private boolean mRemote;
    private boolean mShowAll;
    private String mViewFanEventName;

    public interface OnChangedListener {
        void onChanged();
    }

    private Long mStoryFanId;
    private final ArrayList<CollectedByDeets.ReviewData> mJustifiedReviews;
    private final ArrayList<CollectedByDeets.ReviewData> mUnjustifiedReviews;

    private Promise<CollectedByDeets.ReviewData[]> mDeetsPromise = null;
    private OnChangedListener mListener;
    private int mCount = 0;
    /**
     * Positions of each row kind within this manager's rows. -1 means the row is absent, and
     * updateCount recomputes them.
     */
    private int mHeaderIndex = -1;
    private int mReviewsStartIndex = -1;
    private int mReviewsEndIndex = -1;
    private int mExpandIndex = -1;
    private int mSupportersIndex = -1;
    private int mHeaderPaddingTop;
    /**
     * The list is only collapsed when it exceeds the default count by more than this. With 3 and
     * 3, that means 7 or more justified reviews.
     */
    private int mMeatyRevealThreshold;
    /**
     * Held weakly so this manager does not keep the scroller alive. get() may return null, and
     * that null is handed on to the supporters holder as is.
     */
    private WeakReference<? extends DisableableScroller> mDisableScroller = new WeakReference<DisableableScroller>(null);
    private SupportersHolder mSupportersHolder;
    /**
     * The background for the top rows. The header's top padding depends on whether this is still
     * the default drawable.
     */
    private int mTopBackgroundResource = R.drawable.shadow_footer_middle;

    static {
        viewTypes = new ArrayList<Integer>();
        viewTypes.add(AdapterViewTypes.COLLECTED_BY_FAN_REVIEW);
        viewTypes.add(AdapterViewTypes.COLLECTED_BY_EXPANDER);
        viewTypes.add(AdapterViewTypes.COLLECTED_BY_SUPPORTERS);
        viewTypes.add(AdapterViewTypes.COLLECTED_BY_LOADING);
        viewTypes.add(AdapterViewTypes.COLLECTED_BY_HEADER);
    }

    /**
     * No fetch starts here. Both lists are empty and the count is 0 until updateDeets is called.
     */
    public CollectedByManager(Context context) {
        mContext = context;
        mMeatyRevealThreshold = 3;
        mApp = (TellaTo) context.getApplicationContext();
        mStoryFanId = null;
        mJustifiedReviews = new ArrayList<CollectedByDeets.ReviewData>();
        mUnjustifiedReviews = new ArrayList<CollectedByDeets.ReviewData>();
    }

    /**
     * A null storyFanId keeps every reviewer. A non-null one drops that fan's own review.
     */
    public CollectedByManager(Context context, Long storyFanId, char talreviaType, long talreviaId, boolean mayBeRemote) {
        this(context);
        updateDeets(storyFanId, talreviaType, talreviaId, mayBeRemote);
    }

    /**
     * The primitive id is boxed into the nullable form, and the fetch may always go remote.
     */
    public CollectedByManager(Context context, long storyFanId, char talreviaType, long talreviaId) {
        this(context, storyFanId, talreviaType, talreviaId, true);
    }

    public void setViewFanEventName(String eventName){
        mViewFanEventName = eventName;
    }

    /**
     * The lists are not cleared here, so earlier reviews stay in place until the new result or
     * failure replaces them. Meanwhile the callback's onBegin and onFinish toggle the loading row.
     */
    public void updateDeets(Long storyFanId, char talreviaType, long talreviaId, boolean mayBeRemote) {
        mStoryFanId = storyFanId;
        mTalreviaType = talreviaType;
        mTalreviaId = talreviaId;
        mRemote = mayBeRemote;
        // Expanded state lives in the controller, keyed by talrevia, so it outlives this manager.
        // It is read again when data arrives, because the expander may have been tapped in the
        // meantime.
        mShowAll = Controllers.getCollectedByStore().isExpanded(talreviaType, talreviaId);

        // The earlier request is cancelled first, so only the latest talrevia's result fills the
        // lists.
        if(mDeetsPromise != null){
            mDeetsPromise.clear();
        }

        // The callback only drives the loading flag. Its onSuccess and onFailure are empty because
        // the data is handled by the promise listeners added below.
        mDeetsPromise = Controllers.getCollectedByStore().getCollectedByDeetsAsync(talreviaType, talreviaId, mayBeRemote, new CollectedByStore.CollectedByCallback() {
            @Override
            public void onBegin() {
                setLoading(true);
            }

            @Override
            public void onSuccess(CollectedByDeets.ReviewData[] reviews) {
            }

            @Override
            public void onFailure(String errorMessage) {
            }

            @Override
            public void onFinish() {
                setLoading(false);
            }
        });

         mDeetsPromise.addSuccessListener(new Promise.MainThreadSuccessListener<CollectedByDeets.ReviewData[]>() {
            @Override
            public void onSuccessOnMainThread(CollectedByDeets.ReviewData[] reviewData) {
                mJustifiedReviews.clear();
                mUnjustifiedReviews.clear();

                for (CollectedByDeets.ReviewData singleReviewData : reviewData) {
                    // This drops the story's own fan and keeps everyone when no story fan is set.
                    // A review with a why becomes a row of its own, and one without goes into the
                    // single supporters row.
                    if (mStoryFanId == null || singleReviewData.fanId != mStoryFanId) {
                        if (singleReviewData.why != null) {
                            mJustifiedReviews.add(singleReviewData);
                        } else {
                            mUnjustifiedReviews.add(singleReviewData);
                        }
                    }
                }

                // Both lists use ReviewData's natural ordering, so the row order is whatever that
                // comparison defines.
                Collections.sort(mJustifiedReviews);
                Collections.sort(mUnjustifiedReviews);
                mShowAll = Controllers.getCollectedByStore().isExpanded(mTalreviaType, mTalreviaId);
                // Positions must be rebuilt before the listener fires, because it will call
                // getCount and getViewType right away.
                updateCount();

                triggerOnChanged();
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable throwable) {
                    // On failure the lists are emptied so no earlier reviewers remain. Counts are
                    // still recomputed and the listener is notified.
                    mJustifiedReviews.clear();
                    mUnjustifiedReviews.clear();
                    updateCount();

                    triggerOnChanged();
                }
            });
    }

    /**
     * Each change notifies the listener. While loading, getCount is 1 and every position renders
     * the loading row.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
        triggerOnChanged();
    }

    /**
     * Example with 7 justified and 2 unjustified reviews, collapsed: the header is at 0, reviews
     * at 1 to 3, the expander at 4 and supporters at 5, so the count is 6. Once expanded, reviews
     * run from 1 to 7, there is no expander, supporters sit at 8, and the count is 9.
     */
    public void updateCount() {
        mCount = 0;
        mReviewsStartIndex = -1;
        mReviewsEndIndex = -1;
        mHeaderIndex = -1;
        mSupportersIndex = -1;

        // With both lists empty no header is added, and the count stays 0.
        if (mJustifiedReviews.size() > 0 || mUnjustifiedReviews.size() > 0) {
            mHeaderIndex = mCount++;
        }

        if (mJustifiedReviews.size() > 0) {
            mReviewsStartIndex = mCount++;
            int numReviews = mJustifiedReviews.size();
            int numToShow;
            // With 6 reviews, 6 - 3 = 3 is not greater than 3, so all 6 show. With 7, 4 > 3, so
            // only 3 show until expanded.
            if (mJustifiedReviews.size() - JUSTIFIED_DEFAULT_COUNT > mMeatyRevealThreshold && !mShowAll) {
                numToShow = JUSTIFIED_DEFAULT_COUNT;
            } else {
                numToShow = mJustifiedReviews.size();
            }

            mReviewsEndIndex = mReviewsStartIndex + numToShow - 1;
            mCount = mReviewsEndIndex + 1;

            // The expander row only appears when the list was actually cut.
            if (numToShow < numReviews && !mShowAll) {
                mExpandIndex = mCount++;
            } else {
                mExpandIndex = -1;
            }
        }
        if (mUnjustifiedReviews.size() > 0) {
            mSupportersIndex = mCount++;
        }


    }

    /**
     * While loading, exactly one row is reported, whatever the list sizes are.
     */
    public int getCount() {
        return mLoading ? 1 : mCount;
    }

    /**
     * The position is taken in this manager's local numbering. A position that matches no row
     * gives type -1, and then null is returned.
     */
    public View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
        View view = null;
        if (mLoading) {
            view = renderLoadingView(inflater, convertView, parent);
        } else {
            int viewType = getViewType(position);
            switch (viewType) {
                case AdapterViewTypes.COLLECTED_BY_FAN_REVIEW:
                    // The list index is the position minus the first review position. For example,
                    // position 3 with the reviews starting at 1 reads mJustifiedReviews.get(2).
                    view = renderFanReview(inflater, position - mReviewsStartIndex, convertView, parent);
                    break;
                case AdapterViewTypes.COLLECTED_BY_EXPANDER:
                    view = renderExpander(inflater, convertView, parent);
                    break;
                case AdapterViewTypes.COLLECTED_BY_SUPPORTERS:
                    view = renderSupporters(inflater, convertView, parent);
                    break;
                case AdapterViewTypes.COLLECTED_BY_HEADER:
                    view = renderHeader(inflater, convertView, parent);
                    break;
            }
        }

        return view;
    }

    public View renderLoadingView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_collected_by_loading, parent, false);
        }

        // The background is applied on every render, because a recycled view may carry a different
        // drawable.
        convertView.findViewById(R.id.background).setBackgroundResource(mTopBackgroundResource);

        return convertView;
    }

    public View renderHeader(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_collected_by_header, parent, false);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.title);

        // This bit ensures the header has correct top-padding
        mHeaderPaddingTop = (int) Controllers.getViewUtils().dpToPx(12);

        convertView.findViewById(R.id.background).setBackgroundResource(mTopBackgroundResource);
        // A custom top background gets no title padding, and only the default drawable gets the
        // 12dp top padding.
        if (mTopBackgroundResource != R.drawable.shadow_footer_middle) {
            convertView.findViewById(R.id.title).setPadding(0, 0, 0, 0);
        } else {
            convertView.findViewById(R.id.title).setPadding(0, mHeaderPaddingTop, 0, 0);
        }

        if (mTalreviaType == 's') {
            // The count covers both lists, so 2 justified and 5 unjustified reviews show "7 "
            // followed by the subscribers string.
            titleView.setText(mJustifiedReviews.size() + mUnjustifiedReviews.size() + " " + mContext.getString(R.string.subscribers));
        } else {
            titleView.setText(R.string.supported_by);
        }
        return convertView;
    }

    public View renderFanReview(LayoutInflater inflater, int reviewIndex, View convertView, ViewGroup parent) {
        FanReviewHolder reviewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(FanReviewHolder.LAYOUT, parent, false);
            // The holder is created once per inflated view and stored in its tag. A recycled view
            // must come from this same row type for the cast below to hold.
            reviewHolder = new FanReviewHolder(convertView, mJustifiedReviews.get(reviewIndex), mViewFanEventName);
            convertView.setTag(reviewHolder);
        } else {
            reviewHolder = (FanReviewHolder) convertView.getTag();
            reviewHolder.setReview(mJustifiedReviews.get(reviewIndex));
        }

        return convertView;
    }

    public View renderExpander(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_collected_by_expander, parent, false);
        }
        // The click handler is set on every render. Tapping stores the expanded flag for this
        // talrevia, so later managers for it start expanded. The recount then drops the expander
        // row and shows all reviews.
        convertView.findViewById(R.id.expansion_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowAll = true;
                Controllers.getCollectedByStore().setExpanded(mTalreviaType, mTalreviaId, true);
                updateCount();
                triggerOnChanged();
            }
        });

        return convertView;
    }

    public View renderSupporters(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(SupportersHolder.LAYOUT, parent, false);
            // mSupportersHolder keeps the most recently bound holder. A recycled view gets a fresh
            // adapter over the current list and the current scroller.
            mSupportersHolder = new SupportersHolder(convertView, mUnjustifiedReviews, mViewFanEventName, mDisableScroller.get());
            convertView.setTag(mSupportersHolder);
        } else {
            mSupportersHolder = (SupportersHolder) convertView.getTag();
            mSupportersHolder.setReviews(mUnjustifiedReviews);
            mSupportersHolder.setDisableScroller(mDisableScroller.get());
        }
        View background = convertView.findViewById(R.id.background);
        ViewGroup.LayoutParams params = background.getLayoutParams();
        // 's' talrevias get the bottom shadow at 80dp. All others get the borderless middle shadow
        // at 70dp.
        if (mTalreviaType == 's') {
            background.setBackgroundResource(R.drawable.shadow_footer_bottom);
            params.height = (int) Controllers.getViewUtils().dpToPx(80);

        } else {

            background.setBackgroundResource(R.drawable.shadow_footer_middle_notopborder);
            params.height = (int) Controllers.getViewUtils().dpToPx(70);
        }

        background.setLayoutParams(params);

        return convertView;
    }

    public int getViewType(int position) {
        // The checks run in order. Loading wins over everything, and the header is tested before
        // the review range.
        return
            mLoading ? AdapterViewTypes.COLLECTED_BY_LOADING
                : position == mHeaderIndex ? AdapterViewTypes.COLLECTED_BY_HEADER
                : (position >= mReviewsStartIndex && position <= mReviewsEndIndex) ? AdapterViewTypes.COLLECTED_BY_FAN_REVIEW
                : position == mExpandIndex ? AdapterViewTypes.COLLECTED_BY_EXPANDER
                : position == mSupportersIndex ? AdapterViewTypes.COLLECTED_BY_SUPPORTERS : -1;
    }

    /**
     * Only one listener is kept, and a new one replaces the old. It is fired at once so it can
     * sync with the current rows.
     */
    public void setOnChangedListener(OnChangedListener listener) {
        mListener = listener;
        triggerOnChanged();
    }

    public void triggerOnChanged() {
        if (mListener != null) {
            mListener.onChanged();
        }
    }

    /**
     * The new scroller only reaches the supporters list on its next render.
     */
    public void setDisableVerticalScrollParent(DisableableScroller verticalScrollDisabler) {
        mDisableScroller = new WeakReference<DisableableScroller>(verticalScrollDisabler);
    }

    /**
     * This is only read during rendering, so it takes effect for rows drawn after the call.
     */
    public void setBackgroundResource(int resourceId) {
        mTopBackgroundResource = resourceId;
    }

    /**
     * Holds the horizontal list of reviewers without a why. Tapping an item records the optional
     * event and opens the fan profile for the item id the list reports.
     */
    public static class SupportersHolder {
        public static final int LAYOUT = R.layout.feed_collected_by_supporters;

        final private TellaTo mApp;
        final private String mViewFanEventName;
        final private WeakReference<HorizontalListView> mList;
        private CollectedByView.UnjustifiedReviewAdapter mAdapter;


        private AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(mViewFanEventName != null){
                    StatsController.getInstance().recordEvent(mViewFanEventName);
                }
                mApp.openFanProfile(id, false);
            }
        };

        public SupportersHolder(View rootView, ArrayList<CollectedByDeets.ReviewData> reviews, String viewFanEventName, DisableableScroller disableScroller) {
            mApp = (TellaTo) rootView.getContext().getApplicationContext();
            mViewFanEventName = viewFanEventName;
            // The list view is held weakly. setReviews and setDisableScroller skip their work once
            // it is gone.
            mList = new WeakReference<HorizontalListView>((HorizontalListView) rootView.findViewById(R.id.unjustified_collectors_list));
            mList.get().setOnItemClickListener(mItemClicked);
            mAdapter = new CollectedByView.UnjustifiedReviewAdapter(rootView.getContext(), reviews, (int) Controllers.getViewUtils().dpToPx(18), viewFanEventName);
            mList.get().setAdapter(mAdapter);

            setDisableScroller(disableScroller);
        }

        /**
         * A new adapter is built rather than the old one being updated, and the click listener is
         * reattached along with it.
         */
        public void setReviews(ArrayList<CollectedByDeets.ReviewData> reviews) {
            if (mList.get() != null) {
                mList.get().setOnItemClickListener(mItemClicked);
                mAdapter = new CollectedByView.UnjustifiedReviewAdapter(mList.get().getContext(), reviews, (int) Controllers.getViewUtils().dpToPx(18), mViewFanEventName);
                mList.get().setAdapter(mAdapter);
            }
        }

        public void setDisableScroller(DisableableScroller disableScroller) {
            if (mList.get() != null) {
                mList.get().setDisableableScroller(disableScroller);
            }
        }


    }

    /**
     * Binds one review that has a why. setReview can be called again when the view is recycled for
     * another review.
     */
    public static class FanReviewHolder {
        public static final int LAYOUT = R.layout.nufeed_collected_by_fan_review;
        final private TellaTo mApp;
        final private View mReviewBackground;
        final private View mReviewContainer;
        final private CachedImageView mReviewerImage;
        final private TextView mReviewerName;
        final private TextView mJustification;
        final private TextView mFavoriteTrack;
        final private String mViewFanEventName;
        private CollectedByDeets.ReviewData mReview;
        /**
         * mReview is read at click time, so the profile opened is that of the review bound most
         * recently.
         */
        private View.OnClickListener mViewFanListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mViewFanEventName != null){
                    StatsController.getInstance().recordEvent(mViewFanEventName);
                }
                mApp.openFanProfile(mReview.fanId, false);
            }
        };

        public FanReviewHolder(View rootView, CollectedByDeets.ReviewData review, String viewFanEventName) {
            mApp = (TellaTo) rootView.getContext().getApplicationContext();
            mReviewBackground = rootView.findViewById(R.id.review_background);
            mReviewContainer = rootView.findViewById(R.id.review_container);
            mReviewerImage = (CachedImageView) rootView.findViewById(R.id.reviewer_image);
            mReviewerName = (TextView) rootView.findViewById(R.id.reviewer_name);
            mJustification = (TextView) rootView.findViewById(R.id.review_justification);
            mFavoriteTrack = (TextView) rootView.findViewById(R.id.review_fav_track);
            mViewFanEventName = viewFanEventName;

            setReview(review);
        }

        public void setReview(final CollectedByDeets.ReviewData review) {
            mReview = review;
            // The name and image come from the store's fan info for this fan id, and its fields
            // are read directly.
            CollectedByDeets.FanInfo fan = Controllers.getCollectedByStore().getFanInfo(review.fanId);

            mReviewerImage.setImageCache("fan_photos");
            mReviewerImage.setThumbSize(mReviewerImage.getLayoutParams().width);
            mReviewerImage.setImageId(fan.imageId);
            mReviewerImage.setOnClickListener(mViewFanListener);
            mReviewerName.setText(fan.name);
            mJustification.setText(FeedUtils.linkifyText(review.why));
            // When the why holds a link, the text handles taps on the link and the container click
            // is removed. Otherwise a tap anywhere on the container opens the reviewer's profile.
            if (FeedUtils.whyContainsLink(review.why)) {
                mJustification.setMovementMethod(LinkMovementMethod.getInstance());
                mReviewContainer.setOnClickListener(null);
            } else {
                mJustification.setMovementMethod(null);
                mReviewContainer.setOnClickListener(mViewFanListener);
            }
            // The favourite track line shows only when there is a track id and the store has a
            // name for it. Otherwise the line is hidden, so a recycled row does not keep the last
            // review's track.
            if (review.featuredTrackId != null && Controllers.getCollectedByStore().getTrackName(review.featuredTrackId) != null) {
                mFavoriteTrack.setText(mApp.getResources().getString(R.string.favorite_track_title) + ": " + Controllers.getCollectedByStore().getTrackName(review.featuredTrackId.longValue()));
                mFavoriteTrack.setVisibility(View.VISIBLE);
            } else {
                mFavoriteTrack.setVisibility(View.GONE);
            }
        }
    }
}
