/*
 * Keeps a fixed number of image items on display and, on a timer, replaces one displayed item at a
 * time with the next item from a hidden queue. addItems skips items whose image ID is already
 * known, shuffles the rest into the front of the hidden queue, then fills any empty display slots
 * from it. scheduleNextSwap arms one delayed swap on a shared background timer, which posts the
 * swap itself to the platform dispatcher, where both lists change and the listener learns which
 * position got which item. Each swap runs once, so scheduleNextSwap must be called again for the
 * next one.
 */
package com.mivevex.shared.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A list of rendered image IDs set randomly to a dense collection of views.
 */
public class RandomThumbnailGallery {
    private static final BCLog log = BCLog.UI_LOG;
    private static final Random random = new Random();
    /**
     * One timer thread is shared by every gallery; it only waits and then hands the swap to the
     * dispatcher.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public interface Listener {
        @ObjectiveCName("swapImageAt:withNewItem:")
        void swapImageAt(int position, ImageItem newItem);
    }

    public interface ImageItem {
        long getId();
        @Nullable
        ImageId getImageId();
    }

    private final Map<ImageId, ImageItem> mImageIdToItem = new HashMap<>();
    /**
     * Index in this list is the display position passed to the listener.
     */
    private final List<ImageItem> mDisplayedItems = new ArrayList<>(); 
    // swapped-out items go to the back of the queue
    private final LinkedList<ImageItem> mHiddenItems = new LinkedList<>();

    private final int mDisplayCount;
    private final int mIntervalMillis;
    /**
     * Positions still unused in the current round, taken from the end; once it is empty, the next
     * swap starts a new round.
     */
    private final List<Integer> mSwapPositionOrdering;

    private ScheduledFuture mFuture;
    private Listener mListener;

    @ObjectiveCName("initWithDisplayCount:intervalMilliseconds:")
    public RandomThumbnailGallery(int displayCount, int intervalMillis) {
        mDisplayCount = displayCount;
        mIntervalMillis = intervalMillis;
        mSwapPositionOrdering = new ArrayList<>(displayCount);
    }

    @ObjectiveCName("setListener:")
    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public void cancelNextSwap() {
        if (mFuture != null) {
            // Passing true lets a timer that is running be interrupted; clearing the field marks
            // that no swap is pending.
            mFuture.cancel(true);
            mFuture = null;
        }
    }

    public void scheduleNextSwap() {
        cancelNextSwap();

        // Display slots are filled before anything stays hidden, so a non-empty queue means
        // mDisplayedItems already holds mDisplayCount items.
        if ( ! mHiddenItems.isEmpty()) {
            mFuture = executor.schedule(new Runnable() {
                public void run() {
                    Platform.getDispatcher().post(new Runnable() {
                        public void run() {
                            // the swap itself runs on the main thread
                            mFuture = null;
                            swapOneImageOnMainThread();
                        }
                    });
                }
            }, mIntervalMillis, TimeUnit.MILLISECONDS);
        } else {
            if (log.isLoggable(BCLog.Level.VERBOSE)) {
                log.verbose("RandomThumbnailGallery not scheduling swap animation because there are no hidden images");
            }
        }
    }

    /**
     * Must be called on the main thread.
     */
    private void swapOneImageOnMainThread() {
        // Without a listener the swap is skipped and both lists stay as they were.
        if (mListener != null) {
            // positions are swapped in a shuffled order; a new shuffle starts once every position was used
            if (mSwapPositionOrdering.isEmpty()) {
                for (int i = 0; i < mDisplayCount; i++) {
                    mSwapPositionOrdering.add(i);   
                }
                Collections.shuffle(mSwapPositionOrdering);
            }
            // Example: with a display count of 3 and a shuffle of [2, 0, 1], positions 1, 0 and 2
            // are swapped in that order before the next reshuffle.
            int pos = mSwapPositionOrdering.remove(mSwapPositionOrdering.size() - 1);
            ImageItem itemToHide = mDisplayedItems.get(pos);

            ImageItem itemToShow = mHiddenItems.pop();
            mDisplayedItems.set(pos, itemToShow);

            // The shown item left the front of the queue and the replaced one joins the back, so
            // items already waiting come up before it returns.
            mHiddenItems.add(itemToHide);
            mListener.swapImageAt(pos, itemToShow);
        }
    }

    /**
     * Add the items to the list if they are not already present.
     */
    public void addItems(@NonNull List<? extends ImageItem> items) {
        List<ImageItem> newItems = new ArrayList<>(items.size());
        for (ImageItem item : items) {
            if ( ! mImageIdToItem.containsKey(item.getImageId())) {
                newItems.add(item);
            }
        }
        // randomly add items into the hidden queue so that they may be swapped in
        Collections.shuffle(newItems, random);
        for (ImageItem item : newItems) {
            mImageIdToItem.put(item.getImageId(), item);
            // push puts new items at the front of the queue, ahead of items swapped out earlier.
            mHiddenItems.push(item);
        }
        log.debug("RandomThumbnailGallery.addItems() called with", items.size(), "items, ", newItems.size(),
                        "are new, currently displaying", mDisplayedItems.size());
        // fill the displayed items up to mDisplayCount 
        while (mDisplayedItems.size() < mDisplayCount && ! mHiddenItems.isEmpty()) {
            // Example: with a display count of 4, nothing displayed and 6 new items, four are
            // popped into the display and two stay hidden.
            ImageItem item = mHiddenItems.pop();
            mDisplayedItems.add(item);
        }
    }

    @NonNull
    public List<ImageItem> getDisplayedItems() {
        // This is the internal list itself, so later swaps change what the caller holds.
        return mDisplayedItems;
    }
    
    @ObjectiveCName("itemForImageID:")
    public ImageItem itemForImageId(@NonNull ImageId imageId) {
        // Returns null for an image ID that no addItems call has stored.
        return mImageIdToItem.get(imageId);
    }

}
