/*
 * Binds a fan story to a horizontal strip of square collection-art tiles, ending in a "view full
 * collection" link, and grows the tiles to nearly the scroller's width when one is tapped.
 * updateView rebuilds the strip from a sorted copy of the fan's collection. A tap calls
 * setExpandedTo, which resizes the tiles and scrolls to the tapped one, then onAnimationEnd turns
 * on snapping and shows the player for that item. While expanded, onScrollFinished and
 * onScrollToNextView snap to a tile and report it through onSnapToIndex. The expanded flag and
 * snap index are written back to the story, so a rebind restores them.
 */
package com.mivevex.android.nufeed.views;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.model.feed.Feed;
import com.mivevex.android.model.feed.FeedCollectionItem;
import com.mivevex.android.model.feed.FeedFan;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.IFanStory;
import com.mivevex.android.model.feed.NonFolloweePurchaseFeedStory;
import com.mivevex.android.model.feed.SuggestedFanStory;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.DoneAnimatorListener;
import com.mivevex.android.util.Utils;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.PlayPauseView;
import com.mivevex.android.widget.feed.FeedPlayerView;
import com.mivevex.android.widget.feed.SnappableHorizontalScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class CollectionScrollerHolder extends ViewHolder implements IPlayerHolder, View.OnClickListener, SnappableHorizontalScrollView.ScrollerFinishedListener, SnappableHorizontalScrollView.ScrollToNextViewListener {

    public static final int TYPE = AdapterViewTypes.COLLECTION_SCROLLER;
    public static final int LAYOUT = R.layout.feed_collection_scroller;

	/**
	 * Tiles are capped only when the collection has more than MAX_EXPLORER_ITEMS+1 items: 10 items
	 * show 8 tiles plus the link, while exactly 9 items show all 9 tiles and hide the link.
	 */
	private static final int MAX_EXPLORER_ITEMS = 8;
    
	public static final int DEFAULT_SCROLLER_INDEX = 2;
	/**
	 * Used as the right and bottom margin of each tile and the right margin of the link.
	 */
	public static int PADDING_WIDTH_DIPS = 10;
	/**
	 * Subtracted once per side from the scroller width to size an expanded tile; snapping scrolls
	 * to a tile's left edge minus one gutter, so the tile sits one gutter in from the edge.
	 */
	public static int GUTTER_WIDTH_DIPS = 20;
    
    /**
     * updateView and setExpandedTo do nothing once this has been cleared; the context is also cast
     * to Activity to read display metrics.
     */
    private final WeakReference<Context> mContext;
    /**
     * Starts as an empty reference so get() can be called before setExpansionListener; events are
     * dropped while no listener is set or after it has been collected.
     */
    private WeakReference<ScrollerListener> mScrollerListener = new WeakReference<ScrollerListener>(null);
    
    private final PlayerApplication mApp;
    /**
     * Chosen per bound story and used to resolve each item's featured track into track info (art
     * id, track id).
     */
    private Feed mFeedModel; 

    /**
     * Kept in the same order as the art children of mCollectionContainer, so a child index doubles
     * as an index into this array.
     */
    private FeedCollectionItem[] mCollectionData;
    
    private final FeedPlayerView mPlayerView;
    
    private final SnappableHorizontalScrollView mCollectionScroller;
    private final ViewGroup mCollectionContainer;
    private TextView mViewCollectionLink;
    
    private final View mBackground;
    private final TextView mTitle;
    private final PlayPauseView mPlayPauseView;
    
    private IFanStory mFanStory;
    /**
     * Restored from the story on bind; only set true again by onAnimationEnd, and it gates both
     * snapping and detail display.
     */
    private boolean mExpanded;
    private int mSnapIndex;
    
	/**
	 * Registers itself as both the scroll-finished and the scroll-to-next listener of the
	 * scroller, so all snapping logic lives in this holder.
	 */
	public CollectionScrollerHolder(View rootView, FeedStory story) {
        super(rootView, story);
        
        mContext = new WeakReference<Context>(rootView.getContext());
        mApp = (PlayerApplication)mContext.get().getApplicationContext();
        
        mTitle = (TextView)rootView.findViewById(R.id.title);
        mBackground = rootView.findViewById(R.id.background);
        mPlayerView = (FeedPlayerView)rootView.findViewById(R.id.player);
        // The play/pause button lives inside the player view; its click listener is replaced on
        // every showDeetsAtIndex call.
        mPlayPauseView = (PlayPauseView)mPlayerView.findViewById(R.id.player_playpause);
        
        mCollectionScroller = (SnappableHorizontalScrollView)rootView.findViewById(R.id.collection_scroller);
        mCollectionScroller.setScrollerFinishedListener(this);
        mCollectionScroller.setScrollToNextViewListener(this);
        mCollectionContainer = (ViewGroup)rootView.findViewById(R.id.collection);
        
	}

    @Override
    protected void updateView(FeedStory story) {
        IFanStory fanStory = (IFanStory)story;
        if ( fanStory == mFanStory ) {
            return;
        }
        
        if ( (mContext.get() != null) && (getRootView() != null)) {
            Context c = mContext.get();
            
            // Suggested-fan stories resolve tracks from a separate model from the regular feed.
            mFeedModel = (story instanceof SuggestedFanStory)?
                mApp.feed().getSuggestedFanModel():mApp.feed().getFeedModel();
            mFanStory = fanStory;
                
            // The player stays hidden until an expanded tile shows its details.
            mPlayerView.setVisibility(View.GONE);
            // Clears the talrevia left over from the previously bound story.
            mPlayerView.setTalrevia(null, true);
            mExpanded = fanStory.isCollectionExpanded();
            mSnapIndex = fanStory.getCollectionSnapIndex();
            // Fling is turned off while expanded because onScrollFinished does its own snapping.
            mCollectionScroller.setFlingable(!fanStory.isCollectionExpanded());
            mBackground.setBackgroundResource(R.drawable.shadow_footer_bottom);
            mTitle.setVisibility(mExpanded?View.GONE:View.VISIBLE);
            
            final FeedFan fan = fanStory.getFan();
            
            // This also detaches the reused link view from the previous bind, so it can be added
            // again below without already having a parent.
            mCollectionContainer.removeAllViews();
            
            // clone collection data before sort
            FeedCollectionItem[] collectionData = fan.collection.clone();
            
            // For purchase stories the purchased item is moved to the front; all other pairs
            // compare equal, and Arrays.sort on objects is stable, so e.g. ids [5,7,3] with story
            // id 7 become [7,5,3].
            if ( fanStory instanceof NonFolloweePurchaseFeedStory ) {
                final NonFolloweePurchaseFeedStory nfps = (NonFolloweePurchaseFeedStory)fanStory;
                Arrays.sort(collectionData, new Comparator<FeedCollectionItem>() {
                    @Override
                    public int compare(FeedCollectionItem lhs, FeedCollectionItem rhs) {
                        return (lhs.talreviaId == nfps.talreviaId)? ((rhs.talreviaId == nfps.talreviaId)? 0:-1):((rhs.talreviaId == nfps.talreviaId)? 1:0);
                    }
                });
            }
            
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity)c).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int displayWidth = displaymetrics.widthPixels;
            // Measured width is 0 before the scroller has been laid out, so the display width is
            // used instead.
            int scrollerMeasuredWidth = mCollectionScroller.getMeasuredWidth();
            if ( scrollerMeasuredWidth == 0 ) scrollerMeasuredWidth = displayWidth;
            
            int maxItemsToShow = collectionData.length > MAX_EXPLORER_ITEMS+1?MAX_EXPLORER_ITEMS:collectionData.length;
            for ( int i=0; (i < maxItemsToShow) && (i<collectionData.length); i++ ) {
                FeedCollectionItem item = collectionData[i];
                CachedImageView artView = new CachedImageView(c);
                artView.setImageCache("ephemeral_art");
                // Expanded tiles fill the scroller minus a gutter per side, e.g. 1080px with a
                // 60px gutter gives 960px plus the tile's right padding; collapsed tiles are a
                // fixed 100dip square.
                float fullWidth = (scrollerMeasuredWidth - mApp.views().dipToPixels(GUTTER_WIDTH_DIPS)*2 + artView.getPaddingRight());
                final int size = mExpanded? (int)fullWidth:(int)mApp.views().dipToPixels(100);
                artView.setThumbSize(size);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.gravity = Gravity.BOTTOM;
                params.rightMargin = (int)mApp.views().dipToPixels(PADDING_WIDTH_DIPS);
                params.bottomMargin = (int)mApp.views().dipToPixels(PADDING_WIDTH_DIPS);
                artView.setLayoutParams(params);
                ServerTrackInfo track = mFeedModel.getFanCollectionTrack(item.featuredTrack);
                artView.setImageId(track.artId);
                artView.setBorderColor(0x0a000000);
                artView.setBackgroundColor(0xffffffff);
                artView.setOnClickListener(this);
                // The tag marks art tiles so onClick can tell them apart from other views sharing
                // this listener.
                artView.setTag(R.id.item_tag_fan_story_collection_item, Boolean.TRUE);
                mCollectionContainer.addView(artView);
            }
            
            // The link is built once per holder and reused across binds, so only its click
            // listener, visibility and size change on each bind.
            if ( mViewCollectionLink == null ) {
                mViewCollectionLink = new TextView(c);
                mViewCollectionLink.setText(R.string.view_full_collection);
                mViewCollectionLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                mViewCollectionLink.setGravity(Gravity.CENTER);
                mViewCollectionLink.setTextColor(c.getResources().getColor(R.color.bcLink));
                mApp.views().setupChevronButton(mViewCollectionLink, "right", R.color.bcLink);
                // Reads the theme's selectable-item background so the link gets the platform press
                // feedback; setBackground exists only from API 16.
                int[] attrs = new int[]{ android.R.attr.selectableItemBackground};
                TypedArray ta = c.obtainStyledAttributes(attrs);
                Drawable drawableFromTheme = ta.getDrawable(0);
                ta.recycle();
                if ( Utils.apiAtLeast(16) ) {
                    mViewCollectionLink.setBackground(drawableFromTheme);
                }
                else {
                    mViewCollectionLink.setBackgroundDrawable(drawableFromTheme);
                }
                mViewCollectionLink.setClickable(true);
                
            }
            // The listener is reset on each bind so the link opens the fan of the currently bound
            // story.
            mViewCollectionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.views().showFan(v.getContext(), fan.fanId);
                }
            });
            // Same threshold as maxItemsToShow, so the link shows exactly when tiles were cut off.
            if ( collectionData.length > MAX_EXPLORER_ITEMS+1 ) {
                mViewCollectionLink.setVisibility(View.VISIBLE);
            }
            else {
                mViewCollectionLink.setVisibility(View.GONE);
            }
            
            // The link is sized like a tile (without the padding term) and top-aligned, and is
            // always the last child.
            float fullWidth = (scrollerMeasuredWidth - mApp.views().dipToPixels(GUTTER_WIDTH_DIPS)*2);
            final int size = mExpanded? (int)fullWidth:(int)mApp.views().dipToPixels(100);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.gravity = Gravity.TOP;
            params.rightMargin = (int)mApp.views().dipToPixels(PADDING_WIDTH_DIPS);
            mViewCollectionLink.setLayoutParams(params);
            mCollectionContainer.addView(mViewCollectionLink);
            // Stored only after the children are built, keeping the array and the child order in
            // step.
            mCollectionData = collectionData;
            mCollectionScroller.setScrollX(0);
            getRootView().requestLayout();
            // A story that was already expanded is re-expanded without animation to its saved snap
            // index.
            if ( mExpanded ) {
                setExpandedTo(mSnapIndex, false);
            }
        }
        
    }
    
    @Override
    public void onClick(View v) {
        Object tag = v.getTag(R.id.item_tag_fan_story_collection_item);
        if ( tag != null ) {
            int index=0;
            for ( int i=0; i<mCollectionContainer.getChildCount(); i++ ) {
                if ( mCollectionContainer.getChildAt(i) == v ) {
                    index = i;
                    break;
                }
            }
            // only play if the clicked item is the one currently snapped to
            if ( (mFanStory.isCollectionExpanded() || !mApp.player().isPlaying()) &&
                mFanStory.getCollectionSnapIndex() == index ) {
                onClickToPlay(index);
            }
            onCollectionArtClick(index);
        }
    }
    
    private void onCollectionArtClick(int index) {
        setExpandedTo(index, true);
    }
    
    /**
     * If the player's current track is already this item's featured track, play is toggled;
     * otherwise the story's play event is recorded and a playlist starts from that track.
     */
    private void onClickToPlay(int index) {
        if ( BCLog.on() ) {
            BCLog.i("CollectionExplorer Clicked to play: "+index);
        }
        FeedCollectionItem item = mCollectionData[index];
        final ServerTrackInfo track = mFeedModel.getFanCollectionTrack(item.featuredTrack);
        mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                Player.Track currentTrack = player.currentTrack();
                if ( currentTrack != null && currentTrack.id == track.trackId ) {
                    player.playPause('e', -17973231L, track.trackId);
                }
                else {
                    mApp.stats().recordEvent(mFanStory.getCollectionExplorerPlayEvent());
                    player.playPlaylist('e', -17973231L, track.trackId);
                }
            }
        });
    }
    
    /**
     * Expands every tile to full width and sets the scroll so tile index starts one gutter from
     * the left; animate chooses a 200ms animation over immediate layout changes.
     */
    public void setExpandedTo(int index, boolean animate) {
        if ( mContext.get() != null ) {
            Context c = mContext.get();
            
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity)c).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int displayWidth = displaymetrics.widthPixels;
            int scrollerMeasuredWidth = mCollectionScroller.getMeasuredWidth();
            if ( scrollerMeasuredWidth == 0 ) scrollerMeasuredWidth = displayWidth;
            
            float unpaddedWidth = (scrollerMeasuredWidth - mApp.views().dipToPixels(GUTTER_WIDTH_DIPS)*2);
            
            AnimatorSet set = new AnimatorSet();
            Collection<Animator> animators = new ArrayList<Animator>();
            float accumulatedWidth = 0;
            for ( int i=0; i<mCollectionContainer.getChildCount(); i++ ) {
                View v = mCollectionContainer.getChildAt(i);
                   
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                // Target width is the shared unpadded width plus this child's own padding.
                final float fullWidth = (unpaddedWidth + v.getPaddingLeft() + v.getPaddingRight());
                
                // A ratio above 1 means the child is still smaller than full size, so only
                // collapsed tiles are grown and already-expanded ones are left alone.
                float ratio = fullWidth / v.getMeasuredWidth();
                
                if ( i < index ) {
                    // Sums target (not current) widths plus margins of the children before index,
                    // so the scroll target is right before any resize applies; e.g. index 2 with
                    // 960px tiles and 30px margins gives 1980.
                    accumulatedWidth += fullWidth + params.rightMargin + params.leftMargin;
                }
                
                if ( ratio > 1 ) {
                    if ( animate ) {
                        animators.add(ValueAnimator.ofObject(
                            new WidthHeightEvaluator(v), v.getWidth(), (int)fullWidth));
                    }
                    else {
                        ViewGroup.LayoutParams p = v.getLayoutParams();
                        p.width = (int)fullWidth;
                        p.height = (int)fullWidth;
                        v.setLayoutParams(p);
                    }
                }
            }
            
            final int finalScrollEnd = (int)accumulatedWidth;
            if ( animate ) {
                ValueAnimator scroll = ValueAnimator.ofObject(new ScrollXEvaluator(mCollectionScroller),
                    mCollectionScroller.getScrollX(), finalScrollEnd);
                scroll.setStartDelay(20);
                animators.add(scroll);
            }
            else {
                // The immediate case posts the scroll 50ms later instead of setting it now, after
                // the new layout params have been applied.
                mCollectionScroller.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCollectionScroller.setScrollX(finalScrollEnd);
                    }
                }, 50);
            }
            // The snap index and story state are saved before the animation runs; mExpanded only
            // becomes true in onAnimationEnd.
            mSnapIndex = index;
            onExpanded();
            
            if ( !animate ) {
                onAnimationEnd();
            }
            else {
                set.playTogether(animators);
                set.setDuration(200);
                set.setInterpolator(new TimeInterpolator() {
                    
                    @Override
                    public float getInterpolation(float input) {
                        // Square-root easing moves quickly at first and then slows; at 25% of the
                        // time the animation is already half done.
                        return (0 == input) ? 0 :  (float) Math.sqrt(input);
                    }
                });
                set.addListener(new DoneAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        CollectionScrollerHolder.this.onAnimationEnd();
                    }
                });
                set.start();
            }
        }
    }
    
    /**
     * The listener is only asked to scroll to this row on the first expansion of the story; after
     * that the expanded flag and snap index are saved on it.
     */
    protected void onExpanded() {
        if ( !mFanStory.isCollectionExpanded() ) {
            requestScrollToCollection();
        }
        if ( mFanStory != null ) {
            mFanStory.setCollectionExpanded(true);
            mFanStory.setCollectionSnapIndex(mSnapIndex);
        }
        mTitle.setVisibility(View.GONE);
    }
    
    private void requestScrollToCollection() {
        if ( mScrollerListener.get() != null ) {
            mScrollerListener.get().onExpanded(mCollectionScroller);
        }
    }
    
    public void setExpansionListener(ScrollerListener l) {
        mScrollerListener = new WeakReference<ScrollerListener>(l);
        
    }
    
    /**
     * Completes expansion: from here snapping and detail display are active, and fling stays off.
     */
    private void onAnimationEnd() {
        mExpanded = true;
        mCollectionScroller.setFlingable(false);
        showDeets();
    }
    
    @Override
    public void onScrollToNextView(SnappableHorizontalScrollView v, int velocity) {
        int scrollX = mCollectionScroller.getScrollX();
        int gutter = (int)mApp.views().dipToPixels(GUTTER_WIDTH_DIPS);
        
        int scrollToX = 0;
        int newSnapIndex = 0;
        for ( int i=0; i<(mCollectionContainer.getChildCount()-(velocity > 0 ? 1:0)); i++ ) {
            View child = mCollectionContainer.getChildAt(i);
            int right = child.getRight();
            if ( right > scrollX ) {
                newSnapIndex = i + (velocity > 0 ? 1:0);
                scrollToX = mCollectionContainer.getChildAt(newSnapIndex).getLeft()-gutter;
                break;
            }
        }
        v.smoothScrollTo(scrollToX, 0);
        onSnapToIndex(newSnapIndex);
    }
    
    @Override
    public void onScrollFinished(View v) {
        if ( BCLog.on() ) {
            BCLog.i("Scroll finished.");
        }
        if ( mExpanded ) {
            int scrollX = mCollectionScroller.getScrollX();
            int gutter = (int)mApp.views().dipToPixels(GUTTER_WIDTH_DIPS);
            
            int offsetScrollX = scrollX + gutter;
            int scrollToX = 0;
            int newSnapIndex = 0;
            for ( int i=0; i<mCollectionContainer.getChildCount(); i++ ) {
                View child = mCollectionContainer.getChildAt(i);
                int width = child.getWidth();
                int right = child.getRight();
                if ( right > scrollX ) {
                    if (  right - offsetScrollX > width/2 ) {
                        newSnapIndex = i;
                        scrollToX = child.getLeft()-gutter;
                    }
                    else {
                        newSnapIndex = i+1;
                        scrollToX = mCollectionContainer.getChildAt(i+1).getLeft()-gutter;
                    }
                    break;
                }
            }
            ValueAnimator scroll = ValueAnimator.ofObject(new ScrollXEvaluator(mCollectionScroller),
                    mCollectionScroller.getScrollX(), scrollToX);
            scroll.setDuration(75);
            scroll.setInterpolator(new TimeInterpolator() {
                
                @Override
                public float getInterpolation(float input) {
                    // Quadratic ease-in over 75ms: the snap starts slowly and speeds up into
                    // place.
                    return (float)Math.pow(input, 2);
                }
            });
            scroll.start();
            onSnapToIndex(newSnapIndex);
        }
    }
    
    /**
     * Saves the index on both the holder and the story; details are shown only once expansion has
     * finished.
     */
    protected void onSnapToIndex(int snapIndex) {
        mSnapIndex = snapIndex;
        if ( mFanStory != null ) {
            mFanStory.setCollectionSnapIndex(snapIndex);
        }
        if (mExpanded) {
            showDeetsAtIndex(snapIndex);
        }
    }
    
    public void showDeets() {
        showDeetsAtIndex(mSnapIndex);
    }
    
    /**
     * When snapped to the visible trailing link there is no item, so the player is hidden and the
     * listener receives -1 and null; otherwise the item's details are loaded into the player and
     * shown.
     */
    public void showDeetsAtIndex(final int snapIndex) {
        mBackground.setBackgroundResource(R.drawable.shadow_footer_middle_notopborder);
        if ( !(mViewCollectionLink.getVisibility() == View.VISIBLE &&
            snapIndex == mCollectionContainer.getChildCount()-1) ) {
            FeedCollectionItem item = mCollectionData[snapIndex];
            triggerShowDeets(snapIndex, item);
            mFeedModel.getFanCollectionTrack(item.featuredTrack);
            mPlayerView.setTrackLabelType(item.featuredTrackIsCustom, item.itemType == 't');
            OwnedTalreviaDeets deets = new OwnedTalreviaDeets(item.talreviaType, item.talreviaId, true);
            deets.trackOfInterest = item.featuredTrack;
            mPlayerView.setTalrevia(deets, true, 'e', -17973231L);
            mPlayerView.update();
        }
        
        // trigger art upgrade for prev, next and this
        if ( mCollectionContainer.getChildAt(snapIndex-1) != null &&
            mCollectionContainer.getChildAt(snapIndex-1) instanceof CachedImageView ) {
            CachedImageView art = (CachedImageView)mCollectionContainer.getChildAt(snapIndex-1);
            art.upgradeToHighRes();
        }
        if ( mCollectionContainer.getChildAt(snapIndex+1) != null &&
            mCollectionContainer.getChildAt(snapIndex+1) instanceof CachedImageView ) {
            CachedImageView art = (CachedImageView)mCollectionContainer.getChildAt(snapIndex+1);
            art.upgradeToHighRes();
        }
        if ( mCollectionContainer.getChildAt(snapIndex) instanceof CachedImageView ) {
            CachedImageView art = (CachedImageView)mCollectionContainer.getChildAt(snapIndex);
            art.upgradeToHighRes();
        }
        if ( snapIndex == mCollectionContainer.getChildCount()-1 &&
            mViewCollectionLink.getVisibility() == View.VISIBLE ) {
            mPlayerView.setVisibility(View.GONE);
            triggerShowDeets(-1, null);
        }
        else {
            mPlayerView.setVisibility(View.VISIBLE);
        }
        // Rebound on each call so the button plays the tile currently shown, captured as
        // snapIndex.
        mPlayPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickToPlay(snapIndex);
            }
        });
    }
    
    private void triggerShowDeets(int index, FeedCollectionItem item) {
        if ( mScrollerListener.get() != null ) {
            mScrollerListener.get().onShowDeets(index, item);
        }
    }

    @Override
    public FeedPlayerView getPlayerView() {
        return mPlayerView;
    }
    
    /**
     * Evaluator used for its side effect: each frame's interpolated int is written to the view as
     * both width and height, keeping the tile square while it grows.
     */
    private static class WidthHeightEvaluator extends IntEvaluator {
        private View v;
        public WidthHeightEvaluator(View v) {
            this.v = v;
        }
        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            int num = super.evaluate(fraction, startValue, endValue);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = num;
            params.height = num;
            v.setLayoutParams(params);
            return num;
        }
        
        
    }
    
    /**
     * Evaluator used for its side effect: each frame's interpolated int is applied as the view's
     * horizontal scroll.
     */
    private static class ScrollXEvaluator extends IntEvaluator {
        private View v;
        public ScrollXEvaluator(View v) {
            this.v = v;
        }
        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            int num = super.evaluate(fraction, startValue, endValue);
            v.setScrollX(num);
            return num;
        }
        
        
    }
    
    /**
     * Host callbacks: onExpanded gets the scroller so the host can bring it into view; onShowDeets
     * gets the snapped index and item, or -1 and null for the link.
     */
    public static interface ScrollerListener {
        void onExpanded(View parentScroller);
        void onShowDeets(int item, FeedCollectionItem feedCollectionItem);
    }
}
