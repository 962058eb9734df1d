/*
 * Player view for feed items that widens to fill its parent while its assigned track plays and
 * narrows to a fixed 60dp otherwise. onCurrentlyPlaying compares the new playing state with
 * mIsPlaying and calls expand or collapse. Each of those animates the layout width over 200 ms,
 * writing it into the layout params on every frame. mExpanded records the last requested state, so
 * collapse does nothing when the view is not expanded.
 */
package com.mivevex.android.widget.feed;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.widget.PlayerView;

public class FeedPlayerView extends PlayerView {
    protected boolean mIsPlaying = false;
    protected boolean mExpanded = false;

    protected TextView mFeaturedFavoriteLabel;

    public FeedPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedPlayerView(Context context) {
        super(context);
    }

    public void init() {
        super.init();

        // setTrackLabelType needs this field, so init must run before it is called.
        mFeaturedFavoriteLabel = (TextView) findViewById(R.id.player_fav_track_label);
    }

    public void setTrackLabelType(boolean isFavoriteStory, boolean isTrackItem) {
        // A track item always gets the track label, whatever the favorite flag says.
        if (isTrackItem) {
            mFeaturedFavoriteLabel.setText(R.string.track_item_title);
        } else {
            if (isFavoriteStory) {
                mFeaturedFavoriteLabel.setText(getContext().getString(R.string.favorite_track_title));
            } else {
                mFeaturedFavoriteLabel.setText(getContext().getString(R.string.featured_track_title));
            }
        }
    }

    public void onCurrentlyPlaying(final boolean isPlayingAssignedTrack) {
        if (mIsPlaying == isPlayingAssignedTrack) {
            // Still playing: expand again unless the assigned item is a single track.
            if (isPlayingAssignedTrack && talrevia != null && talrevia.talreviaType != 't') {
                expand();
            }
        } else {
            // Without a talrevia the view always collapses. With one, it expands only when playback
            // of the assigned track starts while collapsed.
            if (talrevia != null) {
                if (!mExpanded && isPlayingAssignedTrack) {
                    expand();
                } else {
                    collapse();
                }
            } else {
                collapse();
            }
            // mIsPlaying changes only on this branch, when the state differs from the stored one.
            mIsPlaying = isPlayingAssignedTrack;
        }
    }

    protected void expand() {
        View parent = (View) getParent();
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) getLayoutParams();

        // With no parent there is no width to fill, so nothing happens and mExpanded keeps its
        // value.
        if (parent != null) {
            int leftMargin = layout.leftMargin;
            int rightMargin = layout.rightMargin;

            final int parentWidth = parent.getWidth();
            int paddingLeft = parent.getPaddingLeft();
            int paddingRight = parent.getPaddingRight();
            // The target is the parent's inner width minus this view's own margins. For a parent
            // 400 wide with 16 padding on each side and margins of 8, that gives 400 - 32 - 16 =
            // 352.
            int expandedWidth = parentWidth - paddingLeft - paddingRight;
            expandedWidth -= leftMargin + rightMargin;

            // The evaluator also serves as the per-frame hook. It computes the width, writes it
            // into the current layout params and reapplies them, so each frame relayouts the view.
            ValueAnimator animator = ValueAnimator.ofObject(new IntEvaluator() {
                @Override
                public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                    ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    layout.width = super.evaluate(fraction, startValue, endValue);

                    setLayoutParams(layout);

                    return layout.width;
                }
            }, layout.width, expandedWidth);

            animator.setDuration(200);

            animator.start();

            // Set when the animation starts, not when it ends.
            mExpanded = true;
        }
    }

    protected void collapse() {
        // The dp-to-pixel conversion needs app.views(). Without it, collapse does nothing.
        if (app != null && app.views() != null) {
            if (!mExpanded) {
                return;
            }

            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) getLayoutParams();
            // With no layout params, a 60x60dp fallback is used, so the animation starts from
            // 60dp.
            if (layout == null) {
                layout = new ViewGroup.MarginLayoutParams((int)app.views().dipToPixels(60.0F), (int)app.views().dipToPixels(60.0F));
            }
            // The animation runs from the current width to 60dp converted to pixels.
            final int collapsedWidth = layout.width;
            int expandedWidth = (int) app.views().dipToPixels(60);

            ValueAnimator animator = ValueAnimator.ofObject(new IntEvaluator() {
                @Override
                public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                    int width = super.evaluate(fraction, startValue, endValue);
                    ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    layout.width = width;
                    setLayoutParams(layout);

                    return width;
                }
            }, collapsedWidth, expandedWidth);

            animator.setDuration(200);
            animator.start();

            mExpanded = false;
        }
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }
}
