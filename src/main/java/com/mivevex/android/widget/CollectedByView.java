/*
 * Shows who collected a talrevia: results are fetched asynchronously from the CollectedByStore,
 * then split into rows with a "why" text and a horizontal strip of fan images. setTalrevia clears
 * both review lists, restores the stored expanded flag, detaches from any earlier promise and
 * subscribes to a new one. onSuccess fills the lists on the main thread and calls updateUI, which
 * rebuilds the justified rows in place, replaces the strip's adapter and hides the whole view when
 * neither section has anyone left once the story fan is filtered out. The expanded flag is kept in
 * the store per talrevia, so setShowAll and the show-more button keep it across rebinds.
 * onFinishInflate must have run before setTalrevia or updateUI, because their callbacks touch the
 * child views it looks up.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.Controllers;
import app.data.CollectedByStore;
import app.stats.StatsController;

import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.model.feed.CollectedByDeets;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows who collected a talrevia. Reviews with a "why" text become full rows, up to a reveal limit;
 * the rest become a horizontal strip of fan images. Tapping either opens the fan.
 */
public class CollectedByView extends LinearLayout implements Promise.SuccessListener<CollectedByDeets.ReviewData[]>, Promise.FailureListener {
    /**
     * Lets a parent react to content changes; it is called from notifyHeightChanged, which
     * updateUI posts only when it makes the view visible.
     */
    public static interface OnHeightChangedListener {
        public void onHeightChanged(View v, int height);
    }
    /**
     * Number of justified rows kept while collapsed. It is a mutable static, so a change applies
     * to every instance.
     */
    public static int JUSTIFIED_DEFAULT_COUNT = 3;

    private int mMaxSimpleViews = 10;
    // the "show more" button is only used when more than this many justified reviews would be hidden;
    // otherwise, just show them all.
    private int mMeatyRevealThreshold = 3;
    /**
     * Mirrors the store's expanded flag for the current talrevia; it is set in setTalrevia, in
     * onSuccess and in setShowAll.
     */
    private boolean mShowAll = false;
    private Long mLocalFanId;
    private Character mTalreviaType;
    private Long mTalreviaId;
    private TextView mShowMore;
    /**
     * Set only by handleAttrs, so a view built with the context-only constructor keeps 0 here.
     */
    private int mFanImageSize;
    private ViewGroup mUnjustifiedView;
    private ProgressBar mLoadingIndicator;
    private OnHeightChangedListener mHeightChangeListener;
    private String mViewFanEventName;
    /**
     * Shared by each justified row and its image. The fan id comes from the R.id.fan_id tag set in
     * updateJustifiedReviews, so a view without that tag does nothing. The stats event is recorded
     * only once setViewFanEvent has supplied a name.
     */
    private View.OnClickListener onFanClicked = new View.OnClickListener() {
        public void onClick(View v) {
            Long fanId = (Long)v.getTag(R.id.fan_id);
            if (fanId != null) {
                if (mViewFanEventName != null) {
                    StatsController.getInstance().recordEvent(mViewFanEventName);
                }
                TellaTo.getInstance().openFanProfileById(fanId);
            }
        }
    };
    private DisableableScroller mDisableableScroller;
    private LinearLayout mJustifiedListView;
    private HorizontalListView mUnjustifiedListView;
    private UnjustifiedReviewAdapter mUnjustifiedListAdapter;
    /**
     * Kept so its listeners can be removed when the talrevia changes.
     */
    private Promise<CollectedByDeets.ReviewData[]> mDeetsPromise;
    /**
     * Both lists are null until the first setTalrevia. updateUI reads them only after checking
     * that type and id are set, and setTalrevia assigns those together with the lists.
     */
    private List<CollectedByDeets.ReviewData> mJustifiedReviews;
    private List<CollectedByDeets.ReviewData> mUnjustifiedReviews;

    /**
     * Captured once in onFinishInflate. Collapsing sets the bottom padding to zero, and this value
     * restores it when everything is shown.
     */
    private int mDefaultJustifiedPaddingBottom;
    /**
     * Fan left out of both sections; null leaves everyone in.
     */
    private Long mStoryFanId;

    public CollectedByView(Context context) {
        super(context);
        init();
    }

