/*
 * Lays out a mini feed as a grid of square story tiles, optionally topped by a strip of messages,
 * and keeps cross-fading one child at a time to its alternate content. setMiniFeed rebuilds the
 * children and calls startAnimating, which shuffles the child indices and starts a timer. Each
 * timer tick goes through toggleNextChild to the main thread, where isNextToAnimateOkay picks a
 * child and that child's showNextState flips it. All messages share one
 * MiniFeedMessageContainerView, which rotates among them. onMeasure and onLayout size everything
 * from the width, and each tile's side is a quarter of the width.
 */
package com.mivevex.android.widget.feed;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivevex.android.R;
import com.mivevex.android.model.feed.MiniFeed;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.DoneAnimatorListener;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.RoundedCornerImageView;

import api.Controllers;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MiniFeedView extends ViewGroup {

    /**
     * Set by setMiniFeed; onMeasure and onLayout read it to choose between the message and grid
     * layouts, so a feed must be set before the first measure pass.
     */
    private MiniFeed mFeed;
    /**
     * Guards mNextAnimationIndex while a posted search advances it.
     */
    private final Object mAnimationLock = new Object();
    /**
     * Replaced on every startAnimating call and cancelled whenever the window is hidden.
     */
    private Timer mAnimationTimer;
    /**
     * A shuffled permutation of the child indices 0..childCount-1, which the animation walks
     * through in a cycle.
     */
    private int[] mAnimationOrder;
    /**
     * A position within mAnimationOrder, not a child index.
     */
    private int mNextAnimationIndex;

    private MiniFeedMessageContainerView mMiniFeedMessageContainer;

    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // A hidden window stops the ticks; becoming visible again restarts them with a fresh
        // shuffle.
        if ((visibility == GONE) || (visibility == INVISIBLE)) {
            if (mAnimationTimer != null) {
                mAnimationTimer.cancel();
            }
        } else {
            startAnimating();
        }
    }

    public MiniFeedView(Context context) {
        super(context);
    }

    public MiniFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniFeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMiniFeed(MiniFeed miniFeed) {
        if (BCLog.on()) BCLog.d("MiniFeedView.setMiniFeed() called.");

        // A feed with the same create date or the same hash as the current one is ignored, so a
        // repeated refresh does not rebuild the views or restart the animation.
        if (mFeed != null && ((miniFeed.createDate == mFeed.createDate)
                || (miniFeed.hashedFeed.equals(mFeed.hashedFeed)))) {
            if (BCLog.on()) BCLog.d("MiniFeedView: Feed and mini feed have same create date or same hash.");
            return;
        }

        mFeed = miniFeed;

        // This detaches the message container but keeps the field; the container is also emptied
        // so that old messages don't pile up, and addMiniFeedMessage re-attaches it.
        removeAllViews();
        if (mMiniFeedMessageContainer != null) {
            mMiniFeedMessageContainer.removeAllViews();    
        }

        for (MiniFeed.MiniFeedMessage message : mFeed.messages) {
            addMiniFeedMessage(message);
        }

        // Stories are added only when there are no messages or at least four stories; for example,
        // 2 messages and 3 stories show just the message strip.
        if (mFeed.messages.size() == 0 || mFeed.stories.size() >= 4) {
            for (MiniFeed.MiniFeedStory story : mFeed.stories) {
                addMiniFeedStory(story);
            }
        }

        requestLayout();
        invalidate();

        startAnimating();
    }

    protected void startAnimating() {
        // Cancelling first means two timers never tick at once. A new timer is created even when
        // there are no children to animate.
        if (mAnimationTimer != null) {
            mAnimationTimer.cancel();
        }
        mAnimationTimer = new Timer("animation");

        if (getChildCount() == 0) {
            return;
        }

        // Make up an array of indices to go through. Then NEVER animate an image that's already present in the mini feed
        // when looping through this. This is because both images that are animating can
        // have the same image at different indices.
        mAnimationOrder = new int[getChildCount()];
        for (int i=0; i<mAnimationOrder.length; i++) {
            mAnimationOrder[i] = i;
        }
        
        Random rnd = new Random();
        // shuffle
        for (int i=mAnimationOrder.length; i>1; i--) {
            int j = rnd.nextInt(i);
            int temp = mAnimationOrder[j];
            mAnimationOrder[j] = mAnimationOrder[i - 1];
            mAnimationOrder[i - 1] = temp;
        }

        mNextAnimationIndex = 0;

        // Schedule the first one.
        mAnimationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toggleNextChild();
            }
        }, 1000);

        // Schedule the recurring task.
        mAnimationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toggleNextChild();
            }
        }, 3500, 3000);
    }

    /**
     * Called on the timer thread. The search and the graphics update run on the main thread. If
     * no slot passes isNextToAnimateOkay within one pass, nothing is animated this tick.
     */
    protected void toggleNextChild() {
        // The search and the graphics update must take place on the main thread.
        Handler mainThread = new Handler(Looper.getMainLooper());
        // Timer tasks run on the timer's own thread, so the view work is posted to the main
        // looper.
        mainThread.post(new Runnable() {

            @Override
            public void run() {
                final int finalAnimationIndex;

                synchronized (mAnimationLock) {
                    int tries = 0;
                    // Steps cyclically past slots that are not okay. After a full round of
                    // failures, for example 4 with 4 children, this tick does nothing.
                    while (!isNextToAnimateOkay(mNextAnimationIndex)) {
                        mNextAnimationIndex = (mNextAnimationIndex + 1) % mAnimationOrder.length;
                        if (++tries >= mAnimationOrder.length) {
                            return;
                        }
                    }
                    finalAnimationIndex = mNextAnimationIndex;

                    // Moves past the chosen slot so that the next tick starts its search after it.
                    mNextAnimationIndex = (mNextAnimationIndex + 1) % mAnimationOrder.length;
                }

                // The cast is safe because isNextToAnimateOkay accepted only MiniFeedIteratorView
                // children at this slot.
                MiniFeedIteratorView v = (MiniFeedIteratorView) getChildAt(mAnimationOrder[finalAnimationIndex]);
                if (v != null) {
                    v.showNextState();
                }
            }
        });
    }

    /**
     * If the next animation index would iterate using the same image (and id) in two slots of the mini feed, then
     * don't animate that slot.
     */
    protected boolean isNextToAnimateOkay(int index) {
        boolean isOkay = true;
        
        // A child that can't iterate is never okay to animate.
        View child = getChildAt(mAnimationOrder[index]);

        // The message container is an iterator view, so it passes without the image check below.
        if (child == null || !(child instanceof MiniFeedIteratorView)) {
            isOkay = false;
        } else {
            if (child instanceof MiniFeedStoryView) {
                // OK, if ID of the image we are about to animate to matches the ID of an image
                // in the mini feed that's not art, then we shouldn't animate.
                MiniFeedStoryView theChild = ((MiniFeedStoryView) child);
                // The image this tile would show after flipping.
                MiniFeed.MiniFeedImage nextImage = theChild.getNextImageModel();
                for (int i=0; i<getChildCount(); i++) {
                    if (i == mAnimationOrder[index]) {
                        // Right, no point in checking against yourself.
                        continue;
                    }
                    if (getChildAt(i) instanceof MiniFeedStoryView) {
                        MiniFeedStoryView view = (MiniFeedStoryView) getChildAt(i);
                        MiniFeed.MiniFeedImage img = view.getCurrentImageModel();
                        // Only the current images of the other tiles count, and art images never
                        // block. For example, if tile 0 would flip to id 42 and tile 2 is showing
                        // non-art id 42, tile 0 waits.
                        if (!img.isArt && (img.id == nextImage.id)) {
                            isOkay = false;
                            break;
                        }
                    }
                }
            }
        }

        return isOkay;
    }

    /**
     * Child order sets grid position, since onLayout places tiles by their index.
     */
    protected void addMiniFeedStory(MiniFeed.MiniFeedStory story) {
        MiniFeedStoryView view = new MiniFeedStoryView(getContext());
        view.setMiniFeedStory(story);
        addView(view);
    }

    protected void addMiniFeedMessage(MiniFeed.MiniFeedMessage message) {
        // The single container is created lazily and given R.id.mini_feed_messages so that
        // findViewById can tell whether it is still attached.
        if (mMiniFeedMessageContainer == null) {
            mMiniFeedMessageContainer = new MiniFeedMessageContainerView(getContext());
            mMiniFeedMessageContainer.setId(R.id.mini_feed_messages);
            addView(mMiniFeedMessageContainer);
        }
        // After a rebuild the container exists but is detached, so the first message re-adds it
        // and later messages find it attached.
        if (findViewById(R.id.mini_feed_messages) == null) {
            mMiniFeedMessageContainer.removeAllViews();
            addView(mMiniFeedMessageContainer);
        }

        mMiniFeedMessageContainer.addMessage(message);
    }

    /**
     * Returning true intercepts every touch, so children never receive touch events.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The default height is half the width. With messages, the strip is a quarter of the
        // width. If there are fewer than 4 stories, the whole view is also only a quarter high.
        // With w=800: messages and 4 stories give a height of 400 and a strip of 200; messages and
        // 3 stories give 200 and 200; no messages and at most 4 stories give 200, otherwise 400.
        // Story tiles are not measured here.
        int heightToUse = w / 2;

        if (mFeed.messages.size() > 0) {
            int cMWidth;
            int cMHeight;

            int messageHeight = heightToUse / 2;
            if (mFeed.stories.size() < 4) {
                messageHeight = w/4;
                heightToUse = w/4;
            }

            cMWidth = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            cMHeight = MeasureSpec.makeMeasureSpec(messageHeight, MeasureSpec.EXACTLY);
            mMiniFeedMessageContainer.measure(cMWidth, cMHeight);
            setMeasuredDimension(w, heightToUse);

        } else {
            if (mFeed.stories.size() <= 4) {
                heightToUse = w / 4;
            }
            setMeasuredDimension(w, heightToUse);
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Tiles are square with a side of a quarter of the width.
        int childSize = getWidth() /4 ;
        if (mFeed.messages.size() > 0) {
            
            int storyIndex = 0;
            for (int i=0; i<getChildCount(); i++) {
                int vLeft;
                int vTop;

                View v = getChildAt(i);
                // The strip takes the top quarter-width band. Stories form one row starting at
                // half the height; with width 800 and height 400, story k spans x 200k to 200k+200
                // and y 200 to 400.
                if (v instanceof MiniFeedMessageContainerView) {
                    v.layout(0, 0, getWidth(), childSize);
                } else {
                    vLeft = storyIndex * childSize;
                    vTop = getHeight() / 2;
                    v.layout(vLeft, vTop, vLeft + childSize, vTop + childSize);
                    storyIndex++;
                }
            }
        } else {
            int newL;
            int newT;
            for (int i=0; i<getChildCount(); i++) {
                View v = getChildAt(i);
                // Without messages, the children fill a row-major grid four wide; child 5 lands at
                // column 1, row 1, which is (200, 200) when the width is 800.
                newL = (i % 4) * childSize;
                newT = (i / 4) * childSize;
                v.layout(newL, newT, newL + childSize, newT + childSize);
            }
        }
    }

    /**
     * A tile that stacks the story's first two images in the same place and cross-fades between
     * them.
     */
    public static class MiniFeedStoryView extends ViewGroup implements MiniFeedIteratorView {
        private MiniFeed.MiniFeedStory mStory;
        private CachedImageView mFirstImage;
        private CachedImageView mSecondImage;
        /**
         * Chooses which list index getCurrentImageModel and getNextImageModel return.
         */
        private boolean mShowingFirstImage;


        public MiniFeedStoryView(Context context) {
            super(context);
            init();
        }

        public MiniFeedStoryView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public MiniFeedStoryView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        protected void init() {
            mFirstImage = new CachedImageView(getContext());
            mFirstImage.setThumbSize(150);
            mSecondImage = new CachedImageView(getContext());
            mSecondImage.setThumbSize(150);

            addView(mFirstImage);
            addView(mSecondImage);

            // Only the first image starts out visible.
            mSecondImage.setVisibility(View.GONE);

            mShowingFirstImage = true;
        }

        public MiniFeed.MiniFeedImage getCurrentImageModel() {
            // This and getNextImageModel need setMiniFeedStory to have run with at least two
            // images.
            return mStory.images.get(mShowingFirstImage ? 0 : 1);
        }

        public MiniFeed.MiniFeedImage getNextImageModel() {
            return mStory.images.get(mShowingFirstImage ? 1 : 0);
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Both images fill the tile and overlap.
            mFirstImage.layout(0, 0, r-l, b-t);
            mSecondImage.layout(0, 0, r-l, b-t);
        }

        public void showNextState() {
            toggleCurrentView();
        }

        public void toggleCurrentView() {
            // The current image fades out over 500 ms and is hidden when the fade ends, while the
            // other fades in. The flag flips at once, so isNextToAnimateOkay sees the new current
            // image even during the fade.
            final View currentImage = mShowingFirstImage ? mFirstImage : mSecondImage;
            final View nextImage = mShowingFirstImage ? mSecondImage : mFirstImage;
            

            currentImage.setAlpha(1);
            currentImage.animate()
                    .alpha(0)
                    .setDuration(500)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            currentImage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
            nextImage.setAlpha(0);
            nextImage.setVisibility(View.VISIBLE);
            nextImage.animate()
                    .alpha(1)
                    .setDuration(500)
                    .setListener(null);
            mShowingFirstImage = !mShowingFirstImage;
        }

        public void setMiniFeedStory(MiniFeed.MiniFeedStory story) {
            mStory = story;

            // Only indices 0 and 1 are used. Each image's cache depends on its isArt flag:
            // "ephemeral_art" for art, "fan_photos" otherwise.
            MiniFeed.MiniFeedImage firstImageModel = mStory.images.get(0);
            MiniFeed.MiniFeedImage secondImageModel = mStory.images.get(1);

            // First Image.
            if (firstImageModel.isArt) {
                mFirstImage.setImageCache("ephemeral_art");
            } else {
                mFirstImage.setImageCache("fan_photos");
            }
            mFirstImage.setImageId(firstImageModel.id);

            // Second Image
            if (secondImageModel.isArt) {
                mSecondImage.setImageCache("ephemeral_art");
            } else {
                mSecondImage.setImageCache("fan_photos");
            }
            mSecondImage.setImageId(secondImageModel.id);

            requestLayout();
        }

    }

    /**
     * A padded row holding the band image and either the message text or an image.
     */
    public static class MiniFeedMessageView extends LinearLayout
    {
        private RoundedCornerImageView mBandImage;
        private MiniFeedMessageImageView mImageView;
        private MiniFeedMessageTextView mMessageView;
        private MiniFeed.MiniFeedMessage mMessage;

        public MiniFeedMessageView(Context context, MiniFeed.MiniFeedMessage message) {
            super(context);
            mMessage = message;
            setBackgroundColor(context.getResources().getColor(R.color.darkergray));
            // A padding of 10 dp, converted to pixels.
            final int padding = (int) Controllers.getViewUtils().dpToPx(10);
            setPadding(padding, padding, padding, padding);

            LayoutInflater.from(context).inflate(R.layout.mini_feed_message_view, this, true);
            mBandImage = (RoundedCornerImageView) findViewById(R.id.band_image);
            mImageView = (MiniFeedMessageImageView) findViewById(R.id.message_image);
            mMessageView = (MiniFeedMessageTextView) findViewById(R.id.message_text);

            // The band image is loaded here and again in onLayout once its size is known.
            Image.loadBandImageInto(mBandImage, message.bandImageId);

            // Text shows whenever there is no image id or the artist message is non-empty; an
            // image id with text "hi" still shows the text. Only an image with no text shows the
            // image.
            if (message.imageId == null || (message.artistMessage != null && !message.artistMessage.isEmpty())) {
                mMessageView.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.GONE);
                mMessageView.setText(message.artistMessage);
            } else {
                mMessageView.setVisibility(View.GONE);
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageCache("band_photos");
            }
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // On a size change, the band image becomes a square of the inner height with a corner
            // radius equal to the height. An image-only message gets its id only now that the view
            // has a size. maxLines is the text's inner height divided by its line height; for
            // example, 120 px / 40 px gives 3 lines.
            if (changed) {
                ViewGroup.LayoutParams p = mBandImage.getLayoutParams();
                p.width = this.getHeight()-this.getPaddingTop()-this.getPaddingBottom();
                p.height = this.getHeight()-this.getPaddingTop()-this.getPaddingBottom();
                mBandImage.setLayoutParams(p);
                Image.loadBandImageInto(mBandImage, mMessage.bandImageId);
                mBandImage.setRadius(this.getHeight());

                // Image-only message.
                if (mMessage.imageId != null && (mMessage.artistMessage == null || mMessage.artistMessage.isEmpty())) {
                    mImageView.setImageId(mMessage.imageId);
                }

                int maxLines = (mMessageView.getHeight() - mMessageView.getPaddingBottom() - mMessageView.getPaddingTop())
                        / mMessageView.getLineHeight();

                mMessageView.setMaxLines(maxLines);
            }
        }
    }

    /**
     * Implemented by the story tile and the message container; MiniFeedView's timer calls
     * showNextState.
     */
    public interface MiniFeedIteratorView {
        void showNextState();
    }

    /**
     * Stacks message views in the same rectangle with only one visible, and rotates to the next on
     * each showNextState.
     */
    public static class MiniFeedMessageContainerView extends ViewGroup implements MiniFeedIteratorView {
        private static final boolean DEBUG_MFMCV = true;

        /**
         * Holds the tag, not the position, of the visible message.
         */
        private int mCurrentShowingIndex = 0;

        public MiniFeedMessageContainerView(Context context) {
            super(context);
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int childWidthMS = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int childHeightMS = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            // Every child is measured at exactly the container's own size.
            for (int i=0; i<getChildCount(); i++) {
                View v = getChildAt(i);
                v.measure(childWidthMS, childHeightMS);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i=0; i<getChildCount(); i++) {
                View v = getChildAt(i);
                // Uses the bounds passed in, which match the container's own box because
                // MiniFeedView places it at (0, 0).
                v.layout(l, t, r, b);
            }
        }

        public void addMessage(MiniFeed.MiniFeedMessage message) {
            if (DEBUG_MFMCV && BCLog.on()) BCLog.i("MiniFeedMessageContainerView.addMessage(" + message.artistMessage + ")");

            MiniFeedMessageView newview = new MiniFeedMessageView(getContext(), message);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            newview.setLayoutParams(params);

            // Only the first message starts out visible.
            if (getChildCount() > 0) {
                newview.setVisibility(View.GONE);
            } else {
                mCurrentShowingIndex = 0;
            }

            // Tags run 0..n-1 in the order added; showNextState finds children by tag because
            // bringChildToFront reorders the child positions.
            newview.setTag((Integer) getChildCount());
            addView(newview);
        }

        public void showNextState() {
            if (getChildCount() > 1) {
                // With 3 messages and index 2 showing, the next is tag 0.
                final int nextIndex = (mCurrentShowingIndex + 1) % this.getChildCount();
                final View currentChild = findViewWithTag((Integer) mCurrentShowingIndex);
                final View nextChild = findViewWithTag((Integer) nextIndex);

                nextChild.setAlpha(0);
                nextChild.setVisibility(View.VISIBLE);
                // The incoming view draws on top while it fades in over the current one.
                bringChildToFront(nextChild);

                if (DEBUG_MFMCV && BCLog.on()) BCLog.i("MiniFeedMessageContainerView.showNextState() - nextIndex = " + nextIndex);

                nextChild.animate()
                    .alpha(1)
                    .setDuration(500)
                    .setListener(new DoneAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The outgoing view is hidden and the index advances only when the
                            // fade ends.
                            currentChild.setVisibility(View.GONE);
                            mCurrentShowingIndex = nextIndex;
                        }
                    })
                    .start();
            }
        }

    }
}
