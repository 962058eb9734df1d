/*
 * Holds two lists of collectors for one item, justified ones from reviews and unjustified ones
 * from thumbs, and decides how many justified entries are visible and where they sit in a larger
 * indexed list. One fan id can be removed from both lists at construction. Toggling show-all posts
 * a ShowAllEvent to the supplied Observable, and the flag then changes the visible count. The
 * caller sets the start index before using the end-index and at-index methods, which translate
 * outer positions into the justified list.
 */
package com.mivevex.tellato.talrevia;

import android.support.annotation.NonNull;

import com.mivevex.tellato.talrevia.data.TalreviaCollector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

/**
 * Manages the following talrevia supporters:<br/>
 * - justified supporters (purchase, preorder subscription)<br/>
 * - unjustified supporters (talrevia thumbs)<br/>
 * <p/>
 * Use the {@link Observable} passed at the constructor to be notified of when the user wants to show all supporters.
 */
@SuppressWarnings("WeakerAccess")
public class SupportersManager {

    /**
     * The associated item. Same object the observable will be notified of when show all changes.
     */
    public interface ExpandableSupportersItem {
    }

    /**
     * Carries whatever the weak reference still holds when the event is created, so its item can
     * be null once the item has been collected.
     */
    public static class ShowAllEvent<T extends ExpandableSupportersItem> {
        private final T mItem;

        ShowAllEvent(T item) {
            mItem = item;
        }

        public T getItem() {
            return mItem;
        }
    }

    /**
     * The justified list collapses only when it exceeds JUSTIFIED_DEFAULT_COUNT by more than this:
     * with both at 3, seven entries (7-3=4>3) show 3, while six entries (3>3 is false) show all
     * six.
     */
    private static final int DEFAULT_MEATY_REVEAL_THRESHOLD = 3;
    private static final int JUSTIFIED_DEFAULT_COUNT = 3;

    private final Observable mToNotify;
    /**
     * Held weakly so the manager does not keep the item alive.
     */
    private final WeakReference<ExpandableSupportersItem> mItem;
    private final int mMeatyRevealThreshold;

    private List<TalreviaCollector> mJustified;
    private List<TalreviaCollector> mUnjustified;
    private int mJustifiedStart;
    private boolean mShowAll;

    public SupportersManager(Observable toNotify,
                             ExpandableSupportersItem item,
                             @NonNull List<TalreviaCollector> reviews,
                             @NonNull List<TalreviaCollector> thumbs,
                             long fanIdToIgnore) {
        this(toNotify, item, reviews, thumbs, fanIdToIgnore, DEFAULT_MEATY_REVEAL_THRESHOLD);
    }

    private SupportersManager(Observable toNotify,
                              ExpandableSupportersItem item,
                              @NonNull List<TalreviaCollector> reviews,
                              @NonNull List<TalreviaCollector> thumbs,
                              long fanIdToIgnore,
                              int meatyRevealThreshold) {
        mMeatyRevealThreshold = meatyRevealThreshold;
        mToNotify = toNotify;
        mItem = new WeakReference<>(item);

        // Only a positive id triggers filtering into a new list; zero or a negative id keeps the
        // caller's list objects as given.
        mJustified = fanIdToIgnore > 0 ? stripFan(fanIdToIgnore, reviews) : reviews;
        mUnjustified = fanIdToIgnore > 0 ? stripFan(fanIdToIgnore, thumbs) : thumbs;
    }

    /**
     * Setting the current value again posts nothing; only an actual change notifies.
     */
    public void setShowAll(boolean showAll) {
        if (showAll != mShowAll) {
            mShowAll = showAll;
            mToNotify.notifyObservers(new ShowAllEvent(mItem.get()));
        }
    }

    public int getSupportersCount() {
        return mJustified.size() + mUnjustified.size();
    }

    public boolean isShowingAll() {
        return mShowAll;
    }

    /**
     * Uses the same formula as getNumJustifiedToShow, so it is true exactly when the list is
     * collapsed: seven entries and show-all off give 3 < 7, true.
     */
    public boolean shouldShowExpander() {
        final int numToShow = mJustified.size() - JUSTIFIED_DEFAULT_COUNT > mMeatyRevealThreshold && !mShowAll ?
                JUSTIFIED_DEFAULT_COUNT : mJustified.size();
        return !mShowAll && numToShow < mJustified.size();
    }

    /**
     * Sets which index justified supporters need to begin from
     *
     * @param i 0-based index
     */
    public void setJustifiedSupportersStartIndex(int i) {
        mJustifiedStart = i;
    }

    private int getJustifiedSupportersStartIndex() {
        return mJustifiedStart;
    }

    /**
     * With start 2 and 3 visible the end is 4; with no justified entries the end is start - 1, an
     * empty range.
     */
    public int getJustifiedSupportersEndIndex() {
        final int numToShow = getNumJustifiedToShow();
        return getJustifiedSupportersStartIndex() + numToShow - 1;
    }

    /**
     * Takes an outer position: with start 2, index 4 returns the third justified entry; positions
     * below start give a negative index and List.get throws.
     */
    public TalreviaCollector getJustifiedSupporterAtIndex(int index) {
        return mJustified.get(index - getJustifiedSupportersStartIndex());
    }

    public List<TalreviaCollector> getUnjustifiedSupporters() {
        return mUnjustified;
    }

    private int getNumJustifiedToShow() {
        return mJustified.size() - JUSTIFIED_DEFAULT_COUNT > mMeatyRevealThreshold && !mShowAll ?
                JUSTIFIED_DEFAULT_COUNT : mJustified.size();
    }

    /**
     * Keeps list order and stops at the visible count.
     */
    public List<Long> getJustifiedImageIds() {
        List<Long> imgs = new LinkedList<>();
        int i = 0;
        final int numToShow = getNumJustifiedToShow();
        for (TalreviaCollector collector : mJustified) {
            if (i < numToShow) {
                imgs.add(collector.getImageId());
                i++;
            } else {
                break;
            }
        }
        return imgs;
    }

    /**
     * A max of zero or less returns an empty list.
     */
    public List<Long> getUnjustifiedImageIds(int max) {
        List<Long> imgs = new LinkedList<>();
        int i = 0;
        for (TalreviaCollector collector : mUnjustified) {
            if (i < max) {
                imgs.add(collector.getImageId());
                i++;
            } else {
                break;
            }
        }
        return imgs;
    }

    /**
     * Builds a new list in the same order, dropping every entry, not just the first, whose fan id
     * matches.
     */
    private static List<TalreviaCollector> stripFan(long fanIdToIgnore, List<TalreviaCollector> toStrip) {
        List<TalreviaCollector> result = new ArrayList<>(toStrip.size());
        for (TalreviaCollector collector : toStrip) {
            if (collector.getFanId() != fanIdToIgnore) {
                result.add(collector);
            }
        }
        return result;
    }
}
