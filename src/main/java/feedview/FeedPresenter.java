package feedview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;

import androidx.core.util.Pair;

import api.Controllers;
import story.BooleanState;
import story.CountsChangedEvent;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.StoryGroup;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * Shows the new-stories button of a feed page while its groups have new stories or comments and
 * showing is allowed. The button fades in, then fades out again after 4 seconds.
 */
public class FeedPresenter {

    public final WeakReference<View> viewRef;
    public final Collection<StoryGroup> groups;

    public ViewPropertyAnimator fadeIn;
    public ViewPropertyAnimator fadeOut;
    public boolean showable;
    public boolean showableChanged;
    public int newStories = 0;
    public int newComments = 0;

    public FeedPresenter(Collection<StoryGroup> groups, View view) {
        this.groups = groups;
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * The home feed controller's BooleanState says whether the button may show; a
     * CountsChangedEvent updates the button from the new counts.
     */
    public void handleUpdate(Object event) {
        final View view = viewRef.get();
        if (view == null) {
            return;
        }
        if (event instanceof BooleanState) {
            boolean visible = ((BooleanState) event).isEnabled();
            // A repeated event with the same value is ignored.
            if (showable != visible) {
                showable = visible;
                showableChanged = true;
                updateButton();
            }
        }
        if (event instanceof CountsChangedEvent) {
            // Posted, so the button is updated on the UI thread whichever thread sent the event.
            view.post(new Runnable() {
                @Override
                public void run() {
                    updateButton();
                }
            });
        }
    }

    public void fadeOut() {
        View view = viewRef.get();
        // Nothing happens while a fade-out runs; a running fade-in is canceled.
        if (view == null || fadeOut != null) {
            return;
        }
        final Button button = (Button) view.findViewById(R.id.new_stories_button);
        if (button == null) {
            return;
        }
        if (fadeIn != null) {
            fadeIn.cancel();
            fadeIn = null;
        }
        fadeOut = button.animate().alpha(0.f).setDuration(300);
        fadeOut.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeOut = null;
                button.setVisibility(View.GONE);
                // Left transparent, so the next fade-in starts from zero.
                button.setAlpha(0.f);
            }
        });
    }

    public void fadeIn() {
        View view = viewRef.get();
        // A running fade-in is left alone; a running fade-out is canceled.
        if (view == null || fadeIn != null) {
            return;
        }
        final Button button = (Button) view.findViewById(R.id.new_stories_button);
        if (button == null) {
            return;
        }
        if (fadeOut != null) {
            fadeOut.cancel();
            fadeOut = null;
        }
        button.setVisibility(View.VISIBLE);
        fadeIn = button.animate().alpha(1.f).setDuration(300);
        fadeIn.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeIn = null;
            }
        });
        // After 4 seconds the button fades out on its own, if it is still attached to a window.
        button.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (button.getWindowToken() != null) {
                    fadeOut();
                }
            }
        }, 4000);
    }

    public void updateButton() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        Button button = (Button) view.findViewById(R.id.new_stories_button);
        Pair<Integer, Integer> counts = Controllers.getHomeFeedController().getNewItemAndCommentCounts(groups);
        // Acts only when showability changed or a count differs from the last stored one.
        if (button != null && (showableChanged || newStories != counts.first || newComments != counts.second)) {
            showableChanged = false;
            newStories = counts.first;
            newComments = counts.second;
            boolean hasNew = counts.first + counts.second > 0;
            if (button.getVisibility() == View.VISIBLE && (!showable || !hasNew)) {
                fadeOut();
            } else if (button.getVisibility() == View.GONE && showable && hasNew) {
                fadeIn();
            }
        }
    }
}
