/*
 * Lays out a center view with optional left and right action views that slide in from behind it
 * when the center is swiped or when openLeft/openRight is called. addView recognizes children by
 * id, records each side's width from its layout params, hides the sides and hooks a touch listener
 * to the center. That listener turns horizontal drags into open and close calls and short taps
 * into center clicks. Views in a swipe group coordinate through an app broadcast: each open or tap
 * sends a close request, and attached views in the same group, or with no group, close unless
 * mid-animation.
 */
package com.mivevex.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.mivevex.android.R;

import app.resources.StyleableIds;
import androidx.core.content.ContextCompat;

/**
 * SwipeToRevealView can hold 3 views, a center view and 2 side views.
 * Swiping the center view horizontally will reveal the side view.
 *
 * HowTo:
 *      - Put SwipeToRevealView in XML:
 *              <com.mivevex.android.view.SwipeToRevealView
 *                  android:layout_width="match_parent"
 *                  android:layout_height="match_parent">
 *      - You can attach listeners to the Left and Right views via
 *              SwipeToRevealView.setLeftViewListener()
 *              SwipeToRevealView.setRightViewListener()
 *      - You can programatically open the views via
 *              SwipeToRevealView.openLeft()
 *              SwipeToRevealView.openRight()
 *
 * Notes:
 *      - This is specifically implemented to handle laying out 3 views, center, left and right.
 */
public class SwipeToRevealView extends RelativeLayout {

    // listener over external views
    public interface SwipeListener {
        /**
         * Called right after the open animation starts.
         */
        void onViewOpened(View v);
        /**
         * Called once the 300 ms close animation's duration has passed, through a main-thread
         * handler.
         */
        void onViewClosed(View v);
        /**
         * Called when the side view itself is clicked.
         */
        void onViewClick(View v);
    }

    public View leftView;
    public View centerView;
    public View rightView;

    /**
     * Pixel distance each side slides, taken from the child's layout width; match_parent or
     * wrap_content would be stored as their negative constants, so sides need an exact width.
     */
    public int leftWidth;
    public int rightWidth;

    /**
     * Close broadcasts naming a different group are ignored by this view.
     */
    public String swipeGroup;

    /**
     * Registered only while attached to a window and unregistered on detach.
     */
    public BroadcastReceiver closeReceiver;

    /**
     * Opening a side first broadcasts a close and swipes close the opposite side, so normally at
     * most one side is open.
     */
    public boolean leftOpen;
    public boolean rightOpen;

    /**
     * When false, openLeft does nothing; a swipe toward that side then only closes the other side.
     */
    public boolean leftEnabled = true;
    public boolean rightEnabled = true;

    public SwipeListener leftListener;
    public SwipeListener rightListener;

    /**
     * Run on a tap only when neither side is open.
     */
    public OnClickListener centerClickListener;