    public CollectedByView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        handleAttrs(attrs);
    }

    public CollectedByView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        handleAttrs(attrs);
    }

    private void handleAttrs(AttributeSet attrs) {
        // The TypedArray is recycled at the end, so it must not be used after this method. Each
        // getter falls back to the field's current value, and the image size falls back to 50dp
        // converted to pixels.
        TypedArray res = getContext().obtainStyledAttributes(attrs, R.styleable.CollectedByView, 0, 0);
        mMaxSimpleViews = res.getInt(1, mMaxSimpleViews);
        mMeatyRevealThreshold = res.getInt(0, mMeatyRevealThreshold);
        mFanImageSize = res.getDimensionPixelSize(2, (int)Controllers.getViewUtils().dpToPx(50));
        res.recycle();
    }

    /**
     * In the layout editor there are no settings, so their lookup is skipped there.
     */
    private void init() {
        if (!isInEditMode()) {
            mLocalFanId = Controllers.getSettingsStore().getDefaultId();
        }
    }

    /**
     * The expanded state is stored per talrevia even when unchanged, but the rows are rebuilt only
     * on a change.
     */
    public void setShowAll(boolean showAll) {
        // Compared before the assignment, so the rebuild happens only when the flag actually
        // flips.
        boolean changed = showAll != mShowAll;
        mShowAll = showAll;
        Controllers.getCollectedByStore().setExpanded(mTalreviaType, mTalreviaId, showAll);
        if (changed) {
            updateUI();
        }
    }

    @Override
    protected void onFinishInflate () {
        // The lookups run after the children are inflated. mJustifiedListView and mShowMore are
        // dereferenced right below, so the layout must contain both.
        mJustifiedListView = (LinearLayout)findViewById(R.id.justified_collector_list);
        mUnjustifiedListView = (HorizontalListView)findViewById(R.id.unjustified_collectors_list);
        mShowMore = (TextView)findViewById(R.id.collected_by_show_more);
        mLoadingIndicator = (ProgressBar)findViewById(R.id.collected_by_loading);
        mDefaultJustifiedPaddingBottom = mJustifiedListView.getPaddingBottom();
        mShowMore.setOnClickListener(new OnClickListener() { 
            @Override
            public void onClick(View v) {
                // Expanding is stored through setShowAll, so the talrevia stays expanded when shown
                // again.
                setShowAll(true);
            }
        });
    }

    // for display, we want to remove anything about this fanid,
    // as they are our subject.
    public void setStoryFan(Long storyFanId) {
        // When no story fan is set yet, any call passes this test, passing null included. So
        // setStoryFan(null) on a fresh view still runs updateUI, which draws nothing until a
        // talrevia is set.
        if (mStoryFanId == null || !mStoryFanId.equals(storyFanId)) {
            mStoryFanId = storyFanId;
            updateUI();
        }
    }

    /**
     * Delegates with mayBeRemote set to true.
     */
    public void setTalrevia(Character talreviaType, Long mTalreviaId) {
        setTalrevia(talreviaType, mTalreviaId, true);
    }

    public void setTalrevia(Character talreviaType, Long talreviaId, boolean mayBeRemote) {
        // talreviaType is dereferenced, so it must be non-null. On the first call mTalreviaType is
        // null, equals returns false, and the load starts.
        boolean sameAlbum = talreviaType.equals(mTalreviaType) && talreviaId.equals(mTalreviaId);

        if (!sameAlbum) {
            mTalreviaType = talreviaType;
            mTalreviaId = talreviaId;
            // Fresh lists for the new talrevia. onSuccess appends to them, and updateUI reads
            // them.
            mJustifiedReviews = new ArrayList<CollectedByDeets.ReviewData> ();
            mUnjustifiedReviews = new ArrayList<CollectedByDeets.ReviewData> ();
            // Restores the expanded state this talrevia had earlier, instead of carrying over the
            // previous talrevia's state.
            mShowAll = Controllers.getCollectedByStore().isExpanded(talreviaType, talreviaId);
            // The view stays hidden until a result or a failure reaches updateUI.
            setVisibility(GONE);

            // Detaches this view from the previous request before a new one starts. Without this,
            // results for the old talrevia could land in the freshly cleared lists.
            if (mDeetsPromise != null) {
                mDeetsPromise.removeFailureListener((Promise.FailureListener)this)
                             .removeSuccessListener((Promise.SuccessListener)this);
            }
            // This callback only drives the spinner: onBegin shows it and hides show-more, and
            // onFinish hides it. The review data reaches this view through the promise listeners
            // added below.
            mDeetsPromise = Controllers.getCollectedByStore().getCollectedByDeetsAsync(talreviaType, talreviaId, mayBeRemote,
                new CollectedByStore.CollectedByCallback() {

                    public void onBegin() {
                        mLoadingIndicator.setVisibility(VISIBLE);
                        mShowMore.setVisibility(GONE);
                    }

                    public void onSuccess(CollectedByDeets.ReviewData[] data) {
                    }

                    public void onFailure(String message) {
                    }

                    public void onFinish() {
                        mLoadingIndicator.setVisibility(GONE);
                    }
                }
            );
            // The add calls are chained, like the remove calls above, because each one returns the
            // promise.
            mDeetsPromise.addSuccessListener(this).addFailureListener(this);
        }
    }

    /**
     * Called after data arrives, after a story-fan change and after an expand change. The view is
     * shown if either section shows anyone.
     */
    private void updateUI() {
        // Nothing is drawn until setTalrevia has supplied both type and id.
        if (mTalreviaType != null && mTalreviaId != null) {
            boolean showedJustified = updateJustifiedReviews();
            boolean showedUnjustified = updateUnjustifiedReviews();

            if (showedJustified || showedUnjustified) {
                setVisibility(VISIBLE);
                // Posted so the listener sees the height from the layout pass that follows.
                post(new Runnable() {
                    public void run() {
                        notifyHeightChanged();
                    }
                });
            }
            else {
                setVisibility(GONE);
            }
        }
    }

    /**
     * Returns true when at least one justified row is displayed; the caller uses this for the
     * whole view's visibility.
     */
    private boolean updateJustifiedReviews() {
        boolean ret = false;
        CollectedByDeets.ReviewData[] justified = mJustifiedReviews.toArray(
            new CollectedByDeets.ReviewData[mJustifiedReviews.size()]);
        // A sorted copy is used, so mJustifiedReviews keeps its arrival order. The display order
        // is whatever ReviewData's natural ordering defines.
        Arrays.sort(justified);
        
        ArrayList<CollectedByDeets.ReviewData> filteredJustified = new ArrayList<CollectedByDeets.ReviewData> (justified.length);

        for (CollectedByDeets.ReviewData data : justified) {
            // The story fan is unboxed to a primitive long, so ids are compared by value.
            if (mStoryFanId == null || data.fanId != mStoryFanId.longValue()) {
                filteredJustified.add(data);
            }
        }

        if (filteredJustified.size() == 0) {
            mJustifiedListView.setVisibility(GONE);
            mShowMore.setVisibility(GONE);
        }
        else {
            ret = true;
            mJustifiedListView.setVisibility(VISIBLE);
            LayoutInflater inf = LayoutInflater.from(getContext());
            int numToShow;

            // if not worthwhile to hide JUSTIFIED_DEFAULT_COUNT, show all
            if (filteredJustified.size() - JUSTIFIED_DEFAULT_COUNT > mMeatyRevealThreshold) {
                numToShow = JUSTIFIED_DEFAULT_COUNT;
            }
            else {
                numToShow = filteredJustified.size();
            }

            // however, if our setting is to show them all, of course that trumps the defaults...
            if (mShowAll) {
                numToShow = filteredJustified.size();
            }

            // the show more button will only show if we are *not* all showing...

            int existingViewCount = mJustifiedListView.getChildCount();
            for (int i = 0 ; i < numToShow ; i += 1) {
                CollectedByDeets.ReviewData review = filteredJustified.get(i);
                // The FanInfo returned by the store is dereferenced without a check, so the store
                // must know every fan that appears in the reviews.
                CollectedByDeets.FanInfo fan = Controllers.getCollectedByStore().getFanInfo(review.fanId);
                boolean needToAppend = i >= existingViewCount;
                View v;

                if (needToAppend) {
                    v = inf.inflate(R.layout.collected_by_justified_review, mJustifiedListView, false);
                }
                else {
                    v = mJustifiedListView.getChildAt(i);
                }

                // The holder is built with fresh findViewById lookups on every bind; it is not
                // stored on the view.
                ReviewTag tag = new ReviewTag(v);
                tag.name.setText(fan.name);
                tag.justification.setText(FeedUtils.linkifyText(review.why));
                
                // Link taps inside the text only respond once LinkMovementMethod is set, and it is
                // set only when the why text contains a link.
                if(FeedUtils.whyContainsLink(review.why)) {
                    tag.justification.setMovementMethod(LinkMovementMethod.getInstance());
                }
                
                // The favorite-track line is shown only when the review names a track and the
                // store knows its name. It reads "<favorite_track_title>: <name>".
                if (review.featuredTrackId != null && Controllers.getCollectedByStore().getTrackName(review.featuredTrackId) != null){
                    tag.favTrack.setText(getResources().getString(R.string.favorite_track_title) + ": " + Controllers.getCollectedByStore().getTrackName(review.featuredTrackId.longValue()));
                    tag.favTrack.setVisibility(View.VISIBLE);
                } else {
                    tag.favTrack.setVisibility(View.GONE);
                }
                tag.image.setImageCache("fan_photos");
                tag.image.setThumbSize(100);
                // When the fan's username equals the local default username, the image id comes
                // from settings and not from the fan info.
                tag.image.setImageId(fan.username.equals(Controllers.getSettingsStore().getDefaultUsername()) ? Controllers.getSettingsStore().getDefaultImageId() : fan.imageId);
                // The tag goes on both the image and the row, so a tap on either reaches
                // onFanClicked with the fan id.
                tag.image.setTag(R.id.fan_id, Long.valueOf(review.fanId));
                tag.image.setOnClickListener(onFanClicked);
                v.setTag(R.id.fan_id, Long.valueOf(review.fanId));
                v.setOnClickListener(onFanClicked);
                // A new row is appended only after it is bound, so it never shows empty.
                if (needToAppend) {
                    mJustifiedListView.addView(v);
                }
            }

            // if we're set to show less (obviously) we should remove some views...
            if (numToShow < existingViewCount) {
                mJustifiedListView.removeViews(numToShow, existingViewCount - numToShow);
            }

            // Show-more is visible exactly when some rows are hidden. While it is visible the
            // list's bottom padding is 0, and otherwise the captured default is restored.
            if (numToShow == filteredJustified.size()) {
                mJustifiedListView.setPadding(
                    mJustifiedListView.getPaddingLeft(), 
                    mJustifiedListView.getPaddingTop(),
                    mJustifiedListView.getPaddingRight(), 
                    mDefaultJustifiedPaddingBottom
                );

                mShowMore.setVisibility(GONE);
            }
            else {
                mJustifiedListView.setPadding(
                    mJustifiedListView.getPaddingLeft(), 
                    mJustifiedListView.getPaddingTop(),
                    mJustifiedListView.getPaddingRight(), 0);

                mShowMore.setVisibility(VISIBLE);
            }
        }
        return ret;
    }

    /**
     * The strip may be absent from the layout; in that case this section reports nothing shown.
     * When shown, a new adapter replaces the old one on every call.
     */
    private boolean updateUnjustifiedReviews() {
        boolean ret = false;
        if (mUnjustifiedListView != null) {
            CollectedByDeets.ReviewData[] unjustified = mUnjustifiedReviews.toArray(
                new CollectedByDeets.ReviewData[mUnjustifiedReviews.size()]);
            Arrays.sort(unjustified);
            ArrayList<CollectedByDeets.ReviewData> filteredUnjustified = new ArrayList<CollectedByDeets.ReviewData> (unjustified.length);

            for (CollectedByDeets.ReviewData data : unjustified) {
                if (mStoryFanId == null || data.fanId != mStoryFanId.longValue()) {
                    filteredUnjustified.add(data);
                }
            }

            if (filteredUnjustified.size() == 0) {
                mUnjustifiedListView.setVisibility(GONE);
            }
            else {
                ret = true;
                mUnjustifiedListView.setVisibility(VISIBLE);
                mUnjustifiedListView.setOnItemClickListener(mUnjustifiedItemClicked);
                // The justified list's left padding is passed so the first and last images line up
                // with the rows above.
                mUnjustifiedListAdapter = new UnjustifiedReviewAdapter(getContext(), filteredUnjustified, mJustifiedListView.getPaddingLeft(), mViewFanEventName);
                mUnjustifiedListView.setAdapter(mUnjustifiedListAdapter);
            }
        }
        return ret;
    }

    /**
     * Backs the strip. Item ids are fan ids, which mUnjustifiedItemClicked and the monkey click
     * use to open a profile.
     */
    public static class UnjustifiedReviewAdapter extends BaseAdapter {
        private final ArrayList<CollectedByDeets.ReviewData> mReviews;
        private final int mFirstItemPadding;
        private final String mViewFanEvent;
        private View.OnClickListener onFanImageClicked = new View.OnClickListener() {
            public void onClick(View v) {
                Long fanId = (Long)v.getTag(R.id.fan_id);
                if (fanId != null) {
                    if (mViewFanEvent != null) {
                        StatsController.getInstance().recordEvent(mViewFanEvent);
                    }
                    TellaTo.getInstance().openFanProfileById(fanId);
                }
            }
        };

        public UnjustifiedReviewAdapter(Context c, ArrayList<CollectedByDeets.ReviewData> filteredUnjustified, int firstItemPadding, String viewFanEvent) {
            mReviews = filteredUnjustified;
            mFirstItemPadding = firstItemPadding;
            mViewFanEvent = viewFanEvent;
        }

        public int getCount() {
            return mReviews.size();
        }

        public Object getItem(int pos) {
            return mReviews.get(pos);
        }

        /**
         * The fan id is returned as the item id, so a click listener receives it directly as the
         * id argument.
         */
        public long getItemId(int pos) {
            return mReviews.get(pos).fanId;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
            View ret = convertView;
            CachedImageView imgView;

            // Inflation and image setup happen only for new views, and recycled views keep them.
            // The thumb size is the image's layout width in pixels.
            if (ret == null) {
                ret = LayoutInflater.from(parent.getContext()).inflate(R.layout.collected_by_unjustified_review, parent, false);
                imgView = (CachedImageView)ret.findViewById(R.id.collected_by_unjustified_image);
                imgView.setThumbSize(imgView.getLayoutParams().width);
                imgView.setImageCache("fan_photos");
            }
            else {
                imgView = (CachedImageView)ret.findViewById(R.id.collected_by_unjustified_image);
            }

            // pad the first & last image so they align with the big list 
            if (pos == 0) {
                ret.setPadding(mFirstItemPadding, 
                               ret.getPaddingTop(), 
                               0, 
                               ret.getPaddingBottom());
            }
            else if (pos == getCount() - 1) {
                ret.setPadding(0, 
                               ret.getPaddingTop(), 
                               mFirstItemPadding, 
                               ret.getPaddingBottom());
            }
            else {
                ret.setPadding(0, 
                               ret.getPaddingTop(), 
                               0, 
                               ret.getPaddingBottom());
            }

            CollectedByDeets.ReviewData data = (CollectedByDeets.ReviewData)getItem(pos);
            CollectedByDeets.FanInfo fan = Controllers.getCollectedByStore().getFanInfo(data.fanId);
            // Uses the same local-user image substitution as the justified rows.
            imgView.setImageId(fan.username.equals(Controllers.getSettingsStore().getDefaultUsername()) ? Controllers.getSettingsStore().getDefaultImageId() : fan.imageId);
            imgView.setTag(R.id.fan_id, Long.valueOf(data.fanId));
            return ret;
        }
    }

    /**
     * Opens the profile from the adapter's item id (the fan id) and not from a view tag.
     */
    private AdapterView.OnItemClickListener mUnjustifiedItemClicked = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mViewFanEventName != null) {
                StatsController.getInstance().recordEvent(mViewFanEventName);
            }
            TellaTo.getInstance().openFanProfileById(id);
        }
    };

    /**
     * Splits results into reviews with a "why" text (justified rows) and those without (horizontal
     * image strip). Views and lists may only be touched on the main thread, so the work is posted
     * there when this runs elsewhere.
     */
    public void onSuccess(final CollectedByDeets.ReviewData[] deets) {
        // The posted runnable calls this method again on the main thread. The check then passes,
        // so the split runs only once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // not on the main thread, so post the results there.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    onSuccess(deets);
                }
            });
            return;
        }
        // A review with a non-null why goes to the justified rows; all others go to the strip.
        for (CollectedByDeets.ReviewData review : deets) {
            if (review.why != null) {
                mJustifiedReviews.add(review);
            }
            else {
                mUnjustifiedReviews.add(review);
            }
        }
        // Re-read because the expanded state may have been set for this talrevia since setTalrevia
        // read it.
        mShowAll = Controllers.getCollectedByStore().isExpanded(mTalreviaType, mTalreviaId);
        updateUI();
    }

    /**
     * Always posted to the main thread. updateUI runs with whatever the lists hold, and right
     * after setTalrevia they are empty, which leaves the view GONE.
     */
    public void onFailure(String message, Throwable e) {
        // Unlike onSuccess, the work is always posted, even when already on the main thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Click handlers read this name. The strip adapter copies it when it is created, so a later
     * change reaches the strip only after updateUI builds a new adapter.
     */
    public void setViewFanEvent(String supportedByTapEvent) {
        mViewFanEventName = supportedByTapEvent;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // height changed logic
    //-----------------------------------------------------------------------------------------------------------------------

    private void notifyHeightChanged() {
        // Reports the height from the most recent layout, which is why updateUI posts this call.
        if (mHeightChangeListener != null) {
            mHeightChangeListener.onHeightChanged(this, getHeight());
        }
    }

    public void setOnHeightChangedListener(OnHeightChangedListener listener) {
        mHeightChangeListener = listener;
    }

    /**
     * mUnjustifiedListView is dereferenced without a check, so this works only after inflation and
     * with a strip in the layout.
     */
    public void setDisableVerticalScrollParent(DisableableScroller parent) {
        mDisableableScroller = parent;
        mUnjustifiedListView.setDisableableScroller(mDisableableScroller);
    }

    /**
     * One random draw picks the action: below 0.3 it scrolls the strip, throttled by isTimeFor
     * with 2000; from 0.3 up to 0.6 it clicks a visible strip item; anything else clicks a
     * justified row. Math.random is always below 1.0, so the last branch covers the rest.
     */
    public void monkeyClickRandomItem(MonkeyController monkey) {
        double r = Math.random();
        if (r < 0.3) {
            if (monkey.isTimeFor("unjustifiedScroll", 2000)) {
                if (mUnjustifiedListAdapter != null) { 
                    if (BCLog.on()) {
                        BCLog.i("monkey scroll to random unjustified item");
                    }
                    // The value passed is a random index in the range [0, adapter count).
                    mUnjustifiedListView.scrollTo((int)(Math.random() * mUnjustifiedListAdapter.getCount()));
                }
            }
        }
        else if (r < 0.6) {
            if (mUnjustifiedListAdapter != null) { 
                if (BCLog.on()) {
                    BCLog.i("monkey click random unjustified item");
                }
                // The item is picked from the visible children, and its position is taken from the
                // view, so the item id passed matches what the adapter returns for that item.
                View v = mUnjustifiedListView.getChildAt((int)(Math.random() * mUnjustifiedListView.getChildCount()));
                int position = mUnjustifiedListView.getPositionForView(v);
                mUnjustifiedListView.performItemClick(v, position, mUnjustifiedListAdapter.getItemId(position));
            }
        }
        else if (r < 1.0) {
            if (BCLog.on()) {
                BCLog.i("monkey click random justified list item");
            }
            // With no rows the index is 0 and getChildAt returns null, which the check below
            // handles.
            int index = (int)(Math.random() * mJustifiedListView.getChildCount());
            View clickView = mJustifiedListView.getChildAt(index);
            if (clickView != null) {
                clickView.performClick();
            }
        }
    }

    /**
     * Holds the four child views of a justified row. The fields are package-private and are filled
     * in on each bind in updateJustifiedReviews.
     */
    public static class ReviewTag {
        TextView name;
        TextView justification;
        CachedImageView image;
        TextView favTrack;

        public ReviewTag(View v) {
            this.name = (TextView)v.findViewById(R.id.reviewer_name);
            this.justification = (TextView)v.findViewById(R.id.review_justification);
            this.image = (CachedImageView)v.findViewById(R.id.reviewer_image);
            this.favTrack = (TextView)v.findViewById(R.id.review_fav_track);
        }
    }

    
}
