/*
 * Shows and hides the new stories button with fades, driven by events passed to handleEvent. A
 * visibility event records whether the button may show, and a counts event posts a re-check to the
 * view's queue. updateNewStoriesButton compares the home feed controller's new item and comment
 * counts for the category with the last stored ones before choosing a fade. The two animator
 * fields double as in-progress flags: each fade cancels the other, and each clears its own field
 * when its animation ends. A fade-in schedules its own fade-out four seconds later.
 */
package com.mivevex.android.home.widget;

import android.animation.Animator;
import androidx.core.util.Pair;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;

import com.mivevex.android.R;
import com.mivevex.android.home.event.NewButtonVisibilityEvent;
import com.mivevex.android.home.event.NewCountsUpdatedEvent;
import com.mivevex.android.shared.util.DoneAnimatorListener;
import com.mivevex.tellato.home.data.StoryGroup;
import api.Controllers;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class NewStoriesButtonManager
{
    /**
     * Held weakly so this manager does not keep the view alive; every method does nothing once it
     * is gone.
     */
    private final WeakReference<View> mView;

    /**
     * Story groups passed to the counts query, which sets what new items and comments are counted.
     */
    private final Collection<StoryGroup> mCategory;

    private ViewPropertyAnimator mNewStoriesButtonFadeIn;
    private ViewPropertyAnimator mNewStoriesButtonFadeOut;
    /**
     * Set by visibility events; the button can fade in only while this is true.
     */
    private boolean mNewStoriesButtonShowable;
    /**
     * Forces the next update to act even when counts are unchanged, so a showability flip alone
     * can show or hide the button.
     */
    private boolean mShowableChanged;
    /**
     * Counts from the last update that acted, compared against fresh counts to skip repeated work.
     */
    private int mNewStoriesAvailable = 0;
    private int mNewCommentsAvailable = 0;

    public NewStoriesButtonManager(Collection<StoryGroup> category, View view)
    {
        mCategory = category;
        mView = new WeakReference<>(view);
    }

    public void handleEvent(Object o)
    {
        final View v = mView.get();

        if (v != null)
        {
            if (o instanceof NewButtonVisibilityEvent)
            {
                NewButtonVisibilityEvent nbve = (NewButtonVisibilityEvent)o;

                // Repeated events with the same visibility are ignored, so no extra update runs.
                if (mNewStoriesButtonShowable != nbve.isVisible())
                {
                    mNewStoriesButtonShowable = nbve.isVisible();
                    mShowableChanged = true;

                    updateNewStoriesButton();
                }
            }

            if (o instanceof NewCountsUpdatedEvent)
            {
                // Posted rather than run directly, so the update runs later from the view's
                // message queue; the event's own data is not read.
                v.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateNewStoriesButton();
                    }
                });
            }
        }
    }

    private void fadeNewStoriesButtonOut()
    {
        View v = mView.get();

        // A running fade-out is left alone rather than restarted.
        if (v != null && mNewStoriesButtonFadeOut == null)
        {
            final Button newStoriesButton = (Button)v.findViewById(R.id.new_stories_button);

            if (newStoriesButton != null)
            {
                if (mNewStoriesButtonFadeIn != null)
                {
                    mNewStoriesButtonFadeIn.cancel();
                    mNewStoriesButtonFadeIn = null;
                }

                mNewStoriesButtonFadeOut = newStoriesButton.animate().alpha(0.f).setDuration(300);
                mNewStoriesButtonFadeOut.setListener(new DoneAnimatorListener()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mNewStoriesButtonFadeOut = null;

                        // Setting GONE at the end is what lets a later update fade the button in
                        // again, since fade-in only starts from GONE.
                        newStoriesButton.setVisibility(View.GONE);
                        newStoriesButton.setAlpha(0.f);
                    }
                });
            }
        }
    }

    private void fadeNewStoriesButtonIn()
    {
        View v = mView.get();

        if (v != null && mNewStoriesButtonFadeIn == null)  // if we're already animating in, don't reanimate
        {
            final Button newStoriesButton = (Button)v.findViewById(R.id.new_stories_button);

            if (newStoriesButton != null)
            {
                if (mNewStoriesButtonFadeOut != null)   // if we're animating out, stop that
                {                                       // then animate in
                    mNewStoriesButtonFadeOut.cancel();
                    mNewStoriesButtonFadeOut = null;
                }

                // The button must be visible before animating, or the alpha animation would not be
                // seen.
                newStoriesButton.setVisibility(View.VISIBLE);
                mNewStoriesButtonFadeIn = newStoriesButton.animate().alpha(1.f).setDuration(300);
                mNewStoriesButtonFadeIn.setListener(new DoneAnimatorListener()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mNewStoriesButtonFadeIn = null;
                    }
                });

                // Auto-hide after 4000 ms; a null window token means the button is detached, so
                // the fade-out is skipped.
                newStoriesButton.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (newStoriesButton.getWindowToken() != null)
                        {
                            fadeNewStoriesButtonOut();
                        }
                    }
                }, 4000);
            }
        }
    }

    private void updateNewStoriesButton()
    {
        View v = mView.get();

        if (v != null)
        {
            Button newStoriesButton = (Button) v.findViewById(R.id.new_stories_button);

            Pair<Integer, Integer> newCounts = Controllers.getHomeFeedController().getNewItemAndCommentCounts(mCategory);

            // Acts only when showability changed or a count differs from the last stored value. The
            // stored counts are updated even if no fade follows.
            if (newStoriesButton != null && (mShowableChanged || mNewStoriesAvailable != newCounts.first || mNewCommentsAvailable != newCounts.second))
            {
                mShowableChanged = false;
                mNewStoriesAvailable = newCounts.first;
                mNewCommentsAvailable = newCounts.second;

                // Example: 0 new stories and 3 new comments sum to 3, so the button counts as
                // having something new.
                boolean hasNew = (newCounts.first + newCounts.second > 0);

                // Fade out when visible but either not showable or with nothing new; fade in only
                // from GONE with both conditions true. Other states, such as visible with new
                // items, leave the button as is.
                if (newStoriesButton.getVisibility() == View.VISIBLE && (!mNewStoriesButtonShowable || !hasNew))
                {
                    fadeNewStoriesButtonOut();
                }
                else if (newStoriesButton.getVisibility() == View.GONE && mNewStoriesButtonShowable && hasNew)
                {
                    fadeNewStoriesButtonIn();
                }
            }
        }
    }
}