    public SwipeToRevealView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
        // Widths start at zero and are filled in by addView as side children arrive.
        resetWidths();
    }

    //region Close broadcasts
    private static final String ACTION_CLOSE = "SwipeToRevealView_ACTION_CLOSE";
    private static final String EXTRA_GROUP = "SwipeToRevealView_EXTRA_GROUP";

    /**
     * With a null group no extra is added, so every receiver closes regardless of its own group.
     */
    public static void broadcastClose(Context context, String group) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CLOSE);
        if(group != null) {
            intent.putExtra(EXTRA_GROUP, group);
        }
        context.sendBroadcast(intent);
    }
    //endregion

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // our SwipeToReveal view only knows how to handle the definitions with Center view
        // and either Left view or Right view

        super.addView(child, index, params);

        // The base class adds the child first; then the id decides its role, and any id other than
        // left, center or right throws.
        if (child.getId() == R.id.left) {
            leftView = child;
            leftWidth = params.width;
            // Sides start hidden and closed; only openLeft/openRight make them visible.
            leftView.setVisibility(GONE);

            leftView.setOnClickListener(view -> {
                if (leftListener != null) {
                    leftListener.onViewClick(view);
                }
            });

            // using Z to elevate this view above the center
            leftView.setZ(100);

            leftOpen = false;
        } else if (child.getId() == R.id.right) {
            rightView = child;
            rightWidth = params.width;
            rightView.setVisibility(GONE);

            rightView.setOnClickListener(view -> {
                if (rightListener != null) {
                    rightListener.onViewClick(view);
                }
            });

            // using Z to elevate this view above the center
            rightView.setZ(100);

            rightOpen = false;
        } else if (child.getId() == R.id.center) {
            centerView = child;
            // All swipe and tap handling hangs off the center view's touch listener.
            centerView.setOnTouchListener(touchListener);
        } else {
            throw new IllegalArgumentException("To use SwipeToRevealView there must be a child views " +
                                               "named R.id.center, along with child views named " +
                                               "R.id.left and/or R.id.right");
        }
    }

    public void closeLeft() {
        // do animations as long as view is open
        if(leftOpen && leftView != null) {
            // Reverse of openLeft: the center slides from +leftWidth back to 0 while the left view
            // moves from 0 to -leftWidth; fillAfter keeps the end position drawn.
            Animation slideAway = new TranslateAnimation(leftWidth, 0, 0, 0);
            slideAway.setDuration(300);
            slideAway.setFillAfter(true);

            Animation slideUnderCenter = new TranslateAnimation(0, -1 * leftWidth, 0, 0);
            slideUnderCenter.setDuration(300);
            slideUnderCenter.setFillAfter(true);

            centerView.startAnimation(slideAway);
            leftView.startAnimation(slideUnderCenter);

            // The flag and visibility change at once; only the listener call waits for the
            // animation's duration.
            leftView.setVisibility(GONE);
            leftView.setEnabled(false);

            leftOpen = false;

            // notify listener
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(leftListener != null) {
                        leftListener.onViewClosed(leftView);
                    }
                }
            }, slideUnderCenter.getDuration());
        }
    }

    public void closeRight() {
        // do animations as long as view is open
        if(rightOpen && rightView != null) {
            // Mirror of closeLeft with signs swapped: the center returns from -rightWidth and the
            // right view moves out to +rightWidth.
            Animation slideAway = new TranslateAnimation(-1 * rightWidth, 0, 0, 0);
            slideAway.setDuration(300);
            slideAway.setFillAfter(true);

            Animation slideUnderCenter = new TranslateAnimation(0, rightWidth, 0, 0);
            slideUnderCenter.setDuration(300);
            slideUnderCenter.setFillAfter(true);

            centerView.startAnimation(slideAway);
            rightView.startAnimation(slideUnderCenter);

            rightView.setVisibility(GONE);
            rightView.setEnabled(false);

            rightOpen = false;

            // notify listener
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(rightListener != null) {
                        rightListener.onViewClosed(rightView);
                    }
                }
            }, slideUnderCenter.getDuration());
        }
    }

    /**
     * Skips closing while either side is mid-animation, so a close request arriving during a slide
     * leaves the view as it is.
     */
    public final void closeIfIdle() {
        if(!isLeftAnimating() && !isRightAnimating()) {
            closeLeft();
            closeRight();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLOSE);

        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The request is ignored only when both the broadcast and this view name a group
                // and the names differ. Example: "a" against "b" is ignored; "a" against no group,
                // or a broadcast with no group, closes.
                if(intent.getExtras() != null) {
                    String group = intent.getExtras().getString(EXTRA_GROUP);
                    if(group != null && swipeGroup != null && !swipeGroup.equals(group)) {
                        // not our group, ignore!
                        return;
                    }
                }

                if(intent.getAction() != null) {
                    if(intent.getAction().equals(ACTION_CLOSE)) {
                        closeIfIdle();
                    }
                }
            }
        };

        Context context = getContext();
        if(context != null) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
            ContextCompat.registerReceiver(context, closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(closeReceiver != null) {
            getContext().unregisterReceiver(closeReceiver);
            // Nulling the field keeps a second detach from unregistering again.
            closeReceiver = null;
        }
    }


    // region Getters/Setters
    public final void resetWidths() {
        leftWidth = 0;
        rightWidth = 0;
    }

    public final boolean isLeftAnimating() {
        // True while the animation last started on the left view has not ended.
        return leftView != null && leftView.getAnimation() != null && !leftView.getAnimation().hasEnded();
    }

    public final boolean isRightAnimating() {
        return rightView != null && rightView.getAnimation() != null && !rightView.getAnimation().hasEnded();
    }

    public final void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.swipeToRevealViewAttrs);

        CharSequence grouping = typedArray.getString(0);
        if(grouping != null) {
            swipeGroup = grouping.toString();
        }

        typedArray.recycle();
    }

    public void setCenterViewClick(OnClickListener listener) {
        centerClickListener = listener;
    }

    public void setLeftEnabled(boolean enabled) {
        this.leftEnabled = enabled;
    }

    public void setLeftViewListener(SwipeListener listener) {
        leftListener = listener;
    }

    public void setRightEnabled(boolean enabled) {
        this.rightEnabled = enabled;
    }

    public void setRightViewListener(SwipeListener listener) {
        rightListener = listener;
    }

    //endregion

    public void openLeft() {
        // Guard: enabled, not already open and a left view exists; otherwise nothing happens,
        // including no listener call.
        if(leftEnabled && !leftOpen && leftView != null) {
            // only show 1 side at a time!
            broadcastClose(getContext(), swipeGroup);

            // Example with leftWidth 120: the center translates 0 to 120 while the left view
            // enters from -120 to 0; TranslateAnimation moves only the drawing, not the layout
            // position.
            Animation slideUnderCenter = new TranslateAnimation(0, leftWidth, 0, 0);
            slideUnderCenter.setDuration(300);
            slideUnderCenter.setFillAfter(true);

            Animation slideOnScreen = new TranslateAnimation(-1 * leftWidth, 0, 0, 0);
            slideOnScreen.setDuration(300);
            slideOnScreen.setFillAfter(true);

            centerView.startAnimation(slideUnderCenter);
            leftView.startAnimation(slideOnScreen);

            leftView.setVisibility(VISIBLE);
            leftView.setEnabled(true);

            leftOpen = true;

            // notify listener
            if(leftListener != null) {
                // Called immediately after the animation starts, unlike onViewClosed, which waits.
                leftListener.onViewOpened(leftView);
            }
        }
    }

    public void openRight() {
        if(rightEnabled && !rightOpen && rightView != null) {

            // only show 1 side at a time!
            broadcastClose(getContext(), swipeGroup);

            // Mirror for the right side: the center moves to -rightWidth and the right view enters
            // from +rightWidth.
            Animation slideUnderCenter = new TranslateAnimation(0, -1 * rightWidth, 0, 0);
            slideUnderCenter.setDuration(300);
            slideUnderCenter.setFillAfter(true);

            Animation slideOnScreen = new TranslateAnimation(rightWidth, 0, 0, 0);
            slideOnScreen.setDuration(300);
            slideOnScreen.setFillAfter(true);

            centerView.startAnimation(slideUnderCenter);
            rightView.startAnimation(slideOnScreen);

            rightView.setVisibility(VISIBLE);
            rightView.setEnabled(true);

            rightOpen = true;

            // notify listener
            if(rightListener != null) {
                rightListener.onViewOpened(rightView);
            }
        }
    }

    public final OnTouchListener touchListener = new OnTouchListener() {

        // Pixels of horizontal travel a move needs before it opens or closes a side.
        private final int threshold = 10;
        private float startX = 0;

        private float startY = 0;
        // Scaled system touch slop, read on each ACTION_DOWN; an up event within it counts as a
        // tap.
        private float touchSlop = 0;

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP: {

                    // A lift within the slop is a tap; otherwise control falls through to the move
                    // case, so the direction test runs once more on release.
                    if(Math.abs(event.getX() - startX) <= touchSlop) {
                        // tap!

                        // notify others to leave the party
                        broadcastClose(getContext(), swipeGroup);

                        // only notify when we are in default state
                        if(!leftOpen && !rightOpen && centerClickListener != null) {
                            centerClickListener.onClick(view);
                        }

                        // Returning false lets the center view's own touch handling see the up
                        // event.
                        return false;
                    }
                }
                case MotionEvent.ACTION_MOVE: {

                    float deltaX = Math.abs(event.getX() - startX);
                    float deltaY = Math.abs(event.getY() - startY);

                    // scroll is stronger in vertical direction
                    if(deltaY > deltaX + 5) {
                        // Mostly vertical movement (deltaY above deltaX + 5, e.g. 3 across and 9
                        // down) resets the start point, so the drag is measured afresh from here.
                        startX = event.getX();
                        startY = event.getY();
                        return false;
                    }

                    double distance = Math.abs(deltaX);

                    // Example: down at x=50, now x=65: 15 exceeds 10 and is rightward, so left
                    // opens unless right is open, and right is closed; a rightward swipe while
                    // right is open therefore only closes it.
                    if (distance > threshold) {
                        if (event.getX() > startX) {
                            // right swipe, show left

                            if (leftView != null && !rightOpen) {
                                openLeft();
                            }

                            // force close right
                            if(rightView != null) {
                                closeRight();
                            }
                        } else {
                            // left swipe, show right

                            if(rightView != null && !leftOpen) {
                                openRight();
                            }

                            // force close left
                            if(leftView != null) {
                                closeLeft();
                            }
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    startX = event.getX();
                    startY = event.getY();
                    touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                }
            }

            // Returning true, including on ACTION_DOWN, keeps the later move and up events coming
            // to this listener.
            return true;
        }
    };



}
